/*
 * Copies each Android log call into a bounded in-memory queue when remote logging is enabled, and
 * ships the queued entries to the log service in batches. Every logging method enqueues a LogItem
 * through addLogItem and then delegates to android.util.Log. addLogItem schedules upload on a
 * single background thread once the queue holds more than UPLOAD_LIMIT entries or the upload
 * deadline has passed. upload drains a snapshot of the queue, formats one tab-separated line per
 * entry, and sends them through Post.
 */
package com.bralador.ams.notifier.log;

import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.android.http.Server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class Log {

	private static final int UPLOAD_LIMIT = 50;
	private static final long UPLOAD_INTERVAL = 10000;
	private static final AtomicLong LOG_ID = new AtomicLong(0); 
	/**
	 * Holds at most 1000 entries; offer returns false and the entry is silently dropped when the
	 * queue is full.
	 */
	private static LinkedBlockingQueue<LogItem> logs = new LinkedBlockingQueue<LogItem>(1000);
	/**
	 * A single-thread executor runs scheduled uploads one after another, never concurrently.
	 */
	private static Executor worker = Executors.newSingleThreadExecutor(); 
	/**
	 * Epoch milliseconds; set at class load and moved forward each time an upload is scheduled.
	 */
	private static long nextUploadTime = new Date().getTime() + UPLOAD_INTERVAL;

    public static boolean isDebugLanguage = false;

	public static int d(String tag, String msg) {
		addLogItem("d", tag, msg);
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		addLogItem("i", tag, msg);
		return android.util.Log.i(tag, msg);
	}

	public static int v(String tag, String msg) {
		addLogItem("v", tag, msg);
		return android.util.Log.v(tag, msg);
	}

	public static int w(String tag, String msg) {
		addLogItem("w", tag, msg);
		return android.util.Log.w(tag, msg);
	}

	public static int e(String tag, String msg) {
		addLogItem("e", tag, msg);
		return android.util.Log.e(tag, msg);
	}

	/**
	 * The remote copy carries the stack trace as text, while the Android call receives the
	 * exception itself.
	 */
	public static int e(String tag, String msg, Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		addLogItem("e", tag, msg + "\n" +sw.toString());
		return android.util.Log.e(tag, msg, e);
	}

	private static void addLogItem(String type, String tag, String msg) {
		if (!NotifierApplication.REMOTE_LOGGING)
			return;
		logs.offer(new LogItem(type, tag, msg, new Date().getTime()));

		if (!logs.isEmpty()) {
			// With 51 queued entries, or once the clock passes nextUploadTime, an upload is queued
			// and the deadline moves 10 seconds ahead.
			if (logs.size() > UPLOAD_LIMIT || nextUploadTime < new Date().getTime()) {
				worker.execute(() -> Log.upload());
				nextUploadTime = new Date().getTime() + UPLOAD_INTERVAL;
			}
		}
	}

	public static void upload() {
		if (logs.size() == 0)
			return;
		String id = Settings.getId();
		if (id == null)
			id = "0";
		StringBuilder body = new StringBuilder();

		// Snapshotting the size lets entries logged during this upload stay queued for the next
		// run.
		int size = logs.size();
		ArrayList<LogItem> items = new ArrayList<LogItem>(size);
		logs.drainTo(items, size);
		try {
			for (LogItem item : items) {
				// LOG_ID keeps counting across uploads, so entry numbers continue from batch to
				// batch.
				body.append(LOG_ID.incrementAndGet()); 
				body.append("\t");
				body.append(item.date); 
				body.append("\t");
				body.append(item.type); 
				body.append("\t");
				// URL-encoding msg and tag keeps any tabs or line breaks inside them from breaking
				// the tab and CRLF line format.
				body.append(URLEncoder.encode(item.msg, "UTF-8")); 
				body.append("\t");
				body.append(URLEncoder.encode(item.tag, "UTF-8")); 
				body.append("\r\n");
			}
			// The device id goes in the query, or "0" when Settings has none.
			URL url = new URL(URLBuilderVcAlarm.baseUrl + URLBuilderVcAlarm.ServiceMethods.log + ".php?id=" + id); 
			String resp = Post(url, body.toString()); 
			  
			if(resp != null) { 
				android.util.Log.i("AMS", "Uploaded logs with response: " + resp); 
			}
			else { 
				android.util.Log.w("AMS", "Uploaded logs with NULL response!"); 
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the non-blank response lines, each ending in "\n", or null on any failure. The
	 * reader is closed either way.
	 */
	public static String Post(URL url, String post) {
        InputStream s = Server.openURL(url, 10000l, post, true);
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(s))) {
            StringBuilder sb = new StringBuilder(100);
            String line;
            while ((line = rd.readLine()) != null) {
                if (line.trim().length() > 0) {
                    sb.append(line);
                    sb.append("\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
   }

	// Log item
	private static class LogItem {
		String type;
		String tag;
		String msg;
		/**
		 * Epoch milliseconds taken when the entry was queued.
		 */
		long date;
		public LogItem(String type, String tag, String msg, long date) {
			this.type = type;
			this.tag = tag;
			this.msg = msg;
			this.date = date;
		}
	}
}

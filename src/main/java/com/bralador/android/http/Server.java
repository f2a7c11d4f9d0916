/*
 * Fetches text over HTTP or HTTPS. The Query overloads build a URL, call openURL for a response
 * stream and read it into a string. openURL opens the connection, optionally sends a UTF-8 request
 * body, and returns the response stream, or null on any exception. The static useSystemProxy flag
 * is shared by all calls, and each failure flips it, so the next call tries the other route
 * (system proxy or a direct connection).
 */
package com.bralador.android.http;

import android.os.Handler;

import com.bralador.ams.notifier.log.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Server extends Handler {

    private static boolean firstRun = true;
    /**
     * Starts false, so the first attempt bypasses the system proxy; openURL flips it on every
     * failure.
     */
    private static boolean useSystemProxy = false;

    public static String Query(String aURLname){
        try {
            URL url = new URL(aURLname);
            return Query(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A malformed address is logged and gives null, the same result as a failed fetch.
        return null;
    }


    public static InputStream openURL(URL url) {
        // Default read timeout of 10000 milliseconds.
        return openURL(url, 10000);
    }

    public static InputStream openURL(URL url, long timeOut) {
        return openURL(url, timeOut, null, false);
    }

    public static InputStream openURL(URL url, long timeOut, String POST, boolean silent) {
        // Logs the calling thread at debug level on daemon threads and at error level on any other
        // thread.
        if (!silent){
            String tName = Thread.currentThread().getName();
            if (Thread.currentThread().isDaemon()) Log.d("AMS", "openURL on thread " + tName);
            else Log.e("AMS", "!openURL on thread " + tName);
        }
        HttpURLConnection urlConnection = null;
        try {
            final String protocol = url.getProtocol();
            // The protocol check ignores case. A URL whose connection is not an HttpURLConnection
            // fails the cast, and the catch below handles it like any other failure.
            if (protocol.toLowerCase().equals("https")) {
                if (useSystemProxy) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                } else {
                    urlConnection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
                }
            } else {
                if (useSystemProxy) {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                }
            }

			// Only the read timeout is set, and the long is narrowed to int.
			urlConnection.setReadTimeout((int)timeOut);
			// A non-null body, even an empty one, turns on output, which makes HttpURLConnection
			// send the request as POST.
			if (POST != null){
				urlConnection.setDoOutput(true);
				OutputStream post = new BufferedOutputStream(urlConnection.getOutputStream());
				post.write(POST.getBytes("UTF-8"));
				post.flush();
			}
            // The caller owns the returned stream and must close it, as Query does with
            // try-with-resources.
            return urlConnection.getInputStream();
        }
        catch (Exception e){
            // Try the other proxy setting on the next call
            useSystemProxy = !useSystemProxy;
            if (!silent) Log.w("AMS", "openURL " + e);
        }
        return null;
    }

    public static String Query(URL url) {
        return Query(url, 10000L);
    }

    /**
     * Blank lines are dropped and each kept line ends with "\n". If openURL returns null, the
     * reader constructor throws, and the method returns null. The reader is closed either way.
     */
    public static String Query(URL url, long timeOut) {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openURL(url, timeOut)))) {
            StringBuilder result = new StringBuilder(100);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.trim().length() > 0) result.append(line + "\n");
            }
            return result.toString();
        } catch (Exception e) {
            Log.w("VMS_NET", "Query URl exception: " + url);
        }
        return null;
    }
}

/*
 * Runs one HTTP query on a daemon worker thread with minimum priority, which the constructor
 * starts immediately. The query is retried without delay until a response passes isOK(checkEOF).
 * On success, intentEvent is broadcast with the response body. After maxAttempts failed tries, it
 * is broadcast with no payload.
 */
package com.bralador.ams.notifier.net;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.android.http.Server;
import com.bralador.android.http.ServerResponse;

import java.net.URL;

public class ServerCall implements Runnable
{
	ServerResponse response;
	URL url;
	boolean checkEOF = false;
	int maxAttempts = 0;
	IntentEvents intentEvent;
	Thread worker;
	Thread threadToWakeWhenDone;
	
	public ServerCall(URL url, boolean checkEOF, IntentEvents event, int maxAttempts)
	{
		this.url = url;
		this.checkEOF = checkEOF;
		this.intentEvent = event;
		this.maxAttempts = maxAttempts;
		worker = new Thread(this);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.setDaemon(true);
		worker.setName("ServerCall " + url);
		this.threadToWakeWhenDone = Thread.currentThread();
		worker.start();
	}

	@Override
	public void run()
	{
		int tries = 0;
		while(true)
		{
			try
			{
				// A thrown exception counts as a failed try, just like a response that fails isOK.
				response = new ServerResponse(Server.Query(url));
				if(response.isOK(checkEOF))
				{
					NotifierApplication.sendBroadcast(intentEvent, response.response);
					return;
				}
			}
			catch(Exception e)
			{
			}
			tries++;
			// With maxAttempts 3, the third failure ends the loop; a value of 0 or less never
			// matches, so the loop retries until a response passes.
			if(tries == maxAttempts)
			{
				// Give up and report the failure without a response
				NotifierApplication.sendBroadcast(intentEvent);
				return;
			}
		}
	}
}

/*
 * Builds the service URLs by joining the base address, the name of a ServiceMethods constant and
 * query parameters, then hands the string to makeURL. makeURL logs each address and converts it to
 * a URL, returning null if conversion fails.
 */
package com.bralador.ams.notifier.net;

import com.bralador.ams.notifier.log.Log;

import java.net.URL;

public class URLBuilderVcAlarm
{
	public static final String baseUrl = "https://alarms.example/service/vcalarm/";
	/**
	 * Constant names are used verbatim as path segments, so renaming a constant changes the
	 * requested address.
	 */
	public enum ServiceMethods
	{
		getalarms2,
		languagefiles,
		languages,
		validateauthorizationcode,
		linqdevice2gcm,
		badmessagegcm,
		confirmalarm,
		log,
	}
	
	public static URL getValidateAuthorizationCodeURL(String authorizationCode, String token)
	{
		// Parameter values are inserted without URL-encoding, so callers must pass values that are
		// already URL-safe.
		return makeURL(baseUrl + ServiceMethods.validateauthorizationcode + ".php?" +
		 	      "authcode=" + authorizationCode + 
			      "&token=" + token +  
		    	      "&devicetype=2"); 
	}       

	public static URL getLinqDevice2GCMURL(String id, String seed, String token)
	{
		return makeURL(baseUrl + ServiceMethods.linqdevice2gcm + ".php?" +
		 	      "id=" + id + 
			      "&seed=" + seed + 
			      "&token=" + token); 
	}

	public static URL getGotBadGCMURL(String id, String seed, String messageId)
	{
		return makeURL(baseUrl + ServiceMethods.badmessagegcm + ".php?" +
		 	      "id=" + id + 
			      "&seed=" + seed + 
			      "&messageid=" + messageId); 
	}

	public static URL getTranslationsURL(String language)
	{
		// Produces base + "languagefiles/" + language, with no file extension appended.
		return makeURL(baseUrl + ServiceMethods.languagefiles + "/" + language); 
	}
	
	public static URL getAlarmLanguagesURL()
	{
		// Produces base + "languagefiles/languages.txt".
		return makeURL(baseUrl + ServiceMethods.languagefiles + "/" + ServiceMethods.languages + ".txt"); 
	}
	
	
	public static URL getAlarmServiceURL(String id, String seed, int latestAlarm, String language)
	{
		return makeURL(baseUrl + ServiceMethods.getalarms2 + ".php?" +
 	      "id=" + id + "&" +
	      "seed=" + seed + "&" +
	      "lastAlarm=" + latestAlarm + "&" +
	      "lang=" + language); 
	}

	public static URL getConfirmAlarmServiceURL(String id, String seed, int alarm)
	{
		return makeURL(baseUrl + ServiceMethods.confirmalarm + ".php?" +
 	      "id=" + id + "&" +
	      "seed=" + seed + "&" +
	      "alarm=" + alarm); 
	}
	
	/**
	 * Logging goes through the app's Log, so each URL also enters the remote log queue when remote
	 * logging is on.
	 */
	public static URL makeURL(String surl)
	{
		try
		{
			// The null check only guards the log line; a null string fails in new URL and the
			// catch returns null.
			if(surl != null)
				Log.d("VMS", "URL " + surl);
			return new URL(surl);
		}
		catch(Exception e)
		{
			Log.e("VMS", "URL EXCEPTION (" + surl + ") " + e); 
			return null;
		}
	}

	
}

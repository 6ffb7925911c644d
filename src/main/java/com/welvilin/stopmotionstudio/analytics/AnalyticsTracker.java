/*
 * Singleton that turns app events into Google Analytics Measurement Protocol hits and sends each
 * one as an HTTPS GET on a background AsyncTask. configure must run first, because it stores the
 * Context and tracking ID, and sendHit drops every hit while the ID is null. A hit passes from
 * sendException to sendEventHit, which packs the event fields. sendHit then adds client, app and
 * device fields, and buildUrl encodes everything into a collect URL that HitSendTask requests.
 * Device and app values are computed on first use and cached in fields for the instance's
 * lifetime.
 */
package com.welvilin.stopmotionstudio.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * Google Analytics.
 */
public class AnalyticsTracker
{
	// Track ID.
	private String trackingId;

    // Shared instance.
    private static AnalyticsTracker instance = null;

	/**
	 * App settings.
	 */
    private String appId;
	/**
	 * Caches filled lazily by the matching getters; null means not yet computed.
	 */
	private String appName;
	private String language;
	private String userAgent;
	private String clientId;
	private String screenResolution;

	/**
	 * Shared instance.
	 */
	public static AnalyticsTracker getInstance ()
	{
		// Created lazily on the first call; later calls return the same tracker.
		if (AnalyticsTracker.instance == null)
		{
			AnalyticsTracker.instance = new AnalyticsTracker ();
		}
		return AnalyticsTracker.instance;
	}

	/**
	 * Set by configure and read by getAppName, so hits need configure to have run with a non-null
	 * Context.
	 */
	private Context context;

	/**
	 * Protected, so code outside the package that is not a subclass must obtain the tracker
	 * through getInstance.
	 */
	protected AnalyticsTracker ()
	{
	}

	/**
	 * Configure tracker with googleAnalytics ID 
	 * (UA-xxxxxxxx-x)
	 */
	public void configure (Context context, String googleAnalyticsId)
	{
		// Store config.
        this.storeConfig (context, googleAnalyticsId);
	}

    private void storeConfig (Context context, String googleAnalyticsId)
    {
    	this.context = context;
        this.trackingId = googleAnalyticsId;
    }


    public void trackEvent (String category, String action)
	{
	}

    public void trackScreen (String name)
	{
	}

    public void trackTiming (String category, int value)
	{
	}

    /**
     * Send exception.
     */
    public void sendException (String name, Exception e)
	{
		// NaN marks "no value", and sendEventHit then leaves out the ev field.
		Double value = Double.NaN;
		String label = null;
		if (e != null)
		{
			// Fallback label, kept only if formatting the full stack trace below throws.
			label = e.getMessage () + " - " + e.getStackTrace ();
			try
			{
				StringWriter errors = new StringWriter ();
				e.printStackTrace(new PrintWriter (errors));
				label = errors.toString();
				// Keeps at most the first 499 characters; a 1200-character trace is cut to
				// characters 0 through 498.
				if (label.length ()>499)
				{
					label = label.substring (0,499);
				}
			}
			catch ( Exception ex)
			{
				// Log and ignore failures while formatting the stack trace.
				Logger.logException (ex);
			}

			this.sendEventHit("Error", name, label, value);
		}
		else
		{
			// With no exception the label stays null, so the hit carries no el field.
			this.sendEventHit ("Error", name, label, value);
		}


	}

	/**
	 * Maps the event to Measurement Protocol keys: ec for category, ea for action, el for label
	 * and ev for value, the last two only when present.
	 */
	private void sendEventHit (String category, String  action, String label, Double value )
	{
		// Params.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("ec", category);
		params.put("ea", action);
		if (label != null) params.put("el", "" + label);
		if (value != null && !value.isNaN())
		{
			params.put("ev", "" + value);
		}
		
		// Send hit.
		this.sendHit("event", params);
	}

	/**
	 * Send a generic hit.
	 */
	private void sendHit (String type, HashMap<String,String> params)
	{
		// Check tracker id.
		if (this.trackingId == null)
		{
			// The hit is dropped; nothing is queued for later.
			Logger.log ("You must set your tracker ID UA-XXXXX-XX with configureTrackerWithID()");
            return;
		}
		
		// Required fields.
		HashMap<String,String> requiredParams = new HashMap<String,String> ();
		requiredParams.put("tid", this.trackingId);
		requiredParams.put("aid", this.getAppId());
		requiredParams.put("cid", this.getClientId());
		requiredParams.put("an", this.getAppName());
		requiredParams.put("av", this.getAppVersion());
		requiredParams.put("ua", this.getUserAgent());
		requiredParams.put("ul", this.getLanguage());
		requiredParams.put("sr", this.getScreenResolution());
		requiredParams.put("v", "1");
		requiredParams.put("t", type);
		
		// merge
		HashMap<String,String> allParams = new HashMap<String, String> ();
		// Required fields are added after the caller's, so on a shared key the required value
		// wins.
		allParams.putAll(params);
		allParams.putAll(requiredParams);
		
		// build a valid url.
		URL url = this.buildUrl(allParams);
		
		// Send task
		HitSendTask task = new HitSendTask ();
		// The URL may be null when buildUrl failed; the task then fails inside its try block and
		// only logs.
		task.execute(new URL[] { url });
	}

	/**
	 * Build url.
	 */
	private URL buildUrl(HashMap<String,String> params)
    {
        // Build query
        StringBuilder query = new StringBuilder();
        // Relative path resolved against the base URL below into its collect endpoint; keys are
        // appended as-is and values URL-encoded as UTF-8, in the HashMap's unspecified order.
        query.append("collect?");
        for (String key : params.keySet())
        {
            String value = params.get(key);
            try
            {
                query.append (String.format("%s=%s&", key , URLEncoder.encode (value , "utf-8")));
            }
            catch (UnsupportedEncodingException e)
            {
            	// When encoding fails the pair is skipped, and the remaining pairs are still
            	// appended.
            	Logger.logException (e);
            }
        }
        
        // Delete last '&'
        query =new StringBuilder(query.substring(0, query.length() - 1));
        
        // Build url
        URL url = null;
        try
        {
        	// The trailing '&' has already been removed, so for params {v=1} the query is
        	// collect?v=1.
        	URL base = new URL("https://www.google-analytics.com/");
            url = new URL(base, query.toString ());
        }
        catch (MalformedURLException e)
        {

        	Logger.log(
                    "Failed to generate a valid GA url."
                    );
        }
        
        // Null when URL construction failed.
        return url;
    }
	
	/**
	 * Get app id.
	 */
	private String getAppId()
    {
        if (this.appId == null)
        {
            this.appId = "com.welvilin.stopmotionstudiopro";
        }
        return this.appId;
    }


	/**
	 * Get or set the client ID. 
	 * Client ID is generated once and stored in the preferences.
	 */
	private String getClientId ()
	{
		// Looks in memory, then in preferences, and only then generates a random UUID and stores
		// it, so one install keeps the same client ID across launches.
		if (this.clientId == null)
		{
			// Try to get the currently stored client ID.
			this.clientId = Preferences.getInstance().getString("caanalytics.uniqueUserIdentifier");

			if (this.clientId == null)
			{
				// There is not clientID. Generate a new one.
				this.clientId = Utils.randomUuid ();
				Logger.logFormat("New GA user with identifier: %s", this.clientId );
				Preferences.getInstance().setString("caanalytics.uniqueUserIdentifier", this.clientId);
			}
		}
		return this.clientId;
	}

	/**
	 * Get the app name.
	 */
	private String getAppName ()
	{
		if (this.appName == null)
		{
			// Needs the Context stored by configure.
			ApplicationInfo applicationInfo = this.context.getApplicationInfo();
			int stringId = applicationInfo.labelRes;

			// Fall back to the non-localized label when no label resource is set.
			this.appName =  stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.context.getString(stringId);

		}
		return this.appName;
	}
	
	/**
	 * Get the user agent.
	 */
	private String getUserAgent ()
	{
		if (this.userAgent == null)
		{
			String model = DeviceInfo.describeDevice ();			
                        // Built once from the OS release and the device description; the rest of
                        // the string is fixed.
                        this.userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; "+model+" Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36";
		}
		return this.userAgent;
	}
	
	/**
	 * Get the language.
	 */
	private String getLanguage ()
	{
		if (this.language == null)
		{
			// The default locale's language code, such as "en". Cached, so later locale changes
			// are not picked up.
			this.language = Locale.getDefault().getLanguage(); 
		}
		return this.language;
	}
	
	/**
	 * Get the screen resolution
	 */
	private String getScreenResolution ()
	{
		if (this.screenResolution == null)
		{
			// Reads the system display metrics, so the value describes the device screen rather
			// than any window.
			int width = Resources.getSystem().getDisplayMetrics().widthPixels;
			int height = Resources.getSystem().getDisplayMetrics().heightPixels;
			
			// Locale.US keeps ASCII digits whatever the user's locale, giving for example
			// "1080x1920".
			this.screenResolution = String.format (Locale.US, "%dx%d", width, height);
		}
		return this.screenResolution;
	}

	/**
	 * Get application version.
	 */
	private String getAppVersion ()
	{
		// Fixed string, not read from the package manager.
		return "6.1.1.8504";
	}
	
	/**
	 * Task to send hit.
	 */
	class HitSendTask extends AsyncTask
	{
		/**
		 * Sends a GET with a 15-second connect timeout and a 10-second read timeout, then reads
		 * the whole response and discards it. Any failure, including a null URL, is logged, and
		 * the same completion string is returned either way.
		 */
		protected String sendRequest (URL... param)
		{
			try
			{
				// Get a valid url connection.
				URL url = param [0];
				HttpURLConnection connection = (HttpURLConnection) url.openConnection ();

				// Configure connection.
				connection.setRequestMethod("GET");
				connection.setReadTimeout(10000);
 				connection.setConnectTimeout(15000);
				connection.setDoOutput (true);
				connection.connect();

				// Read response.
				BufferedReader buffer = new BufferedReader (new InputStreamReader (connection.getInputStream ()));
				
				String inputLine;
				StringBuilder stringBuilder = new StringBuilder();
				// Drains the response to its end; the collected text is not used afterwards.
				while ((inputLine = buffer.readLine ()) != null)
				{
					stringBuilder.append(inputLine + "\n");
				}
				buffer.close ();
				connection.disconnect ();
			}
			catch (Exception e)
			{
				Logger.logException (e);
			}
			return "Task Completed.";
		}
 
		@Override
		protected Object doInBackground(Object[] param)
		{
			// The cast relies on sendHit handing execute a URL[]; only its first element is sent.
			return this.sendRequest((URL [])param);
		}
	}
}

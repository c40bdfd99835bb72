package com.dalvavel.adsdk.push_sdk.splashscreen;

import org.json.JSONObject;

public class SplashAdData {

	/**
	 * If valid ad data
	 */
	protected boolean valid;

	/**
	 * Hit to report
	 */
	protected String hit;
	
	/**
	 * If the close button should be shown
	 */
	protected boolean showCloseButton;
	
	/**
	 * Minutes to stand by in case of error
	 */
	protected int standbyMinutes;
	
	/**
	 * Delay value of the ad
	 */
	protected int delay;

	/**
	 * Seconds after which the splash screen is dismissed (0 or -1: never)
	 */
	protected int show;
	
	/**
	 * Repeat value of the ad
	 */
	protected int repeat;
	
	/**
	 * Interval value of the ad
	 */
	protected int interval;

	/**
	 * Non-zero if the landing page is opened inside the webView, zero if it
	 * is opened in the external browser
	 */
	protected int landingHtml;
	
	/**
	 * Ad html body
	 */
	protected String body;
	/**
	 * Constructor
	 */
	public SplashAdData(final JSONObject json) {

		JSONObject adData; // ad data
		// Fields may come wrapped in "app_notification"; hit is always read from the outer object.
		if(json.has("app_notification")){
			adData = json.optJSONObject("app_notification");
		}else{
			adData = json;
		}

		// Any field with the wrong type makes the data invalid. Fields parsed before the failure
		// keep their values.
		valid = true; // default true

		// parse coming json
		try {
			if (json.has("hit"))
				hit = json.getString("hit");
			if (adData.has("show_close_button"))
				showCloseButton = adData.getInt("show_close_button") == 1;
			if (adData.has("in_case_error_stadby_in_min"))
				standbyMinutes = adData.optInt("in_case_error_stadby_in_min", 1);
			if (adData.has("delay"))
				delay = adData.getInt("delay");
			if(adData.has("show"))
				show = adData.getInt("show");
			if (adData.has("repeat"))
				repeat = adData.getInt("repeat");
			if (adData.has("interval"))
				interval = adData.getInt("interval");
			if (adData.has("body")) {
				body = adData.getString("body");
				// Any body without a literal "<html>" tag, in any case, gets wrapped in a minimal
				// document. A tag with attributes, such as "<html lang=...>", is also wrapped.
				if(body != null && !body.toLowerCase().contains("<html>"))
					body = "<!DOCTYPE html><html><body>" + body + "</body></html>";
			}
			if (adData.has("landing_html"))
				landingHtml = adData.getInt("landing_html");

		} catch (Exception e) {
			valid = false;
		}
		
	}
}

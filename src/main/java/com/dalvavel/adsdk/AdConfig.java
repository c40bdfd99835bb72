/*
 * Holds one ad's settings: where its banner, prelanding and body content come from, its landing
 * and tracking URLs, and timing values such as delay, show and repeat counts, close delay and
 * interval. It is filled either from a server JSON string through parse, or from an
 * AdConfigBuilder, whose every value is copied over. AdConfigBuilder can also be built from an
 * AdConfig, so a config is changed by copying it into a builder, setting fields and constructing a
 * new AdConfig. After construction only the public valid and isEmpty flags can be changed from
 * outside.
 */
package com.dalvavel.adsdk;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfig {

    /**
     * Type codes returned by getType. parse defaults to TYPE_IMAGE, but a builder that never calls
     * setType yields 0, which matches none of these codes. They are public static and not final,
     * so any code can reassign them.
     */
    public static int TYPE_IMAGE = 1;
    public static int TYPE_ADMOB_BANNER = 2;
    public static int TYPE_TEXT = 3;
    public static int TYPE_ADMOB_INTERSTITIAL = 5;
    public static int TYPE_BANNER = 11;
    public static int TYPE_WEB_BANNER = 6;

    public static int TYPE_INTERSTITIAL = 4;
    public static int TYPE_JS_WEB_BANNER = 7;

    private String primaryUrl;
    private String secondaryUrl;
    private String placementId;
    private int delay = 0;
    private int showCount = 0;
    private int repeatCount = 0;
    private int closeDelay = 0;
    /**
     * Defaults to 10 * 60 = 600 and keeps that value when the JSON has no "interval" key; the
     * other int settings default to 0.
     */
    private int interval = 10 * 60;
    private int errorStandbyMinutes = 0;
    private String bannerPortrait;
    private String bannerLandscape;
    private String landingUrl;
    private int type;
    private List<String> clickUrls;
    private List<String> hitUrls;
    private int landingHtml;
    private String javascript;
    private boolean debug;
    /**
     * valid and isEmpty are public fields with no getters here, so AdConfigBuilder's copying
     * constructor reads them directly.
     */
    public boolean valid;
    public boolean isEmpty;
    private String publisherId;
    private String prelandingLandscape;
    private String prelandingPortrait;
    private SetAdSize adSize;
    private boolean showCloseButton;

    private String bodyLandscape;
    private String bodyPortrait;
    private String body;

    private int adHeight = 0;
    private String bodyHtml;

    /**
     * Copies each builder value as given. The click and hit lists are the builder's own list
     * objects, so changes made to those lists show in both.
     */
    public AdConfig(@NonNull AdConfigBuilder builder){
        placementId = builder.getPlacementId();
        adSize = builder.getAdSize();
        delay = builder.getDelay();
        showCount = builder.getShowCount();
        repeatCount = builder.getRepeatCount();
        closeDelay = builder.getCloseDelay();
        interval = builder.getInterval();
        errorStandbyMinutes = builder.getErrorStandbyMinutes();
        primaryUrl = builder.getPrimaryUrl();
        secondaryUrl = builder.getSecondaryUrl();
        bannerPortrait = builder.getBannerPortrait();
        bannerLandscape = builder.getBannerLandscape();
        landingUrl = builder.getLandingUrl();
        clickUrls = builder.getClickUrls();
        hitUrls = builder.getHitUrls();
        landingHtml = builder.getLandingHtml();
        javascript = builder.getJavascript();
        debug = builder.isDebug();
        valid = builder.isValid();
        isEmpty = builder.isEmpty();
        type = builder.getType();
        publisherId = builder.getPublisherId();
        prelandingLandscape = builder.getPrelandingLandscape();
        prelandingPortrait = builder.getPrelandingPortrait();
        showCloseButton = builder.isShowCloseButton();
        bodyLandscape = builder.getBodyLandscape();
        bodyPortrait = builder.getBodyPortrait();
        body = builder.getBody();
        adHeight = builder.getAdHeight();
        bodyHtml = builder.getBodyHtml();
    }

    /**
     * placement must be non-null, because its debug flag and id are read before parse runs. On
     * this path adSize, primaryUrl and secondaryUrl are never set and stay null. A zero-length
     * string sets isEmpty; new JSONObject then throws, so valid also ends false.
     */
    public AdConfig(@NonNull String jsonString, AdPlacement placement){
        super();
        debug = placement.isDebug();
        placementId = placement.getPlacementId();
        isEmpty = jsonString.equals("");
        parse(jsonString);


    }

    /**
     * Sets valid to true and type to TYPE_IMAGE, then reads each known key only when it is
     * present, so absent keys keep their current values. Any exception sets valid to false, but
     * keys read before the failing one keep their new values. For {"landing":"a","delay":"x"},
     * landingUrl becomes "a", delay stays 0 and valid is false. The order of the reads therefore
     * decides what survives a failure.
     */
    private void parse(String jsonString) {
        valid = true;
        this.type = TYPE_IMAGE;
        try {
            JSONObject obj = new JSONObject(jsonString);
            if(debug) Log.i("Adkit", obj.toString(1));
            if(obj.has("banners")) {
                JSONObject banners = obj.getJSONObject("banners");
                if(banners.has("portrait"))
                    bannerPortrait = banners.getString("portrait");
                if(banners.has("landscape"))
                    bannerLandscape = banners.getString("landscape");
            }
            if(obj.has("prelanding")) {
                JSONObject prelanding = obj.getJSONObject("prelanding");

                if(prelanding.has("landscape"))
                    prelandingLandscape = prelanding.getString("landscape");
                if(prelanding.has("portrait"))
                    prelandingPortrait = prelanding.getString("portrait");
            }
            // The list exists only when the key does. No "click" key leaves clickUrls null, while
            // "click": [] gives an empty list. Null entries are skipped.
            if(obj.has("click")) {
                clickUrls = new ArrayList<>();
                JSONArray ar = obj.getJSONArray("click");
                for (int i = 0; i < ar.length(); i++) {
                    String clickUrl = ar.getString(i);
                    if(clickUrl != null) {
                        clickUrls.add(clickUrl);
                    }
                }
            }
            if(obj.has("hit")) {
                hitUrls = new ArrayList<>();
                JSONArray ar = obj.getJSONArray("hit");
                for (int i = 0; i < ar.length(); i++) {
                    String hitUrl = ar.getString(i);
                    if(hitUrl != null)
                        hitUrls.add(hitUrl);
                }
            }
            if(obj.has("landing"))
                landingUrl = obj.getString("landing");
            if(obj.has("landing_html"))
                landingHtml = obj.getInt("landing_html");
            if(obj.has("delay"))
                delay = obj.getInt("delay");
            if(obj.has("show"))
                showCount = obj.getInt("show");
            if(obj.has("repeat"))
                repeatCount = obj.getInt("repeat");
            if(obj.has("close"))
                closeDelay = obj.getInt("close");
            if(obj.has("interval"))
                interval = obj.getInt("interval");
            if(obj.has("in_case_error_standby_time_in_min"))
                errorStandbyMinutes = obj.getInt("in_case_error_standby_time_in_min");
            if(obj.has("type"))
                type = obj.getInt("type");
            // "body" comes in two shapes: an object with landscape and portrait strings, or a
            // plain value stored in body. optJSONObject returns null for a non-object instead of
            // throwing, and that choice picks the branch.
            if(obj.has("body")){
                JSONObject bodyObj = obj.optJSONObject("body");
                if(bodyObj != null){
                    if(bodyObj.has("landscape"))
                        bodyLandscape = bodyObj.getString("landscape");
                    if(bodyObj.has("portrait"))
                        bodyPortrait = bodyObj.getString("portrait");
                }else{
                    body = obj.getString("body");
                }
            }
            if(obj.has("ad_height"))
                adHeight = obj.getInt("ad_height");
            if(obj.has("publisher_id"))
                publisherId = obj.getString("publisher_id");
            if(obj.has("js"))
                javascript = obj.getString("js");
            // Only the number 1 turns the close button on. 0, 2 or any other number leaves it off,
            // and a non-numeric value fails the whole parse.
            if(obj.has("show_close_button"))
                showCloseButton = obj.getInt("show_close_button") == 1;
            // This read is separate from the shape check above, so bodyHtml is filled whenever
            // "body" exists, whichever shape it has.
            if(obj.has("body"))
                bodyHtml = obj.getString("body");
        }catch (Exception e){
            valid = false;
        }
        if(debug) Log.i("Adkit ", "Parse finished "+ valid);
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public String getPlacementId() {
        return placementId;
    }

    public SetAdSize getAdSize() {
        return adSize;
    }

    public int getDelay() {
        return delay;
    }

    public int getShowCount() {
        return showCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getCloseDelay() {
        return closeDelay;
    }

    public int getInterval() {
        return interval;
    }

    public int getErrorStandbyMinutes() {
        return errorStandbyMinutes;
    }

    public String getBannerPortrait() {
        return bannerPortrait;
    }

    public String getBannerLandscape() {
        return bannerLandscape;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public int getType() {
        return type;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public List<String> getHitUrls() {
        return hitUrls;
    }

    public int getLandingHtml() {
        return landingHtml;
    }

    public String getJavascript() {
        return javascript;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getPrelandingLandscape() {
        return prelandingLandscape;
    }

    public String getPrelandingPortrait() {
        return prelandingPortrait;
    }

    public String getBodyPortrait() {
        return bodyPortrait;
    }

    public String getBodyLandscape() {
        return bodyLandscape;
    }

    public String getBody() {
        return body;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }
}

/*
 * Gathers the same values as AdConfig so that a config can be built without JSON. Start with an
 * empty builder or with a copy of an existing AdConfig, call the chainable setters, then pass the
 * builder to new AdConfig(builder); that constructor reads every getter here. Setters store values
 * without checks and return this. References pass through as they are: the click and hit lists and
 * the ad size reach the new config as the same objects.
 */
package com.dalvavel.adsdk;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Package-private, so only this package can create builders. setPlacementId is also
 * package-private, while the other setters are public.
 */
class AdConfigBuilder {

    private String primaryUrl;
    private String secondaryUrl;
    private String placementId;
    private SetAdSize adSize;
    /**
     * These defaults match AdConfig's: delay, counts, close delay and error standby are 0 and
     * interval is 600. type starts at 0, and all URLs, strings and lists start null.
     */
    private int delay = 0;
    private int showCount = 0;
    private int repeatCount = 0;
    private int closeDelay = 0;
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
    private boolean showCloseButton;
    private boolean debug;
    /**
     * valid and isEmpty start false, and AdConfig copies them as they are. A builder made from
     * scratch therefore yields a config with valid false unless setValid(true) is called.
     */
    public boolean valid;
    public boolean isEmpty;
    private String publisherId;
    private String prelandingLandscape;
    private String prelandingPortrait;


    private String bodyLandscape;
    private String bodyPortrait;
    private String body;
    private int adHeight = 0;
    private String bodyHtml;

    /**
     * Public static and not final, so these values can be reassigned at run time.
     */
    public static int SIZE_SMALL = 1;
    public static int SIZE_LARGE = 3;
    public static int SIZE_MEDIUM = 4;
    public static int SIZE_XLARGE = 6;
    public static int SIZE_XXLARGE = 7;
    public static int SIZE_HUGE = 11;

    /**
     * With no setters called, this builder yields an AdConfig with null strings and lists,
     * interval 600 and valid false.
     */
    public AdConfigBuilder(){}

    /**
     * Copies every AdConfig field through the setters, including valid and isEmpty read from its
     * public fields. Example: new AdConfig(new AdConfigBuilder(cfg).setDelay(5)) gives a config
     * equal to cfg except for delay 5, and it shares cfg's click and hit list objects. The chain
     * works only because each setter returns this same builder.
     */
    public AdConfigBuilder( @NonNull AdConfig loadingConfig){
        setPlacementId(loadingConfig.getPlacementId())
                .setAdSize(loadingConfig.getAdSize())
        .setDelay(loadingConfig.getDelay())
        .setShowCount(loadingConfig.getShowCount())
        .setRepeatCount(loadingConfig.getRepeatCount())
        .setCloseDelay(loadingConfig.getCloseDelay())
        .setInterval(loadingConfig.getInterval())
        .setErrorStandbyMinutes(loadingConfig.getErrorStandbyMinutes())
        .setPrimaryUrl(loadingConfig.getPrimaryUrl())
        .setSecondaryUrl(loadingConfig.getSecondaryUrl())
        .setBannerPortrait(loadingConfig.getBannerPortrait())
        .setBannerLandscape(loadingConfig.getBannerLandscape())
        .setLandingUrl(loadingConfig.getLandingUrl())
        .setClickUrls(loadingConfig.getClickUrls())
        .setHitUrls(loadingConfig.getHitUrls())
        .setLandingHtml(loadingConfig.getLandingHtml())
        .setJavascript(loadingConfig.getJavascript())
        .setDebug(loadingConfig.isDebug())
        .setValid(loadingConfig.valid)
        .setEmpty(loadingConfig.isEmpty)
        .setType(loadingConfig.getType())
        .setPublisherId(loadingConfig.getPublisherId())
        .setPrelandingLandscape(loadingConfig.getPrelandingLandscape())
        .setPrelandingPortrait(loadingConfig.getPrelandingPortrait())
        .setShowCloseButton(loadingConfig.isShowCloseButton())
        .setBodyLandscape(loadingConfig.getBodyLandscape())
        .setBodyPortrait(loadingConfig.getBodyPortrait())
        .setBody(loadingConfig.getBody())
        .setAdHeight(loadingConfig.getAdHeight())
        .setBodyHtml(loadingConfig.getBodyHtml());

    }

    /**
     * AdConfig's builder constructor reads one of these getters per field.
     */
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

    public String getBodyLandscape() {
        return bodyLandscape;
    }

    public String getBodyPortrait() {
        return bodyPortrait;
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

    /**
     * AdConfig's constructor reads the flags through isEmpty and isValid, not through the public
     * fields.
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Unlike the other setters this one is package-private, so code outside the package can set
     * every field except the placement id.
     */
    AdConfigBuilder setPlacementId(String placementId) {
        this.placementId = placementId;
        return this;
    }

    public AdConfigBuilder setAdSize(SetAdSize adSize) {
        this.adSize = adSize;
        return this;
    }

    public AdConfigBuilder setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public AdConfigBuilder setShowCount(int showCount) {
        this.showCount = showCount;
        return this;
    }

    public AdConfigBuilder setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public AdConfigBuilder setCloseDelay(int closeDelay) {
        this.closeDelay = closeDelay;
        return this;
    }

    /**
     * Accepts any int, including 0 or a negative value. Neither this setter nor AdConfig's
     * constructor checks the range.
     */
    public AdConfigBuilder setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public AdConfigBuilder setErrorStandbyMinutes(int errorStandbyMinutes) {
        this.errorStandbyMinutes = errorStandbyMinutes;
        return this;
    }

    public AdConfigBuilder setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
        return this;
    }

    public AdConfigBuilder setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
        return this;
    }

    public AdConfigBuilder setBannerPortrait(String bannerPortrait) {
        this.bannerPortrait = bannerPortrait;
        return this;
    }

    public AdConfigBuilder setBannerLandscape(String bannerLandscape) {
        this.bannerLandscape = bannerLandscape;
        return this;
    }

    public AdConfigBuilder setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
        return this;
    }

    /**
     * Stores the given list object itself. null is accepted and reaches the built config's
     * getClickUrls as null.
     */
    public AdConfigBuilder setClickUrls(List<String> clickUrls) {
        this.clickUrls = clickUrls;
        return this;
    }

    public AdConfigBuilder setHitUrls(List<String> hitUrls) {
        this.hitUrls = hitUrls;
        return this;
    }

    public AdConfigBuilder setLandingHtml(int landingHtml) {
        this.landingHtml = landingHtml;
        return this;
    }

    public AdConfigBuilder setJavascript(String javascript) {
        this.javascript = javascript;
        return this;
    }

    public AdConfigBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }


    /**
     * Sets the flag that AdConfig copies into its public valid field. Nothing checks that the
     * other fields agree with it.
     */
    public AdConfigBuilder setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    /**
     * The same holds for isEmpty: the flag is taken as given, not derived from the other fields.
     */
    public AdConfigBuilder setEmpty(boolean empty) {
        isEmpty = empty;
        return this;
    }

    /**
     * Any int is stored, and values outside AdConfig's TYPE_ codes pass through unchanged.
     */
    public AdConfigBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public AdConfigBuilder setPublisherId(String publisherId) {
        this.publisherId = publisherId;
        return this;
    }

    public AdConfigBuilder setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
        return this;
    }

    public AdConfigBuilder setBodyLandscape(String bodyLandscape) {
        this.bodyLandscape = bodyLandscape;
        return this;
    }

    public AdConfigBuilder setBodyPortrait(String bodyPortrait) {
        this.bodyPortrait = bodyPortrait;
        return this;
    }

    public AdConfigBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public AdConfigBuilder setAdHeight(int adHeight) {
        this.adHeight = adHeight;
        return this;
    }

    public AdConfigBuilder setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
        return this;
    }

    public AdConfigBuilder setPrelandingLandscape(String prelandingLandscape) {
        this.prelandingLandscape = prelandingLandscape;
        return this;
    }

    public AdConfigBuilder setPrelandingPortrait(String prelandingPortrait) {
        this.prelandingPortrait = prelandingPortrait;
        return this;
    }
}

/*
 * Wraps one private preferences file with a typed getter and setter per key. Each setter stores
 * its single value with apply, which updates the in-memory copy at once, so a following get
 * already sees it, and writes the file in the background. getInstance hands out a shared instance
 * bound to the application context. Each key is always stored with one type, and reading it as
 * another type would throw.
 */
package com.mitavik.taotaozhuan.Common.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings and cached server data, all kept in one SharedPreferences file. Strings default to
 * "", numbers to 0 and flags to false.
 */
public class SharedPreferencesUtil {

    /**
     * Name of the file in the app's shared_prefs data; renaming it starts from empty settings.
     */
    private static final String FILE_NAME = "ttz_preferences";

    /**
     * Guarded by the synchronized getInstance; replaced rather than updated when the context
     * changes.
     */
    private static SharedPreferencesUtil instance;

    private Context mContext;
    /**
     * The framework keeps one in-memory copy per file name, so all instances see the same values.
     */
    private SharedPreferences mPreferences;

    private SharedPreferencesUtil(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shared instance, made again when the application context changes.
     */
    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        // Binding to the application context keeps an Activity passed in from being held by the
        // static instance; the given context is used only when no application context exists.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity, so only a different context object builds a new instance.
        if (instance == null || instance.mContext != appContext) {
            instance = new SharedPreferencesUtil(appContext);
        }
        return instance;
    }

    /** Logged-in user as a JSON object string. */
    public String getUser() {
        // Returns "" both before the first login and after setUser(null), since putString with
        // null removes the key.
        return mPreferences.getString("user", "");
    }

    public void setUser(String value) {
        // apply does not report a failed write; the value is still visible to later gets in this
        // process.
        mPreferences.edit().putString("user", value).apply();
    }

    /** Splash image URL. */
    public String getLaunchImage() {
        return mPreferences.getString("launch_image", "");
    }

    public void setLaunchImage(String value) {
        // Storing "" cannot be told apart from never storing, since both read back as "".
        mPreferences.edit().putString("launch_image", value).apply();
    }

    /** Page opened from the splash image. */
    public String getLaunchUrl() {
        return mPreferences.getString("launch_url", "");
    }

    public void setLaunchUrl(String value) {
        mPreferences.edit().putString("launch_url", value).apply();
    }

    public String getAgreementUrl() {
        // The agreement, about and feedback pages are stored the same way, each under its own key.
        return mPreferences.getString("agreement_url", "");
    }

    public void setAgreementUrl(String value) {
        mPreferences.edit().putString("agreement_url", value).apply();
    }

    public String getAboutUrl() {
        return mPreferences.getString("about_url", "");
    }

    public void setAboutUrl(String value) {
        mPreferences.edit().putString("about_url", value).apply();
    }

    public String getFeedbackUrl() {
        return mPreferences.getString("feedback_url", "");
    }

    public void setFeedbackUrl(String value) {
        mPreferences.edit().putString("feedback_url", value).apply();
    }

    /** Authorization header for the goods requests. */
    public String getAuth() {
        return mPreferences.getString("auth", "");
    }

    public void setAuth(String value) {
        // Stored as plain text in the app's private preferences file and returned unchanged by
        // getAuth.
        mPreferences.edit().putString("auth", value).apply();
    }

    /** Push registration id. */
    public String getAlias() {
        return mPreferences.getString("alias", "");
    }

    public void setAlias(String value) {
        mPreferences.edit().putString("alias", value).apply();
    }

    /** Customer service QQ number. */
    public String getQQ() {
        return mPreferences.getString("qq", "");
    }

    public void setQQ(String value) {
        // Kept as text, so the number's digits are stored exactly as received.
        mPreferences.edit().putString("qq", value).apply();
    }

    /** Hint of the search box. */
    public String getSearch() {
        return mPreferences.getString("search", "");
    }

    public void setSearch(String value) {
        mPreferences.edit().putString("search", value).apply();
    }

    /** Search history as a JSON array string. */
    public String getSearchWord() {
        return mPreferences.getString("search_word", "");
    }

    public void setSearchWord(String value) {
        // The whole history is rewritten on each change, so the caller must build the new array
        // from the old one.
        mPreferences.edit().putString("search_word", value).apply();
    }

    public String getShareUrl() {
        // The four share_* values are separate keys; updating one leaves the others as they were.
        return mPreferences.getString("share_url", "");
    }

    public void setShareUrl(String value) {
        mPreferences.edit().putString("share_url", value).apply();
    }

    public String getShareTitle() {
        return mPreferences.getString("share_title", "");
    }

    public void setShareTitle(String value) {
        mPreferences.edit().putString("share_title", value).apply();
    }

    public String getShareDesc() {
        return mPreferences.getString("share_desc", "");
    }

    public void setShareDesc(String value) {
        mPreferences.edit().putString("share_desc", value).apply();
    }

    /** Invite text; "【】" is replaced by the invite code. */
    public String getShareCopy() {
        return mPreferences.getString("share_copy", "");
    }

    public void setShareCopy(String value) {
        // Stored as given; nothing here replaces 【】.
        mPreferences.edit().putString("share_copy", value).apply();
    }

    public String getChallengeUrl() {
        return mPreferences.getString("challenge_url", "");
    }

    public void setChallengeUrl(String value) {
        mPreferences.edit().putString("challenge_url", value).apply();
    }

    /** Cached server lists as JSON array strings, "" when none. */
    public String getAdTask() {
        return mPreferences.getString("ad_task", "");
    }

    public void setAdTask(String value) {
        // Each set call replaces the whole list; nothing here merges old and new entries.
        mPreferences.edit().putString("ad_task", value).apply();
    }

    public String getMarket() {
        return mPreferences.getString("market", "");
    }

    public void setMarket(String value) {
        mPreferences.edit().putString("market", value).apply();
    }

    public String getMoneyBanner() {
        return mPreferences.getString("money_banner", "");
    }

    public void setMoneyBanner(String value) {
        mPreferences.edit().putString("money_banner", value).apply();
    }

    public String getBrandBanner() {
        return mPreferences.getString("brand_banner", "");
    }

    public void setBrandBanner(String value) {
        mPreferences.edit().putString("brand_banner", value).apply();
    }

    public String getBrand() {
        return mPreferences.getString("brand", "");
    }

    public void setBrand(String value) {
        mPreferences.edit().putString("brand", value).apply();
    }

    public String getQuanBanner() {
        return mPreferences.getString("quan_banner", "");
    }

    public void setQuanBanner(String value) {
        mPreferences.edit().putString("quan_banner", value).apply();
    }

    public String getQuanGoods() {
        return mPreferences.getString("quan_goods", "");
    }

    public void setQuanGoods(String value) {
        mPreferences.edit().putString("quan_goods", value).apply();
    }

    public String getNineGoods() {
        return mPreferences.getString("nine_goods", "");
    }

    public void setNineGoods(String value) {
        mPreferences.edit().putString("nine_goods", value).apply();
    }

    public String getSaleGoods() {
        return mPreferences.getString("sale_goods", "");
    }

    public void setSaleGoods(String value) {
        mPreferences.edit().putString("sale_goods", value).apply();
    }

    public String getHomeChoice() {
        return mPreferences.getString("home_choice", "");
    }

    public void setHomeChoice(String value) {
        mPreferences.edit().putString("home_choice", value).apply();
    }

    public String getHomeInform() {
        return mPreferences.getString("home_inform", "");
    }

    public void setHomeInform(String value) {
        mPreferences.edit().putString("home_inform", value).apply();
    }

    public String getHomeTop() {
        return mPreferences.getString("home_top", "");
    }

    public void setHomeTop(String value) {
        mPreferences.edit().putString("home_top", value).apply();
    }

    public String getHomePop() {
        return mPreferences.getString("home_pop", "");
    }

    public void setHomePop(String value) {
        mPreferences.edit().putString("home_pop", value).apply();
    }

    public String getHomeHot() {
        return mPreferences.getString("home_hot", "");
    }

    public void setHomeHot(String value) {
        mPreferences.edit().putString("home_hot", value).apply();
    }

    /** Ids of the notices shown today, comma separated. */
    public String getNotifyId() {
        return mPreferences.getString("notify_id", "");
    }

    public void setNotifyId(String value) {
        // Kept as one string, so adding an id means reading, appending and storing the whole list
        // again.
        mPreferences.edit().putString("notify_id", value).apply();
    }

    /** Cached ad banner JSON; only ever cleared. */
    public void setAdBanner(String value) {
        // Passing null removes the key instead of storing an empty string.
        mPreferences.edit().putString("ad_banner", value).apply();
    }

    /** Last chosen category of the 9.9 and sale screens. */
    public int getNineCategory() {
        // 0 is returned until a value is stored, so it doubles as the starting choice.
        return mPreferences.getInt("nine_category", 0);
    }

    public void setNineCategory(int value) {
        mPreferences.edit().putInt("nine_category", value).apply();
    }

    public int getSaleCategory() {
        return mPreferences.getInt("sale_category", 0);
    }

    public void setSaleCategory(int value) {
        mPreferences.edit().putInt("sale_category", value).apply();
    }

    /** Days as yyyyMMdd numbers, 0 when never set. */
    public int getAlipayDate() {
        // An int holds any yyyyMMdd number, since eight digits stay below Integer.MAX_VALUE.
        return mPreferences.getInt("alipay_date", 0);
    }

    public void setAlipayDate(int value) {
        mPreferences.edit().putInt("alipay_date", value).apply();
    }

    public int getNotifyDate() {
        return mPreferences.getInt("notify_date", 0);
    }

    public void setNotifyDate(int value) {
        mPreferences.edit().putInt("notify_date", value).apply();
    }

    /**
     * Written with putInt, so this key must only ever be read with getInt.
     */
    public void setQuanCategory(int value) {
        mPreferences.edit().putInt("quan_category", value).apply();
    }

    /** Whether the first-run guide was seen. */
    public boolean getGuide() {
        // Reads false on a fresh install or after the app data is cleared.
        return mPreferences.getBoolean("guide", false);
    }

    public void setGuide(boolean value) {
        mPreferences.edit().putBoolean("guide", value).apply();
    }

    /** Whether the challenge tips were shown. */
    public boolean getChallenge() {
        return mPreferences.getBoolean("challenge", false);
    }

    public void setChallenge(boolean value) {
        mPreferences.edit().putBoolean("challenge", value).apply();
    }
}

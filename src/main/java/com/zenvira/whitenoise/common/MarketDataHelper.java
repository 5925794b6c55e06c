/*
 * Wraps a private deep copy of market login or profile JSON and answers questions about it: which
 * login provider was used, per-user flags, values in the nested stats object, and app version
 * codes stored under keys built from an app id. Instances come only from withData, which turns a
 * null input into an empty object so every getter falls back to its default. Upload permission
 * combines the admin and upload flags with a minimum market version code read from the same data.
 */
package com.zenvira.whitenoise.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;

import java.util.Map;
import java.util.Set;

public class MarketDataHelper {

	public static final String TAG = "MarketDataHelper";
	
	public static final int VERSION = 3;
	public static final String MARKET_UPLOAD_VERSION = "5.0";
	/**
	 * Minimum market version code that isMarketUploadEnabled requires, compared against the string
	 * stored under the market app id.
	 */
	public static final int MARKET_UPLOAD_VERSION_CODE = 19;

	public static final String KEY_EXPIRATION = "exp";
	public static final String KEY_TOKEN = "token";

	/**
	 * Provider checks compare against these values ignoring case, so "Google" counts as google.
	 */
	public static final String LOGIN_TYPE_NONE = "none";
	public static final String LOGIN_TYPE_GUEST = "guest";
	public static final String LOGIN_TYPE_EMAIL = "email";
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
	public static final String LOGIN_TYPE_GOOGLE = "google";

	public static final String KEY_USER_ID = "userId";
	public static final String KEY_DISPLAY_NAME = "displayName";
	public static final String KEY_IS_ADMIN = "isAdmin";
	public static final String KEY_IS_MODERATOR = "isModerator";
	public static final String KEY_IS_SUBSCRIBER = "isSubscriber";
	public static final String KEY_LOGIN_TYPE = "loginType";
	public static final String KEY_AVATAR_URL = "avatarUrl";
	public static final String KEY_UPLOAD_SOUND = "uploadSound";
	public static final String KEY_UPLOAD_MIX = "uploadMix";
	public static final String KEY_USER_DESCRIPTION = "userDescription";
	public static final String KEY_USER_WEBSITE = "userWebsite";

	/**
	 * Appended to an app id to form a key, e.g. "com.zenvira.whitenoise.market" + ".versionCode".
	 */
	public static final String KEY_VERSION_SUFFIX = ".version";
	public static final String KEY_VERSION_CODE_SUFFIX = ".versionCode";
	
	public static boolean isProviderEmail(String provider) {
		return isProviderValid(provider) && LOGIN_TYPE_EMAIL.equalsIgnoreCase(provider);
	}
	public static boolean isProviderFacebook(String provider) {
		return isProviderValid(provider) && LOGIN_TYPE_FACEBOOK.equalsIgnoreCase(provider);
	}

	public static boolean isProviderGoogle(String provider) {
		return isProviderValid(provider) && LOGIN_TYPE_GOOGLE.equalsIgnoreCase(provider);
	}

	public static boolean isProviderGuest(String provider) {
		return isProviderValid(provider) && LOGIN_TYPE_GUEST.equalsIgnoreCase(provider);
	}
	/**
	 * Null or empty counts as none here, while the other provider checks return false for it, so a
	 * missing loginType satisfies only this check.
	 */
	public static boolean isProviderNone(String provider) {
		return !isProviderValid(provider) || LOGIN_TYPE_NONE.equalsIgnoreCase(provider);
	}
	private static boolean isProviderValid(String provider) {
		return (provider != null && provider.length() > 0);
	}

	/**
	 * Null gives an empty helper rather than null, so callers can call getters without a null
	 * check.
	 */
	public static MarketDataHelper withData(JsonObject data) {
		if (data == null) {
			return new MarketDataHelper();
		}
		else {
			return new MarketDataHelper(data);
		}
	}
	
	private final JsonObject _loginData;
	
	private MarketDataHelper() {
		_loginData = new JsonObject();
	}
	
	private MarketDataHelper(JsonObject loginData) {
		// deepCopy detaches the stored data from the caller's object, so later changes to that
		// object don't reach this helper.
		_loginData = loginData.deepCopy();
	}
	
	/**
	 * Returns the internal copy itself; changes made through it show up in every getter.
	 */
	public JsonObject getDictionary() {
		return _loginData;
	}
	public String getProvider() {
		return getString(KEY_LOGIN_TYPE);
	}
	
	public String getString(String key) {
		return GsonHelper.getStringForKey(_loginData, key, "");
	}
	
	/**
	 * A missing key gives 0 and a value the boolean read takes as true gives 1. Anything else is
	 * read as an int, so a flag stored as 2 gives 2, and callers treat any result of 1 or more as
	 * set.
	 */
	public int getUserFlag(String key) {
		if (!GsonHelper.containsKey(_loginData, key)) {
			return 0;
		}
		
		if (GsonHelper.getBoolForKey(_loginData, key, false)) {
			return 1;
		}
		
		return GsonHelper.getIntForKey(_loginData, key, 0);
	}
	
	public long getUserStat(String key) {
		// Looks the key up inside the nested "stats" object, with 0 as the default.
		JsonObject stats = GsonHelper.getJsonObjectForKey(_loginData, "stats");
		return GsonHelper.getLongForKey(stats, key, 0);
	}
	
	public boolean isAdmin() {
		return getUserFlag(KEY_IS_ADMIN) >= 1;
	}

	/**
	 * Check whether the installed version code of the given app id is at least the given value.
	 */
	public boolean isAppAtLeastVersion(String appId, int minVersionCode) {
		// The code is stored as a string under appId + ".versionCode", for example
		// "com.zenvira.whitenoise.market.versionCode". A value of "19" meets a minimum of 19. An
		// empty value gives false, and a non-numeric one throws NumberFormatException to the
		// caller.
		boolean isVersion = false;
		String versionCode = getString(appId + MarketDataHelper.KEY_VERSION_CODE_SUFFIX);
		if (versionCode != null && versionCode.length() > 0) {
			isVersion = Integer.parseInt(versionCode) >= minVersionCode;
		}
		return isVersion;
	}

	/**
	 * Check if at least the given version of the WhiteNoise Market is installed.
	 */
	public boolean isMarketAtLeastVersion(int minVersionCode) {
		return isAppAtLeastVersion("com.zenvira.whitenoise.market", minVersionCode);
	}
	
	public boolean isMarketUploadEnabled() {
		// Both parts must hold: at least one of the admin, mix or sound flags, and a market
		// version code of 19 or more. A sound flag of 1 with versionCode "18" gives false.
		return (isAdmin() || isUploadMixEnabled() || isUploadSoundEnabled()) && isMarketAtLeastVersion(MarketDataHelper.MARKET_UPLOAD_VERSION_CODE);
	}
	public boolean isProviderEmail() {
		return isProviderEmail(getString(KEY_LOGIN_TYPE));
	}
	public boolean isProviderFacebook() {
		return isProviderFacebook(getString(KEY_LOGIN_TYPE));
	}
	public boolean isProviderGoogle() {
		return isProviderGoogle(getString(KEY_LOGIN_TYPE));
	}
	public boolean isProviderGuest() {
		return isProviderGuest(getString(KEY_LOGIN_TYPE));
	}
	public boolean isProviderNone() {
		return isProviderNone(getString(KEY_LOGIN_TYPE));
	}
	
	public boolean isUploadMixEnabled() {
		return getUserFlag(KEY_UPLOAD_MIX) >= 1;
	}
	public boolean isUploadSoundEnabled() {
		return getUserFlag(KEY_UPLOAD_SOUND) >= 1;
	}

	public void logValues() {
		Log.d(TAG, "===== Begin Profile Data ======");

		// Each entry is logged as key=JSON text, e.g. isAdmin=true, with string values keeping
		// their quotes.
		Set<Map.Entry<String, JsonElement>> valueSet= _loginData.entrySet();
		
		for (Map.Entry<String, JsonElement> entry : valueSet) {
			Log.d(TAG, String.format("%s=%s", entry.getKey(), entry.getValue().toString()));
		}
		
		Log.d(TAG, "===== End Profile Data ======");
	}
	
	private void logVersion(String appId) {
		// Reads the bare app id key, without the version suffixes; an empty result is logged as
		// not installed.
		String version = getString(appId);
		if (version == null || version.length() == 0) {
			Log.d(TAG, appId + " is not installed");
		}
		else {
			Log.d(TAG, appId + " version installed " + version);
		}

	}
}

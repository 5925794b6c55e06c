/*
 * A process-wide singleton over Firebase Remote Config that returns typed values with
 * caller-supplied fallbacks. Callers obtain it through sharedInstance, call init once to bind
 * Firebase and load XML defaults, then call openRemoteConfig to fetch and activate. Until an
 * activation succeeds, every getter returns its fallback. getRatingValues builds the texts of a
 * three-way rating prompt on top of stringForKey.
 */
package com.zenvira.library.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.zenvira.library.AppResources;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class RemoteConfigHelper {
	public static final String TAG = "RemoteConfigHelper";
	private static RemoteConfigHelper gConfigHelper = null;

	public interface ConfigResultListener {
		void onConfigResult(boolean success);
	}

	boolean _debug = false;
	private Context _appContext;
	private FirebaseRemoteConfig _remoteConfig;
	private boolean _isFetchedValuesActive = false;
	private boolean _isInitialized = false;

	/**
	 * Keeps only the application context, so the long-lived singleton does not hold on to a
	 * caller's activity.
	 */
	private RemoteConfigHelper(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("RemoteConfigHelper cannot be created with null Context.");
		}
		_appContext = context.getApplicationContext();
	}

	public static RemoteConfigHelper sharedInstance(Context context) {
		RemoteConfigHelper instance;
		// Only the first call's context is used; later calls get the same instance whatever
		// context they pass.
		synchronized(RemoteConfigHelper.class) {
			if(gConfigHelper == null) {
				gConfigHelper = new RemoteConfigHelper(context);
			}

			instance = gConfigHelper;
		}

		return instance;
	}

	public boolean boolForKey(String key, boolean defVal) {
		if(containsKey(key) == true) {
			return _remoteConfig.getBoolean(key);
		}
		return defVal;
	}

	/**
	 * Returns false until init and a successful fetch-and-activate have both happened. After that,
	 * values loaded from the XML defaults also count as present.
	 */
	public boolean containsKey(String key) {
		if(isRemoteConfigAvailable() == false) {
			return false;
		}
		FirebaseRemoteConfigValue value = _remoteConfig.getValue(key);

		// A source of 0 means only the static default exists for this key
		return (value != null) && (value.getSource() != 0);
	}

	public double doubleForKey(String key, double defVal) {
		if(containsKey(key)) {
			return _remoteConfig.getDouble(key);
		}

		return defVal;
	}

	public int getDefaultIdentifier() {
		// getIdentifier returns 0 when the package has no res/xml/remote_config_defaults, and init
		// treats 0 as "no defaults".
		int id = _appContext.getResources().getIdentifier("remote_config_defaults", "xml", _appContext.getPackageName());

		return id;
	}

	public Bundle getRatingValues() {

		Bundle bundle = new Bundle();

		// Each text uses the remote value if present and non-empty, otherwise the bundled string
		// resource. Only the neutral title has "[App Name]" replaced; for example, "Enjoying [App
		// Name]?" becomes "Enjoying Notes?" for an app named Notes.
		String neutralTitle = stringForKey("rating_neutral_title", _appContext.getString(AppResources.string.rating_appname));
		if(neutralTitle.contains("[App Name]")) {
			neutralTitle = neutralTitle.replace("[App Name]", Utils.getAppName(_appContext));
		}

		String neutralText = stringForKey("rating_neutral_msg", _appContext.getString(AppResources.string.rating_neutral_text));
		String neutralAction = stringForKey("rating_neutral_button", _appContext.getString(AppResources.string.not_now));

		String positiveTitle = stringForKey("rating_positive_title", _appContext.getString(AppResources.string.rating_positive_title));
		String positiveText = stringForKey("rating_positive_msg", _appContext.getString(AppResources.string.rating_positive_text));
		String positiveAction = stringForKey("rating_positive_button", _appContext.getString(AppResources.string.rate_app));

		String negativeTitle = stringForKey("rating_negative_title", _appContext.getString(AppResources.string.rating_negative_title));
		String negativeText = stringForKey("rating_negative_msg", _appContext.getString(AppResources.string.rating_negative_text));
		String negativeAction = stringForKey("rating_negative_button", _appContext.getString(AppResources.string.rating_negative_button));

		bundle.putString("neutralTitle", neutralTitle);
		bundle.putString("neutralText", neutralText);
		bundle.putString("neutralAction", neutralAction);

		bundle.putString("positiveTitle", positiveTitle);
		bundle.putString("positiveText", positiveText);
		bundle.putString("positiveAction", positiveAction);

		bundle.putString("negativeTitle", negativeTitle);
		bundle.putString("negativeText", negativeText);
		bundle.putString("negativeAction", negativeAction);

		return bundle;

	}

	public void init(boolean debug) {

		// Repeat calls are ignored, so the debug flag from the first successful call stays in
		// force.
		if(_isInitialized) {
			// Only initialize once
			return;
		}

		try {

			Log.d(TAG, "Initializing RemoteConfig with developer mode: " + debug);

			_debug = debug;

			_remoteConfig = FirebaseRemoteConfig.getInstance();
			int resId = getDefaultIdentifier();
			if(resId == 0) {
				Log.w("RemoteConfigHelper", "RemoteConfig: No default values map / xml resource id provided.");
			} else {
				_remoteConfig.setDefaultsAsync(resId);
			}

			// Set only after every step succeeds, so a failed call leaves the helper uninitialized
			// and a later init can retry.
			_isInitialized = true;

		} catch(Exception e) {
			Log.e(TAG, "Failed to initialize RemoteConfig: " + e.getMessage());
		}
	}

	public int intForKey(String key, int defVal) {

		if(containsKey(key)) {
			return (int) longForKey(key, defVal);
		}

		return defVal;
	}

	public boolean isInitialized() {
		// True once init has succeeded, even before any fetch; openRemoteConfig requires only
		// this.
		return _isInitialized && _remoteConfig != null;
	}

	public boolean isRemoteConfigAvailable() {
		return _isFetchedValuesActive && _isInitialized && _remoteConfig != null;
	}

	public long longForKey(String key, long defVal) {
		if(containsKey(key)) {
			return _remoteConfig.getLong(key);
		}
		return defVal;
	}

	public void openRemoteConfig(ConfigResultListener listener) {

		if(isInitialized()) {

			// Seconds that cached values may age before fetch goes to the server: 0 in debug mode
			// always refetches, otherwise values up to an hour old are reused.
			long cacheExpiration = _debug ? 0 : 3600;

			_remoteConfig.fetch(cacheExpiration)
					.addOnCompleteListener(task -> {
						if(task.isSuccessful()) {
							Log.d(TAG, "RemoteConfig fetch success!");
							// After a successful fetch, the listener runs only once activation
							// finishes, and it receives the activation result. The return stops
							// the shared call below from running a second time.
							_remoteConfig.activate().addOnCompleteListener(activateTask -> {
								_isFetchedValuesActive = activateTask.isSuccessful();
								if(listener != null) {
									listener.onConfigResult(_isFetchedValuesActive);
								}
							});
							return;
						} else {
							Log.e(TAG, "RemoteConfig fetch Failed!");
							// A failed fetch marks values inactive even after an earlier
							// successful activation, so the getters fall back to their defaults
							// again.
							_isFetchedValuesActive = false;
						}

						if(listener != null) {
							listener.onConfigResult(_isFetchedValuesActive);
						}
					});

		} else {
			// If the helper is not initialized, the listener is never called.
			Log.e(TAG, "RemoteConfig has not been initialized!");
		}
	}

	public String stringForKey(String key, String defVal) {
		if(containsKey(key)) {
			String val = _remoteConfig.getString(key);
			// An empty remote string counts as absent, so defVal is returned.
			if(val != null && val.length() != 0) {
				return val;
			}
		}

		return defVal;
	}
}

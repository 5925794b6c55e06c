/*
 * Builds a plain-text ACTION_SEND intent aimed at an installed Twitter client, chosen by matching
 * package-name prefixes in a fixed order of preference. hasTwitterClient and launchTwitter both
 * reuse createTwitterIntent and treat a null result as meaning no client is installed. A lazily
 * created shared instance is also offered.
 */
package com.zenvira.library.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenvira.library.Log;

import java.util.List;

public class TwitterHelper {
    public static final String TAG = "TwitterHelper";
    @SuppressWarnings("unused")
    public static final String SHARE_PREFS = "WNSocialPrefs";
    @SuppressWarnings("unused")
    public static final int REQUEST_CODE = 101;

    private static TwitterHelper mSharedHelper;


    public static Intent createTwitterIntent(Context c, String message) {
        // Package name prefixes of supported clients, in order of preference
        String[] twitterApps = {
                "com.twitter.android",
                "com.handmark.tweetcaster",
                "com.twidroid",
                "com.seesmic",
                "com.levelup.touiteur",
                "com.hootsuite.droid",
        };

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");
        tweetIntent.putExtra(Intent.EXTRA_TEXT, message);

        boolean resolved = false;
        // Only activities that can handle this exact send intent with the default category are
        // candidates.
        List<?> resInfos = c.getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The outer loop walks the preferences, so the first listed prefix with any match wins
        // even if a lower-ranked client comes earlier in the query results; resolved then stops
        // both loops.
        for(int i = 0; i < twitterApps.length && !resolved; i++) {
            for (Object res : resInfos) {
                ResolveInfo resolveInfo = (ResolveInfo) res;
                String packageName = resolveInfo.activityInfo.packageName;

                // A prefix match also accepts any package whose name merely begins with that
                // prefix.
                if (packageName != null && packageName.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(packageName);
                    resolved = true;
                    break;
                }
            }
        }

        // With no match, the intent is discarded rather than returned without a package.
        if (resolved) {
            return tweetIntent;
        }
        return null;
    }

    public static boolean hasTwitterClient(Context context) {
        Intent i = createTwitterIntent(context, "");
        return i != null;
    }

    public static boolean launchTwitter(Context context, String message) {
        Intent i = createTwitterIntent(context, message);
        if (i != null) {
            context.startActivity(i);
            return true;
        }

        Log.d(TAG, "Twitter App not found.");
        return false;
    }

    public static TwitterHelper sharedHelper() {
        synchronized (TwitterHelper.class) {
            if (mSharedHelper == null) {
                mSharedHelper = new TwitterHelper();
            }
            
            return mSharedHelper;
        }
    }
}

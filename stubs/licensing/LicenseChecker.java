// Stand-in for Google Play Licensing (LVL): the licence checker. There is no licence server here:
// every check is refused (NOT_LICENSED), answered on the main looper. The public key is taken as
// the real checker takes it, and a key it cannot use throws IllegalArgumentException.
package licensing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker {

    private final Context mContext;
    private final ServerManagedPolicy mPolicy;
    private final PublicKey mPublicKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        mPublicKey = generatePublicKey(encodedPublicKey);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not decode the public key", e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Invalid public key", e);
        }
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPolicy.allowAccess()) {
                    callback.allow(ServerManagedPolicy.LICENSED);
                    return;
                }
                // The stand-in server refuses every request.
                mPolicy.processServerResponse(ServerManagedPolicy.NOT_LICENSED);
                callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
            }
        });
    }

    /**
     * The server gave no licensing URL, so this opens the app's store page.
     */
    public void followLastLicensingUrl(Activity activity) {
        String url = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}

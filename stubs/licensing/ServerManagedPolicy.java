// Stand-in for Google Play Licensing (LVL): the policy that follows the licence server's answers.
// It allows access only after a LICENSED answer, which the stand-in server never gives.
package licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;

    private int mLastResponse = RETRY;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    void processServerResponse(int response) {
        mLastResponse = response;
    }

    boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}

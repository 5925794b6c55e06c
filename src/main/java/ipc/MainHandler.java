/*
 * Handler bound to the looper given to either constructor, with an optional callback passed
 * straight to Handler.
 */
package ipc;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {
    private final Looper mainLooper = Looper.getMainLooper();

    public MainHandler(Looper looper) {
        super(looper);
    }

    public MainHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}

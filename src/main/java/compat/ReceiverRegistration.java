package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver registration with flags (Context.RECEIVER_EXPORTED and the like), API 26 and later.
 */
public final class ReceiverRegistration {

    private ReceiverRegistration() {
    }

    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}

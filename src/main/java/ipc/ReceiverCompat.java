/*
 * Registers a broadcast receiver. When ApiLevel.supportsReceiverFlags() is true it uses
 * ReceiverRegistration.register with a flags value, and otherwise the plain two-argument
 * Context.registerReceiver. The returned Intent comes from whichever call ran.
 */
package ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import compat.ReceiverRegistration;

public abstract class ReceiverCompat extends androidx.core.content.a_2 {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (ApiLevel.supportsReceiverFlags()) {
            int flags = ApiLevel.supportsReceiverFlags() ? 2 : 0;
            return ReceiverRegistration.register(context, receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}

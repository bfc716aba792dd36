/*
 * Does the same null-guarded registration, but passes RECEIVER_EXPORTED so the receiver can also
 * get broadcasts from other apps. If the context, receiver or filter is null, nothing is
 * registered and null is returned.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ReceiverCompatFlags {
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
                                          IntentFilter filter) {
        if (context == null || receiver == null || filter == null) {
            return null;
        }
        return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}

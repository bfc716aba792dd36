/*
 * Registers a broadcast receiver through a helper chosen by API level: ReceiverCompatFlags on API
 * 34 or later, otherwise the util-package helper, returning that helper's Intent.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.util.ReceiverCompatFlags;

public class ReceiverCompat{

    private static boolean isApi34OrLater(){
       return Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * android14以上要写权限标志，  低版本是兼容问题
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
        if(isApi34OrLater()){
            return ReceiverCompatFlags.registerReceiver(context, receiver, filter);
        }
        else{
            // Fully qualified because this class has the same simple name.
            return app.util.ReceiverCompat.registerReceiver(context, receiver, filter);
        }
    }

}

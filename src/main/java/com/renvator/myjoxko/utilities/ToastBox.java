package com.renvator.myjoxko.utilities;

import android.app.Activity;
import android.widget.Toast;

public class ToastBox {

    /**
     * Posts to the UI thread so it works from any thread; message is a string resource id.
     */
    public static void show(final Activity activity, final int message, final int toastDuration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, toastDuration).show();
            }
        });
    }

}

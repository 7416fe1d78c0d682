package com.zalvitia.fgv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Click on an update result notification: brings the app forward, the same way the launcher does.
 */
public class NotifyClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, StartActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }
}

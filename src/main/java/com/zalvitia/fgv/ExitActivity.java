package com.zalvitia.fgv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started in place of the whole task, so every other screen of the app is closed; then it closes
 * itself.
 */
public class ExitActivity extends Activity {
    public static void exitApplication(Context context) {
        context.startActivity(new Intent(context, ExitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Util.V5P) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}

/*
 * Tracks each live BaseActivity in a static stack and routes activity results and permission
 * results to shared handlers. Activities add themselves when created and remove themselves when
 * destroyed. A LaunchPad is inserted at index 0, so the launcher screen can be found at the bottom
 * while other activities are pushed on top. The result handlers read shared preferences or call
 * into that bottom LaunchPad entry.
 */
package com.zalvitia.fgv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.icecream.R;

import java.util.Stack;

public class AppManager {
    private static final String TAG = "AppManager";
    /**
     * Shared by all activities; index 0 holds the LaunchPad when one is registered.
     */
    private static Stack<Activity> activityStack = new Stack<>();
    public static void addActivity(Activity act) {
        if (act instanceof LaunchPad)
            activityStack.add(0, act);
        else
            activityStack.add(act);
    }

    public static Activity currentActivity() {
        // Stack.lastElement throws NoSuchElementException when no activity is registered.
        return activityStack.lastElement();
    }

    public static boolean hasLaunchPad() {
        // The size check comes first, so firstElement is never called on an empty stack.
        return (size() > 0) && (activityStack.firstElement() instanceof LaunchPad);
    }

    public static LaunchPad launchPad() {
        // Callers check hasLaunchPad first; otherwise the cast can fail, or an empty stack throws.
        return (LaunchPad)activityStack.firstElement();
    }

    public static void onActivityResult(Context ctx, int requestCode, int resultCode, Intent intent) {
        // Only request code 20 with RESULT_OK installs the APK name saved under "sp_apk"; a
        // missing name is ignored.
        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                String apkName = ctx.getSharedPreferences(Util.SPN_APK, Context.MODE_PRIVATE).getString("sp_apk", null);
                if (apkName != null) {
                    UpdateService.install(apkName);
                }
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 135) {
            // An empty grant array counts as a denial, as does a first result that is not granted.
            if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                Util.toast2(R.string.permission_deny);
            }
            // The LaunchPad's m_us continuation runs whether or not the permission was granted.
            if (hasLaunchPad()) {
                launchPad().m_us.afterRequestSP();
            }
        }
    }

    public static void removeActivity(Activity act) {
        activityStack.remove(act);
    }

    public static int size() {
        return activityStack.size();
    }
}

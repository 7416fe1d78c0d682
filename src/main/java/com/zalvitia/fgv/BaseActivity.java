/*
 * Base class for the app's activities that keeps each instance registered with AppManager from
 * create to destroy. After the framework has handled activity results and permission results, it
 * forwards them to AppManager's shared handlers.
 */
package com.zalvitia.fgv;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, so code later in a subclass's onCreate already sees
        // this activity on the stack.
        AppManager.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal keeps the static stack from holding a destroyed activity.
        AppManager.removeActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

/*
 * Shows the bundled help page from app assets in a WebView with pinch zoom but no on-screen zoom
 * buttons, and tears the WebView down when the activity is destroyed.
 */
package com.zalvitia.fgv;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.icecream.R;

public class HelpActivity extends BaseActivity {
    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_help);
        wv = findViewById(R.id.wv);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.loadUrl("file:///android_asset/help.htm");
        setTitle(getString(R.string.help));
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup)wv.getParent()).removeView(wv);
        wv.destroyDrawingCache();
        wv.removeAllViews();
        wv.destroy();
        wv = null;
        super.onDestroy();
    }
}

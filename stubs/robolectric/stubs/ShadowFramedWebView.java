/*
 * Stand-in for the WebView engine placing its view. A WebView hands setFrame to its engine, and
 * Robolectric's engine does nothing, so every WebView stays 0x0 and cannot be drawn (no tab
 * snapshots). This one sets the frame the parent lays out, as the engine does (View's setFrame).
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowFramedWebView extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}

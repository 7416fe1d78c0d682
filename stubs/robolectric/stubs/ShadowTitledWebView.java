/*
 * Stand-in for the WebView engine's page title. Robolectric's WebView reports the address as the
 * title; this one reports the <title> of the page at the current address, fetched as the WebView
 * fetches pages (through the JVM's proxy settings, which MyWebView points at the app's proxy).
 * A page without a title reports its address, as before.
 */
package stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowTitledWebView extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    @Implementation
    protected String getTitle() {
        String url = getUrl();
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = TITLE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? m.group(1).trim() : url;
        } catch (IOException e) {
            return url;
        }
    }
}

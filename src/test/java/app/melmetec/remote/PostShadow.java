package app.melmetec.remote;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** ShadowWebView does not record postUrl; this one keeps the last: the address, a space, the body. */
@Implements(WebView.class)
public class PostShadow extends ShadowWebView {
    String posted;

    @Implementation
    protected void postUrl(String url, byte[] body) {
        posted = url + " " + new String(body, StandardCharsets.UTF_8);
    }
}

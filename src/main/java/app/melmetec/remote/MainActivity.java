package app.melmetec.remote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Melmetec, inside a WebView.
 *
 * It talks to the one paired server and nothing else. Authentication posts
 * the stored token to {@code /phone/login}.
 */
public class MainActivity extends Activity {
    /** Relock after this long out of the foreground. */
    private static final long LOCK_AFTER_MS = 60_000L;

    /** Path to open after authenticating, handed in by a notification. */
    static final String EXTRA_PATH = "path";

    private WebView web;
    private ProgressBar progress;
    private View notice;

    private String server;
    /** Where to land after logging in: the lobby by default, another page if a notification fired. */
    private String pendingPath = "/c/lobby";
    private boolean loggingOut;
    private boolean loaded;
    private boolean unlocked;
    private long backgroundedAt;
    /** Last time we authenticated; used to tell an offline server from a lost token. */
    private long lastLogin;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        if (!Store.paired(this)) {
            startActivity(new Intent(this, PairActivity.class));
            finish();
            return;
        }

        server = Store.server(this);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        progress = findViewById(R.id.progress);
        notice = findViewById(R.id.notice);
        findViewById(R.id.notice_unpair).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmUnpair(); }
        });

        setUpWebView();

        // Deep-link from a notification tap, before anything else reads
        // pendingPath or renders.
        takePath(getIntent());

        StatusJob.schedule(this);

        // Cold launch from a notification has no saved state and a path in
        // the intent, so this stays false and the login navigates to it.
        if (saved != null && web.restoreState(saved) != null) {
            loaded = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When still locked, the path waits; unlocking calls open() because takePath cleared
        // loaded.
        if (takePath(intent) && unlocked) open();
    }

    /** Remember a deep-link path carried by {@code intent}. Returns whether there was one. */
    private boolean takePath(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        // Only ever relative, so it never leaves the server.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) return false;
        pendingPath = path;
        loaded = false; // login() navigates to pendingPath once reopened
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the app clears any notification still showing.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(StatusJob.NOTIFICATION_ID);

        // backgroundedAt is 0 until the first pause, so a fresh launch never counts as timed out.
        // elapsedRealtime keeps counting through sleep.
        if (unlocked && backgroundedAt > 0
                && SystemClock.elapsedRealtime() - backgroundedAt > LOCK_AFTER_MS) {
            unlocked = false;
        }
        if (unlocked) {
            web.onResume();
            if (!loaded) open();
        } else {
            unlock();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        backgroundedAt = SystemClock.elapsedRealtime();
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) web.saveState(out);
    }

    @Override
    public void onBackPressed() {
        // With a notice showing, back leaves the activity rather than paging through the hidden
        // WebView.
        if (notice.getVisibility() == View.VISIBLE || !web.canGoBack()) {
            super.onBackPressed();
        } else {
            web.goBack();
        }
    }

    // ---- Biometric lock -------------------------------------------------

    private void unlock() {
        // Blank the page: nothing of it is on screen until this passes.
        web.setVisibility(View.INVISIBLE);

        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // With no secure lock screen there is nothing to prompt for.
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            // No PIN or biometrics enrolled; leave the app usable at all.
            unlocked();
            return;
        }

        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.unlock_title))
                .setSubtitle(getString(R.string.unlock_subtitle));
        // setAllowedAuthenticators exists only from API 30. Older releases take the
        // device-credential flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            builder.setDeviceCredentialAllowed(true);
        }

        // Fail closed: any error or cancel closes the activity.
        builder.build().authenticate(
                new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    // A biometric that does not match is not an error. The prompt stays up for
                    // another try.
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlocked();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence message) {
                        finish();
                    }
                });
    }

    private void unlocked() {
        unlocked = true;
        web.setVisibility(View.VISIBLE);
        web.onResume();
        // Skipped when a restored or already opened page is showing.
        if (!loaded) open();
    }

    // ---- WebView --------------------------------------------------------

    private void setUpWebView() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page may reach only the network, not local files, content providers or plain-http
        // subresources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);

        // Say who is asking without replacing the UA.
        settings.setUserAgentString(settings.getUserAgentString() + " MelmetecApp/1.0");

        CookieManager.getInstance().setAcceptCookie(true); // the session
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Only https on the paired host and port stays in the WebView. Ports compare as
                // parsed, so an explicit default port and an omitted one differ.
                if (sameServer(target)) return false; // we navigate to our own origin

                // Never navigate away to an arbitrary page in place. Hand it
                // to whatever handles web links.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException ignored) {}
                // When no app takes the link, it is dropped. The WebView stays where it was.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                progress.setVisibility(View.VISIBLE);
                String path = Uri.parse(url).getPath();
                if ("/logout".equals(path)) {
                    // Set before the server's redirect to /login, which the next branch reads.
                    loggingOut = true; // we caused this redirect, so it is not losing the token
                } else if ("/login".equals(path)) {
                    // Sent to the sign-in page: stop there and decide why.
                    view.stopLoading();
                    // Tells apart three causes of landing on /login: our own logout, a bounce
                    // right after login, and an expired session.
                    if (loggingOut) {
                        loggingOut = false;
                        showNotice(R.string.signed_out_title, R.string.signed_out_body, R.string.open_melmetec);
                    } else if (SystemClock.elapsedRealtime() - lastLogin < 10_000) {
                        // Sent back within seconds of logging in: treat it
                        // as the server being unavailable, not a lost token.
                        showNotice(R.string.offline_title, R.string.offline_body, R.string.retry);
                    } else {
                        pendingPath = "/c/lobby"; // a deep link must not become permanent
                        // An expired session is renewed silently with the stored token.
                        login();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script is ignored. Only a failed page shows the offline
                // notice.
                if (request.isForMainFrame()) {
                    showNotice(R.string.offline_title, R.string.offline_body, R.string.retry);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // A 401 from /phone/login means our token was refused.
                if (request.isForMainFrame()
                        && response.getStatusCode() == 401
                        && "/phone/login".equals(request.getUrl().getPath())) {
                    // Other HTTP errors, and 401s on other paths, are left to the page.
                    showNotice(R.string.unpaired_title, R.string.unpaired_body, R.string.unpair);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never proceed on a certificate problem.
                handler.cancel();
                showNotice(R.string.offline_title, R.string.offline_body, R.string.retry);
            }
        });
    }

    private boolean sameServer(Uri target) {
        Uri base = Uri.parse(server);
        return "https".equals(target.getScheme())
                && base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    // ---- Opening the page -----------------------------------------------

    private void open() {
        // Set first so a second resume during the POST does not send another.
        loaded = true;
        notice.setVisibility(View.GONE);
        login();
    }

    private void login() {
        String token = Store.token(this);
        // A missing token cannot be retried, so the only offer is to unpair.
        if (token == null) {
            showNotice(R.string.unpaired_title, R.string.unpaired_body, R.string.unpair);
            return;
        }

        // Post rather than navigate: the token must not end up in history
        // or a referrer.
        lastLogin = SystemClock.elapsedRealtime();
        try {
            // next is relative, so it can never point off the server.
            String body = "token=" + URLEncoder.encode(token, "UTF-8")
                    + "&next=" + URLEncoder.encode(pendingPath, "UTF-8");
            web.postUrl(server + "/phone/login", body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // UTF-8 is always present
        }

        // Runs on every login but asks at most once, see askForNotifications.
        askForNotifications();
    }

    // ---- Failure --------------------------------------------------------

    private void showNotice(int title, int body, final int primary) {
        progress.setVisibility(View.GONE);
        // Any notice re-arms open(), so Retry or the next resume or unlock logs in again.
        loaded = false; // login() reruns next time around
        ((TextView) findViewById(R.id.notice_title)).setText(title);
        ((TextView) findViewById(R.id.notice_body)).setText(body);

        Button button = findViewById(R.id.notice_primary);
        button.setText(primary);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unpair acts without the confirmation dialog. The separate unpair link is hidden
                // so it is not offered twice.
                if (primary == R.string.unpair) unpair();
                else open();
            }
        });
        findViewById(R.id.notice_unpair).setVisibility(
                primary == R.string.unpair ? View.GONE : View.VISIBLE);
        notice.setVisibility(View.VISIBLE);
    }

    // ---- Notifications --------------------------------------------------

    private void askForNotifications() {
        // Below API 33, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        // Ask once, not every launch: a denial is a real answer.
        SharedPreferences last = getSharedPreferences("melmetec-last", MODE_PRIVATE);
        if (last.getBoolean("asked_notifications", false)) return;
        // Recorded before asking, so a dismissed dialog also counts as the one ask.
        last.edit().putBoolean("asked_notifications", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    // ---- Unpairing ------------------------------------------------------

    private void confirmUnpair() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.unpair_confirm)
                .setPositiveButton(R.string.unpair, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { unpair(); }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void unpair() {
        // Stops the poller as well, so no notification outlives the pairing.
        Store.forget(this);
        StatusJob.cancel(this);
        // Clear the web session too: a logged-in cookie left behind would
        // outlive the unpairing.
        CookieManager.getInstance().removeAllCookies(null);
        web.clearCache(true);
        web.clearHistory();
        startActivity(new Intent(this, PairActivity.class));
        finish();
    }
}

package app.melmetec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostShadow.class)
public class MainActivityTest {
    private static final String SERVER = "https://pc.example:8443";
    private static final String LOBBY = SERVER + "/phone/login token=t%2B1&next=%2Fc%2Flobby";
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> paired(Intent intent) {
        Store.save(app, SERVER, "t+1");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static PostShadow web(MainActivity activity) {
        return Shadow.extract(activity.findViewById(R.id.web));
    }

    private static WebViewClient client(MainActivity activity) {
        return web(activity).getWebViewClient();
    }

    private static void start(MainActivity activity, String page) {
        client(activity).onPageStarted(activity.findViewById(R.id.web), SERVER + page, null);
    }

    static String notice(MainActivity activity) {
        if (activity.findViewById(R.id.notice).getVisibility() != View.VISIBLE) return null;
        return ((TextView) activity.findViewById(R.id.notice_title)).getText().toString();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchSendsAnUnpairedPhoneToPairingAndAPairedOneSignsIn() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity unpaired = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        assertTrue(unpaired.isFinishing());
        assertEquals(PairActivity.class.getName(),
                shadowOf(unpaired).getNextStartedActivity().getComponent().getClassName());

        app.getSystemService(NotificationManager.class).notify(StatusJob.NOTIFICATION_ID,
                new Notification.Builder(app, "waiting").setSmallIcon(R.drawable.ic_notify).build());
        MainActivity main = paired(launch).get();
        assertEquals(LOBBY, web(main).posted);
        assertEquals(View.VISIBLE, main.findViewById(R.id.web).getVisibility());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void lockHidesThePageUntilThePromptPassesAndRelocksAfterAMinute() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<MainActivity> controller = paired(null);
        MainActivity main = controller.get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.web).getVisibility());
        assertNull(web(main).posted);

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.web).getVisibility());
        assertEquals(LOBBY, web(main).posted);

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.web).getVisibility());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.resume();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.web).getVisibility());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void webFailuresShowTheirNoticeAndRetrySignsInAgain() {
        MainActivity main = paired(null).get();
        WebView view = main.findViewById(R.id.web);
        start(main, "/login"); // bounced within 10 s of signing in
        assertEquals(main.getString(R.string.offline_title), notice(main));
        web(main).posted = null;
        main.findViewById(R.id.notice_primary).performClick();
        assertEquals(LOBBY, web(main).posted);
        assertNull(notice(main));

        start(main, "/logout");
        start(main, "/login");
        assertEquals(main.getString(R.string.signed_out_title), notice(main));

        main.findViewById(R.id.notice_primary).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        web(main).posted = null;
        start(main, "/login"); // an expired session signs in again, silently
        assertEquals(LOBBY, web(main).posted);
        assertNull(notice(main));

        client(main).onReceivedError(view, request(SERVER + "/app.js", false), null);
        assertNull(notice(main));
        client(main).onReceivedError(view, request(SERVER + "/c/lobby", true), null);
        assertEquals(main.getString(R.string.offline_title), notice(main));

        main.findViewById(R.id.notice_primary).performClick();
        boolean[] cancelled = {false};
        client(main).onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(main.getString(R.string.offline_title), notice(main));

        main.findViewById(R.id.notice_primary).performClick();
        WebResourceResponse refused = new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", Map.of(), null);
        client(main).onReceivedHttpError(view, request(SERVER + "/c/lobby", true), refused);
        assertNull(notice(main));
        client(main).onReceivedHttpError(view, request(SERVER + "/phone/login", true), refused);
        assertEquals(main.getString(R.string.unpaired_title), notice(main));
        assertEquals(View.GONE, main.findViewById(R.id.notice_unpair).getVisibility());
        main.findViewById(R.id.notice_primary).performClick();
        assertFalse(Store.paired(app));
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksOffThePairedServerLeaveTheAppAndBackPagesThroughHistory() {
        MainActivity main = paired(null).get();
        WebView view = main.findViewById(R.id.web);
        assertFalse(client(main).shouldOverrideUrlLoading(view, request(SERVER + "/c/other", true)));
        assertTrue(client(main).shouldOverrideUrlLoading(view, request("https://pc.example/c/other", true)));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://pc.example/c/other", out.getDataString());

        web(main).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertFalse(main.isFinishing());
        start(main, "/login");
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unpairAfterConfirmingForgetsEverythingAndReturnsToPairing() {
        MainActivity main = paired(null).get();
        CookieManager.getInstance().setCookie(SERVER, "session=1");
        start(main, "/login");
        main.findViewById(R.id.notice_unpair).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Store.paired(app));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(web(main).wasClearCacheCalled() && web(main).wasClearHistoryCalled());
        assertEquals(PairActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinkSignsInToItsRelativePathAndThePageSurvivesRotation() {
        Intent approvals = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_PATH, "/approvals");
        ActivityController<MainActivity> controller = paired(approvals);
        assertEquals(SERVER + "/phone/login token=t%2B1&next=%2Fapprovals", web(controller.get()).posted);

        web(controller.get()).posted = null;
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, "//evil.example/x"));
        assertNull(web(controller.get()).posted);
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, "/c/lobby"));
        assertEquals(LOBBY, web(controller.get()).posted);

        web(controller.get()).pushEntryToHistory(SERVER + "/c/lobby");
        controller.recreate();
        assertNull(web(controller.get()).posted);
    }
}

package app.melmetec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing and the status poll against the stand-in server, started on a free port of localhost. */
@RunWith(RobolectricTestRunner.class)
public class PairAndPollTest {
    private static Process standIn;
    private static BufferedReader said;
    private static PrintWriter input;
    private static String server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws IOException {
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MelmetecServer.java", "0")
                .redirectErrorStream(true).start();
        said = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        input = new PrintWriter(standIn.getOutputStream(), true);
        server = "https://" + answer("Melmetec stand-in at https://");
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    /** Types a line on the stand-in's input and returns the rest of its answer. */
    private static String tell(String line, String answer) throws IOException {
        input.println(line);
        return answer(answer);
    }

    private static String answer(String prefix) throws IOException {
        for (String line; (line = said.readLine()) != null; ) {
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        throw new IOException("the stand-in stopped");
    }

    private static PairActivity type(String address, String code) {
        PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
        ((TextView) pair.findViewById(R.id.server)).setText(address);
        ((TextView) pair.findViewById(R.id.code)).setText(code);
        pair.findViewById(R.id.pair).performClick();
        return pair;
    }

    /** Waits for the pairing thread's answer to reach the screen; returns the error shown, if any. */
    static String await(PairActivity pair) throws InterruptedException {
        Button button = pair.findViewById(R.id.pair);
        for (int i = 0; i < 300 && !button.isEnabled() && !pair.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView error = pair.findViewById(R.id.error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** Starts a job as the job scheduler would and waits for it to finish; returns onStartJob's answer. */
    static boolean run(JobService job) throws InterruptedException {
        boolean onThread = job.onStartJob(null);
        for (int i = 0; onThread && i < 300 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
        return onThread;
    }

    /** Runs the status job once and returns what is posted. */
    private List<Notification> poll() throws InterruptedException {
        assertTrue(run(Robolectric.buildService(StatusJob.class).create().get()));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pairScreenRefusesBeforeTheNetwork() throws Exception {
        assertEquals("Enter the https:// address your PC shows.", await(type("http://pc.example", "AB12")));
        assertEquals("Enter the https:// address your PC shows.", await(type(" / ", "AB12")));
        assertEquals("Enter the pairing code from your PC.", await(type(server, " ")));
    }

    @Test
    public void pairingSavesTheTokenSchedulesThePollerAndOpensTheMainScreen() throws Exception {
        String code = tell("code", "pairing code: ");
        PairActivity pair = type(server + "/", code.toLowerCase());
        assertFalse(pair.findViewById(R.id.pair).isEnabled());
        assertNull(await(pair));

        assertTrue(Store.paired(app));
        assertEquals(server, Store.server(app));
        assertEquals(server, app.getSharedPreferences("melmetec-last", Context.MODE_PRIVATE).getString("server", null));
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(StatusJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60_000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(MainActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
        assertEquals("android.permission.BIND_JOB_SERVICE",
                app.getPackageManager().getServiceInfo(new ComponentName(app, StatusJob.class), 0).permission);

        // A code works once; the screen says so and offers the button again. The address stays remembered.
        Store.forget(app);
        pair = type(server, code);
        assertEquals("That code didn't work. Codes last 10 minutes and work once, so get a new one on your PC.",
                await(pair));
        assertTrue(pair.findViewById(R.id.pair).isEnabled());
        assertFalse(Store.paired(app));
        PairActivity again = Robolectric.buildActivity(PairActivity.class).setup().get();
        assertEquals(server, ((TextView) again.findViewById(R.id.server)).getText().toString());
    }

    @Test
    public void pairingFailuresSayWhatWentWrong() throws Exception {
        assertEquals("Can't find that address. Is Tailscale on, on this phone?",
                await(type("https://nosuch.invalid", "AB12")));
        assertEquals("Melmetec answered 404", await(type(server + "/elsewhere", "AB12")));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        assertTrue(await(type("https://localhost:" + closed, "AB12")).startsWith("Couldn't reach Melmetec: "));
        assertFalse(Store.paired(app));
    }

    @Test
    public void statusPollNotifiesWhenTheWaitingCountRises() throws Exception {
        Store.save(app, server, Api.pair(server, tell("code", "pairing code: ")));
        tell("clear", "waiting: ");
        tell("question Which branch?", "waiting: ");
        tell("approval Deploy to staging", "waiting: ");
        tell("approval Delete old logs", "waiting: ");

        List<Notification> posted = poll();
        assertEquals(1, posted.size());
        Notification first = posted.get(0);
        assertEquals("2 approvals and 1 question waiting on you", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Delete old logs", first.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/approvals", open.getStringExtra(MainActivity.EXTRA_PATH));

        assertSame(first, poll().get(0)); // the same count again posts nothing new

        tell("clear", "waiting: ");
        assertTrue(poll().isEmpty());

        tell("question Which branch?", "waiting: ");
        Notification questions = poll().get(0);
        assertEquals("1 question waiting on you", questions.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/c/lobby", shadowOf(questions.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PATH));

        Store.forget(app);
        app.getSystemService(NotificationManager.class).cancelAll();
        assertTrue(poll().isEmpty());
    }
}

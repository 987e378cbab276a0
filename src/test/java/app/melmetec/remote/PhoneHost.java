package app.melmetec.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app's start in its host, Robolectric, which plays the phone; not a test (its name keeps it
 * out of plain `mvn test`). Run it against a running stand-in server:
 * mvn test -Dtest=PhoneHost -Dserver=https://localhost:8443 -Dcode=CODE
 * It starts the manifest's launcher activity, types the address and code and presses Pair as a user
 * would, prints the screen it ends on, then runs the scheduled status job once and prints the
 * notification it posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostShadow.class)
public class PhoneHost {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts an activity as Android would: one that finishes in onCreate is not resumed. */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** Follows the activities that finishing screens start, returning the one left showing. */
    private static Activity follow(Activity screen) throws Exception {
        while (screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() != null) {
            screen = start(shadowOf(screen).getNextStartedActivity());
        }
        return screen;
    }

    @Test
    public void run() throws Exception {
        Activity screen = follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        if (screen instanceof PairActivity) {
            ((TextView) screen.findViewById(R.id.server)).setText(System.getProperty("server", ""));
            ((TextView) screen.findViewById(R.id.code)).setText(System.getProperty("code", ""));
            screen.findViewById(R.id.pair).performClick();
            String error = PairAndPollTest.await((PairActivity) screen);
            screen = follow(screen);
            if (error != null) System.out.println("Error shown: " + error);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (screen instanceof MainActivity) {
            String notice = MainActivityTest.notice((MainActivity) screen);
            if (notice != null) System.out.println("Notice: " + notice);
            System.out.println("WebView posted: " + MainActivityTest.web((MainActivity) screen).posted);
        }

        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            Class<? extends JobService> type = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            JobService service = Robolectric.buildService(type).create().get();
            System.out.println("Job " + type.getSimpleName() + " runs");
            PairAndPollTest.run(service);
        }
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + posted.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getString(Notification.EXTRA_TEXT)
                    + " -> " + shadowOf(posted.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PATH));
        }
    }
}

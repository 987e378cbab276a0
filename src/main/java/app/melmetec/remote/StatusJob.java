package app.melmetec.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodically polls the server for waiting approvals and questions and
 * raises a notification when the count rises. The job requires a network,
 * so it only runs while one is up.
 */
public class StatusJob extends JobService {
    /**
     * Shared with MainActivity, which clears this notification on resume.
     */
    static final int NOTIFICATION_ID = 1;

    private static final int JOB_ID = 42;
    private static final String CHANNEL = "waiting";

    /** Schedule the poller if it is not already. Idempotent. */
    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Keeps an existing period running instead of restarting it.
        if (scheduler.getPendingJob(JOB_ID) != null) return;

        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, StatusJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(900_000L) // 15 minutes
                .setPersisted(true) // survive reboot
                .build());
    }

    static void cancel(Context context) {
        ((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Runs on the job's main thread. It must never block.
        new Thread(new Runnable() {
            @Override public void run() {
                // check() catches network and HTTP failures itself, so jobFinished is still
                // reached for those.
                check(StatusJob.this);
                jobFinished(params, false);
            }
        }).start();
        // true means the work continues on the thread, which ends it with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // no reschedule; the periodic job runs again anyway
    }

    static void check(Context context) {
        String server = Store.server(context);
        String token = Store.token(context);
        // Unpaired: nothing to ask, and no notification.
        if (server == null || token == null) return;

        JSONObject status;
        try {
            status = Api.status(server, token);
        } catch (Exception e) {
            return; // unreachable; try again on the next run
        }

        // A missing count reads as 0.
        int approvals = status.optInt("approvals");
        int questions = status.optInt("questions");
        int total = approvals + questions;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (total == 0) {
            manager.cancel(NOTIFICATION_ID);
            // Fall through: still record that we were last seen at zero.
        }

        // Notify only on a rise, so reading the badge quiets it for that
        // count instead of it nagging until the backlog empties.
        if (total > Store.lastSeenWaiting(context)) {
            notify(context, manager, approvals, questions, status.optJSONArray("latest"));
        }
        Store.setLastSeenWaiting(context, total);
    }

    private static void notify(Context context, NotificationManager manager,
                               int approvals, int questions, JSONArray latest) {
        // Creating a channel that already exists keeps the user's settings for it, so doing this
        // on every notify is harmless.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT));

        // Example: 1 approval and 2 questions gives "1 approval and 2 questions waiting on you".
        StringBuilder title = new StringBuilder();
        if (approvals > 0) {
            title.append(approvals).append(approvals == 1 ? " approval" : " approvals");
        }
        if (questions > 0) {
            if (title.length() > 0) title.append(" and ");
            title.append(questions).append(questions == 1 ? " question" : " questions");
        }
        title.append(" waiting on you");

        String firstThread = latest != null && latest.length() > 0
                ? latest.optJSONObject(0).optString("title") : "Open Melmetec to answer.";

        // Open to the approvals if any are waiting, otherwise the lobby.
        String target = approvals > 0 ? "/approvals" : "/c/lobby";

        Intent open = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_PATH, target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and UPDATE_CURRENT, an earlier notification's intent takes the
        // newest target. IMMUTABLE is required from API 31.
        PendingIntent content = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title.toString())
                .setContentText(firstThread)
                .setContentIntent(content)
                .setAutoCancel(true)
                .build());
    }
}

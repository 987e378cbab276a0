package app.melmetec.remote;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The pairing: the server's address, the token it gave us and the last waiting count seen.
 * Kept apart from "melmetec-last", which outlives unpairing to prefill the address.
 */
final class Store {
    private Store() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("melmetec", Context.MODE_PRIVATE);
    }

    static void save(Context context, String server, String token) {
        prefs(context).edit().putString("server", server).putString("token", token).apply();
    }

    static String server(Context context) { return prefs(context).getString("server", null); }

    static String token(Context context) { return prefs(context).getString("token", null); }

    static boolean paired(Context context) { return server(context) != null && token(context) != null; }

    /** Drops the pairing and the last seen count, so a new pairing notifies from zero. */
    static void forget(Context context) { prefs(context).edit().clear().apply(); }

    static int lastSeenWaiting(Context context) { return prefs(context).getInt("last_seen_waiting", 0); }

    static void setLastSeenWaiting(Context context, int count) {
        prefs(context).edit().putInt("last_seen_waiting", count).apply();
    }
}

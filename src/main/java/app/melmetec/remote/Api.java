/*
 * Wraps the two JSON calls against the paired server, pairing and the status poll, around a single
 * HttpURLConnection helper. pair and status both go through call, which writes an optional JSON
 * body, reads the reply through read and parses it as a JSONObject. Any reply of 300 or above
 * becomes an HttpError that carries the status code and, when the server sent one, its "detail"
 * text. Callers run normalize on a typed address before joining a path onto it.
 */
package app.melmetec.remote;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The two calls we make against the Melmetec server: pairing and the status poll.
 */
final class Api {
    static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private Api() {}

    /** Strip trailing slashes and assume https when a typed server has no scheme. */
    static String normalize(String raw) {
        String url = raw.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (!url.contains("://")) url = "https://" + url;
        return url;
    }

    /**
     * Trade a pairing code for a long-lived token, naming this phone by
     * manufacturer and model.
     */
    static String pair(String server, String code) throws Exception {
        JSONObject body = new JSONObject();
        // Locale.ROOT keeps the upper-casing the same under any device language, so a lower-case i
        // cannot turn into a dotted capital.
        body.put("code", code.trim().toUpperCase(Locale.ROOT));
        body.put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        JSONObject response = call("POST", server + "/phone/pair", null, body.toString());
        // getString throws when the reply has no "token", so a 2xx reply without one fails the
        // pairing.
        return response.getString("token");
    }

    /** Poll the badge. Returns the server's JSON as parsed. */
    static JSONObject status(String server, String token) throws Exception {
        return call("GET", server + "/phone/status", token, null);
    }

    private static JSONObject call(String method, String url, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            // With redirects off, a 3xx reply reaches the status >= 300 check below and is
            // reported as a failure rather than followed.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);

            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = conn.getResponseCode();
            // Only replies of 400 and above come through the error stream, so a 3xx body is read
            // from the normal input stream.
            InputStream stream = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = read(stream);
            if (status >= 300) {
                String detail = "";
                // An empty or non-JSON body makes the parse throw, which leaves detail empty; a
                // bare 502 then reads "Melmetec answered 502".
                try { detail = new JSONObject(text).optString("detail", ""); } catch (Exception ignored) {}
                throw new HttpError(status, detail.isEmpty() ? "Melmetec answered " + status : detail);
            }
            return new JSONObject(text);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; 0 cannot occur because the
            // chunk is never empty.
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            return buffer.toString("UTF-8");
        }
    }
}

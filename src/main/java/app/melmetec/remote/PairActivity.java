/*
 * Collects a server address and a pairing code, checks both on the UI thread, then calls Api.pair
 * on a worker thread. On success the worker stores the server and token through Store and
 * remembers the address in the "melmetec-last" preferences. It then hands a null or an error
 * message back to done on the UI thread. done either re-enables the form and shows the error, or
 * schedules the status poll and opens MainActivity. The pair button's enabled state is the only
 * guard against starting a second pairing while one is running.
 */
package app.melmetec.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.UnknownHostException;

/** Where a user lands the first time, or after unpairing. */
public class PairActivity extends Activity {
    private EditText server;
    private EditText code;
    private Button pair;
    private TextView error;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_pair);
        server = findViewById(R.id.server);
        code = findViewById(R.id.code);
        pair = findViewById(R.id.pair);
        error = findViewById(R.id.error);

        // The address is written to this file only after a successful pairing, so after unpairing
        // the form comes back filled with the last server that worked.
        SharedPreferences last = getSharedPreferences("melmetec-last", MODE_PRIVATE);
        String remembered = last.getString("server", null);
        if (remembered != null) server.setText(remembered);

        pair.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { start(); }
        });
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // UNSPECIFIED also covers an enter key that reports no action, once on key down and
                // once on key up; a disabled button means a pairing is already under way.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (pair.isEnabled()) start();
                    return true;
                }
                return false;
            }
        });
    }

    private void start() {
        final String serverUrl = Api.normalize(server.getText().toString());
        final String pairing = code.getText().toString().trim();

        // Refuse before the network: only an https address is accepted.
        if (!serverUrl.startsWith("https://") || serverUrl.length() <= "https://".length()) {
            showError("Enter the https:// address your PC shows.");
            return;
        }
        if (pairing.isEmpty()) {
            showError("Enter the pairing code from your PC.");
            return;
        }
        error.setVisibility(View.GONE);
        // A disabled button also stops the editor's enter key from calling start again, since that
        // listener checks isEnabled.
        pair.setEnabled(false);
        pair.setText(R.string.pair_busy);

        // Android forbids network calls on the main thread, so the pairing request runs here.
        new Thread(new Runnable() {
            @Override public void run() {
                String message = null;
                try {
                    String token = Api.pair(serverUrl, pairing);
                    Store.save(PairActivity.this, serverUrl, token);
                    // Saved only after Store.save has succeeded, so a failed pairing never
                    // replaces the remembered address.
                    getSharedPreferences("melmetec-last", MODE_PRIVATE).edit().putString("server", serverUrl).apply();
                } catch (Api.HttpError e) {
                    // Lead with what the user can do, not the status code.
                    message = e.status == 401
                            ? "That code didn't work. Codes last 10 minutes and work once, so get a new one on your PC."
                            : e.getMessage();
                } catch (UnknownHostException e) {
                    message = "Can't find that address. Is Tailscale on, on this phone?";
                } catch (Exception e) {
                    message = "Couldn't reach Melmetec: " + e.getMessage();
                }
                // The anonymous Runnable can only capture a final local, so the message is copied
                // here.
                final String result = message;
                runOnUiThread(new Runnable() {
                    @Override public void run() { done(result); }
                });
            }
        }).start();
    }

    private void done(String message) {
        if (message != null) {
            pair.setEnabled(true);
            pair.setText(R.string.pair_button);
            showError(message);
            return;
        }
        // schedule returns at once if the poll job is already pending, so pairing again does not
        // stack jobs.
        StatusJob.schedule(this);
        // CLEAR_TOP drops any MainActivity still on the back stack above it before the new one
        // opens.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }
}

/*
 * Fills the input box from the intent, then translates on demand: the click handler reads the text
 * and the target language code on the UI thread, runs the HTTP call on a new thread, and posts
 * either the result or a failure toast back with runOnUiThread. The speak button hands whatever
 * the output box shows, in the "text" extra, to DERDARK_MainActivity.
 */
package com.privorix.voiceandtexttranslator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Translates the "texttranslate" extra into the language chosen in the spinner through the
 * translation server (LibreTranslate API), and hands the result to DERDARK_MainActivity to be
 * spoken.
 */
public class TextTranslotarActivity extends AppCompatActivity {
    EditText inputText, translatedText;
    Spinner languages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translator);
        inputText = findViewById(R.id.inputText);
        translatedText = findViewById(R.id.translatedText);
        languages = findViewById(R.id.languages);
        inputText.setText(getIntent().getStringExtra("texttranslate"));

        findViewById(R.id.translate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read here on the UI thread, because the worker thread may not
                // touch views.
                final String text = inputText.getText().toString();
                // The spinner position indexes R.array.language_codes, so that array must list
                // codes in the same order as the spinner's entries.
                final String target = getResources().getStringArray(R.array.language_codes)[languages.getSelectedItemPosition()];
                // Network calls may not run on the main thread; each click starts its own thread,
                // so answers from quick repeated clicks arrive in whichever order they finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String result = translate(text, target);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    translatedText.setText(result);
                                }
                            });
                        } catch (final Exception e) {
                            // Any failure, whether network, HTTP status or JSON parsing, ends up
                            // as this toast with the exception's message.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TextTranslotarActivity.this, "Translation failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        findViewById(R.id.speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TextTranslotarActivity.this, DERDARK_MainActivity.class);
                // Sends the output box as it is at tap time, even if it is empty.
                i.putExtra("text", translatedText.getText().toString());
                startActivity(i);
            }
        });
    }

    /**
     * POSTs {"q", "source": "auto", "target"} to the server's /translate and returns its
     * "translatedText".
     */
    private String translate(String text, String target) throws Exception {
        // The server address comes from a string resource, and "/translate" is appended to it
        // directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.translate_server) + "/translate").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Needed so the connection sends a request body.
        connection.setDoOutput(true);
        // For example text "hello" with target "de" sends
        // {"q":"hello","source":"auto","target":"de"}.
        JSONObject request = new JSONObject().put("q", text).put("source", "auto").put("target", target);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // For an error status such as 404 or 500, getInputStream throws IOException, which reaches
        // the toast.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Copies 4 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
        } finally {
            // Runs on success and on failure, freeing the connection either way.
            connection.disconnect();
        }
        // Throws JSONException when the reply has no "translatedText", which also ends in the
        // toast.
        return new JSONObject(answer.toString("UTF-8")).getString("translatedText");
    }
}

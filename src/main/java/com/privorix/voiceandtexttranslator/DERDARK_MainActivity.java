/*
 * Shows the text passed in the "text" extra, then speaks it or exports it as a WAV file through
 * the platform TextToSpeech engine. The activity is its own init listener. onInit raises the music
 * stream volume, applies stored pitch and speed from "audioPrefs" and selects US English. When
 * that language is available, onInit also enables btnSpeak and registers a progress listener that
 * toasts each utterance event. savewavfile and sharewavfile prompt for a file name in the same
 * dialog layout, write into a folder named after the app at the external storage root, and
 * reassign the shared editText, textView and alertDialog fields each time they run.
 */
package com.privorix.voiceandtexttranslator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DERDARK_MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private Button btnSpeak;
    /**
     * Created in onCreate with this activity as init listener, and stopped and shut down in
     * onDestroy.
     */
    public TextToSpeech tts;
    public ArrayList<Locale> locales;
    public TextView txtText;
    AudioManager audioManager;
    Toolbar toolbar;
    private Button save;
    TextView textView;
    /**
     * The file-name dialog currently shown; its ok handler dismisses it through this field.
     */
    AlertDialog alertDialog;
    /**
     * Held in a field so its own ok button can dismiss it.
     */
    AlertDialog completionDialog;
    /**
     * Rebound to the input of each newly inflated name dialog.
     */
    EditText editText;
    private Button share;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.derdark_activity_main);
        toolbar=findViewById(R.id.toolbar);
        Intent intent=getIntent();
        // Null when the extra is absent.
        String text=intent.getStringExtra("text");
        audioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        locales =new ArrayList<>();
        // Initialization is asynchronous: the engine is usable only after onInit reports SUCCESS.
        tts = new TextToSpeech(this,
                this);

        btnSpeak = findViewById(R.id.button);
        save=findViewById(R.id.save);
        share=findViewById(R.id.share);
        txtText = findViewById(R.id.edittext);

        // Concatenating with "" turns a missing extra into the literal text "null".
        txtText.setText(text+"");
        btnSpeak.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
             speakOut();
            }

        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savewavfile();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharewavfile();
            }
        });


    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            SharedPreferences prefs =
                    getSharedPreferences("audioPrefs", Context.MODE_PRIVATE);
            // The maximum is read from the device so the same call works whatever the stream's
            // range.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The music stream is set to its maximum. Flag 0 changes the volume without showing
            // the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            // Stored floats are cast to int before use: a saved 1.5 becomes 1 and 0.8 becomes 0,
            // and a missing key defaults to 1.
            tts.setPitch((int)prefs.getFloat("audioPrefsPitch",1));
            tts.setSpeechRate((int)prefs.getFloat("audioPrefsSpeed",1));
            int result = tts.setLanguage(Locale.US);


            // Missing voice data or an unsupported language only shows a toast; btnSpeak is not
            // enabled and no progress listener is registered.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(DERDARK_MainActivity.this
                        , "not"
                        , Toast.LENGTH_SHORT).show();

            } else {


                btnSpeak.setEnabled(true);
                // Registered only when US English is usable; it receives the utterance id set in
                // speakOut.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        Log.e("Main","onStart");
                        showToast("onStart"+utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.e("Main","onDone");
                        showToast("onDone"+utteranceId);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.e("Main","onError");
                        showToast("onError"+utteranceId);
                    }
                    @Override
                    public void onAudioAvailable(String utteranceId, byte[] audio) {
                    // The default implementation is called first, then the event is logged and
                    // toasted.
                    super.onAudioAvailable(utteranceId,audio);
                        Log.e("Main","onAudioAvailable");
                        showToast("onAudioAvailable");


                    }
                });
            }

        }
    }


    /**
     * The engine calls the progress listener on its own thread, so its toasts are posted to the
     * UI thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DERDARK_MainActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void speakOut() {
        // Speaks the current content of txtText, so edits made on screen are included.
        String text = txtText.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        // Every utterance uses this id, so the listener toasts read, for example,
        // "onStartmessageID".
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
        // QUEUE_FLUSH drops anything already playing or queued before speaking.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }
    @Override
    public void onDestroy() {
        // stop ends current speech before shutdown releases the engine; the null check covers a
        // destroy before tts was assigned.
        if (tts != null) {

            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing when the text is empty. Otherwise it asks for a file name, synthesizes the text
     * into a WAV file at that name and reports the saved path in a second dialog.
     */
    private void savewavfile() {
        if (txtText.getText().toString().length()>0){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        View view= View.inflate(this,R.layout.derdark_editdialog,null);
        builder.setView(view);
        builder.setTitle(R.string.export);
         editText=view.findViewById(R.id.edittextgettitle);
         textView=view.findViewById(R.id.textviewtoshowfilepath);
        

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A blank or all-space entry becomes "Untitled"; an entry of " memo " becomes
                // memo.wav.
                String fname = editText.getText().toString().trim();
                editText.setVisibility(View.GONE);
                if (fname.length() == 0) {
                    fname = "Untitled";
                }
                // The folder sits at the external storage root under the app's name and is created
                // together with any missing parents.
                final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name)+"/");
                dir.mkdirs();
                String path = dir.getAbsolutePath() + File.separator + fname + ".wav";
                // The return value only reports whether synthesis was queued. The file itself is
                // written after this call returns. Any result other than SUCCESS means nothing is
                // written.
                int result=tts.synthesizeToFile(txtText.getText().toString(), new HashMap<String,String>(), path);
                Log.e("id","id "+result);
                if (result != TextToSpeech.SUCCESS) {
                    Toast.makeText(DERDARK_MainActivity.this, "Export failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                textView.setVisibility(View.VISIBLE);
                textView.setText("Your file is saved at "+path);
                // alertDialog is assigned after the handler is built but before the user can press
                // ok, so it refers to this dialog here.
                alertDialog.dismiss();
                AlertDialog.Builder builder=new AlertDialog.Builder(DERDARK_MainActivity.this);
                builder.setTitle("Export Completed");
                builder.setMessage("Your file is saved at "+path);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completionDialog.dismiss();
                    }
                });
                completionDialog=builder.create();
                completionDialog.show();
            }
        });
        alertDialog=builder.create();
        alertDialog.show();

    }
    }
    /**
     * Uses the same name prompt and synthesis as savewavfile, then hands the file to other apps
     * through a share chooser.
     */
    private void sharewavfile(){
        if (txtText.getText().toString().length()>0){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            View view= View.inflate(this,R.layout.derdark_editdialog,null);
            builder.setView(view);
            builder.setTitle(R.string.export);
            editText=view.findViewById(R.id.edittextgettitle);
            textView=view.findViewById(R.id.textviewtoshowfilepath);


            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A blank name falls back to "Untitled", as in savewavfile.
                    String fname = editText.getText().toString().trim();
                    editText.setVisibility(View.GONE);
                    if (fname.length() == 0) {
                        fname = "Untitled";
                    }
                    final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name)+"/");
                    dir.mkdirs();
                    String path = dir.getAbsolutePath() + File.separator + fname + ".wav";
                    int result=tts.synthesizeToFile(txtText.getText().toString(), new HashMap<String,String>(), path);
                    Log.e("id","id "+result);
                    if (result != TextToSpeech.SUCCESS) {
                        Toast.makeText(DERDARK_MainActivity.this, "Export failed", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Other apps read the file through the app's FileProvider.
                    Uri file = FileProvider.getUriForFile(DERDARK_MainActivity.this, getPackageName() + ".fileprovider", new File(path));
                    // ACTION_SEND with an audio type and EXTRA_STREAM lets any audio-capable app
                    // receive the file. The read-grant flag gives that app access to the content
                    // URI.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    shareIntent.setType("audio/*");
                       shareIntent.putExtra(Intent.EXTRA_STREAM, file);
                       startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
                }
            });
            alertDialog=builder.create();
            alertDialog.show();

        }
    }
}

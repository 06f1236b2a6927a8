/*
 * Shows the cropped bitmap from the static croppedImage field of CropAndRotate and, when the user
 * asks, runs on-device text recognition on it. onCreate wires every view and listener. The
 * recognize button fills the editable text field, and the copy, speak, share and translate actions
 * each re-read that field, so manual edits carry through to them. One TextToSpeech engine lives as
 * long as the activity and is shut down in onDestroy. The translate card is made visible after a
 * recognition pass that finds a working recognizer.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.privorix.voiceandtexttranslator.R;
import com.privorix.voiceandtexttranslator.TextTranslotarActivity;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.util.Locale;

public class Detector extends AppCompatActivity
{
    private ImageView img;
    EditText txtView;
    /**
     * The image handed to the recognizer on each tap; it is the same object shown in img.
     */
    Bitmap bitmap;
    TextView btnProcess,btntranslate;
    LinearLayout copy_output, speak_output, share_output;
    /**
     * Kept across recognition taps, which is why the process handler clears it before appending.
     */
    StringBuilder strBuilder = new StringBuilder();
    TextToSpeech textToSpeech;
    /**
     * Holds the field text for the current action only; every handler overwrites it from txtView
     * before using it.
     */
    String resulttext;
    CardView translatecard;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detector);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        copy_output = findViewById(R.id.copy_output);
        speak_output = findViewById(R.id.speak_output);
        share_output = findViewById(R.id.share_output);
        translatecard=findViewById(R.id.translatecard);
        img = findViewById(R.id.croppedImage);
        btnProcess = findViewById(R.id.btnProcess);
        btntranslate = findViewById(R.id.btntranslate);
        txtView = findViewById(R.id.textView);
        // Reads a static field owned by CropAndRotate, so that field must already hold the cropped
        // result when this activity starts.
        bitmap = CropAndRotate.croppedImage;
        img.setImageBitmap(bitmap);

        // The engine initializes asynchronously, so textToSpeech is already assigned by the time
        // onInit uses it.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than ERROR counts as ready, and UK English is then set as the
                // speech language.
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.UK);
                } else {
                    // Shown whenever engine initialization reports ERROR, whatever language was
                    // wanted.
                    Toast.makeText(Detector.this, "This Language is not supported", Toast.LENGTH_SHORT).show();
                }
            }
        });

        copy_output.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the field on each tap picks up text the user typed or corrected after
                // recognition.
                resulttext=txtView.getText().toString();
                if (resulttext.isEmpty()){
                    Toast.makeText(Detector.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    ClipboardManager manager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText("label", resulttext);
                    // Replaces whatever the clipboard held; "label" is only the clip's
                    // description.
                    manager.setPrimaryClip(data);
                    Toast.makeText(Detector.this, "Text is copied", Toast.LENGTH_SHORT).show();
                }

            }
        });

        speak_output.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resulttext=txtView.getText().toString();
                if (resulttext.isEmpty()){
                    Toast.makeText(Detector.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    // QUEUE_FLUSH drops anything still being spoken, so a second tap restarts the
                    // text instead of queueing a repeat.
                    textToSpeech.speak(resulttext, TextToSpeech.QUEUE_FLUSH, null);
                }

            }
        });

        share_output.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resulttext=txtView.getText().toString();
                if (resulttext.isEmpty()){
                    Toast.makeText(Detector.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    try {
                        Intent intent=new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT,"Text");
                        intent.putExtra(Intent.EXTRA_TEXT,resulttext);
                        // A chooser lets the user pick the receiving app each time; any exception
                        // from the launch is printed and swallowed, leaving the screen unchanged.
                        startActivity(Intent.createChooser(intent,"Share Text"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });
        btnProcess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // A new recognizer is built on every tap and released at the end of this handler
                // in both branches.
                TextRecognizer recognizer = new TextRecognizer.Builder(getApplicationContext()).build();

                if (!recognizer.isOperational())
                {
                    // If the recognizer cannot run, the error prompt replaces the text and the
                    // translate card keeps its current visibility.
                    txtView.setText(R.string.error_prompt);
                } else {
                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();

                    SparseArray<TextBlock> textBlocks = recognizer.detect(frame);
                    // valueAt walks entries in ascending key order, and block values are joined
                    // by line breaks.
                    strBuilder.setLength(0);
                    for (int i = 0; i < textBlocks.size(); i++) {
                        TextBlock textBlock = textBlocks.valueAt(i);
                        // The separator goes only before the second and later blocks: blocks
                        // "Hello" and "World" give "Hello\nWorld", with no leading or trailing
                        // break. Zero blocks give an empty field, but the card is still shown.
                        if (strBuilder.length() > 0) {
                            strBuilder.append('\n');
                        }
                        strBuilder.append(textBlock.getValue());
                    }

                    txtView.setText(strBuilder.toString());
                    translatecard.setVisibility(View.VISIBLE);
                }
                recognizer.release();
            }
        });

        btntranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resulttext=txtView.getText().toString();
                if (resulttext.isEmpty()){
                    Toast.makeText(Detector.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent i=new Intent(Detector.this, TextTranslotarActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The text is sent under the key "texttranslate", which the translator
                    // activity has to read by that exact name.
                    i.putExtra("texttranslate",resulttext);
                    startActivity(i);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu holds no items.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate arrives here and simply closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine before the activity is torn down; it cannot be used after
        // this call.
        textToSpeech.shutdown();
        super.onDestroy();
    }
}

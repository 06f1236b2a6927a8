/*
 * Shows the cropped bitmap from the static croppedImage field of CropActivityFiles and uses the
 * same activity_detector layout to recognize, edit and reuse its text. onCreate binds the views
 * and installs all listeners. Recognition writes into the editable field, and copy, speak, share
 * and translate read from that field at tap time, so user corrections are what they act on. A
 * single TextToSpeech engine is created here and shut down in onDestroy. After a pass with a
 * working recognizer, the translate card becomes visible.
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

public class DetectorFiles extends AppCompatActivity
{
    private ImageView img;
    EditText txtView;
    /**
     * Source image for every recognition tap; the same object is displayed in img.
     */
    Bitmap bitmap;
    TextView btnProcess,btntranslate;
    LinearLayout copy_output, speak_output, share_output;
    /**
     * A field rather than a local, so earlier results would accumulate if the process handler did
     * not reset it.
     */
    StringBuilder strBuilder = new StringBuilder();
    TextToSpeech textToSpeech;
    /**
     * Refilled from txtView at the start of each action handler; no handler depends on a value
     * left by another.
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
        // The image comes from a static field of CropActivityFiles, which must be set before this
        // screen opens.
        bitmap = CropActivityFiles.croppedImage;
        img.setImageBitmap(bitmap);

        // TextToSpeech reports readiness later through onInit. By then textToSpeech holds the
        // engine that setLanguage is called on.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The engine is usable on any status except ERROR, and UK English is selected
                // then.
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.UK);
                } else {
                    // Appears on any initialization failure, not only an unsupported language.
                    Toast.makeText(DetectorFiles.this, "This Language is not supported", Toast.LENGTH_SHORT).show();
                }
            }
        });

        copy_output.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken fresh on every tap so edits made after recognition are copied.
                resulttext=txtView.getText().toString();
                if (resulttext.isEmpty()){
                    Toast.makeText(DetectorFiles.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    ClipboardManager manager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText("label", resulttext);
                    // Overwrites the current clipboard content; the "label" string is just the
                    // clip's description.
                    manager.setPrimaryClip(data);
                    Toast.makeText(DetectorFiles.this, "Text is copied", Toast.LENGTH_SHORT).show();
                }

            }
        });

        speak_output.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resulttext=txtView.getText().toString();
                if (resulttext.isEmpty()){
                    Toast.makeText(DetectorFiles.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Flushing the queue cuts off speech already playing, so repeated taps restart
                    // rather than stack.
                    textToSpeech.speak(resulttext, TextToSpeech.QUEUE_FLUSH, null);
                }

            }
        });

        share_output.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resulttext=txtView.getText().toString();
                if (resulttext.isEmpty()){
                    Toast.makeText(DetectorFiles.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    try {
                        Intent intent=new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT,"Text");
                        intent.putExtra(Intent.EXTRA_TEXT,resulttext);
                        // The user chooses the target app through a chooser; a failed launch is
                        // only logged, and nothing is shown to the user.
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

                // Each tap creates its own recognizer, which the last line of this handler
                // releases whether or not it was operational.
                TextRecognizer recognizer = new TextRecognizer.Builder(getApplicationContext()).build();

                if (!recognizer.isOperational())
                {
                    // A non-operational recognizer leaves the error prompt in the field and does
                    // not touch the translate card.
                    txtView.setText(R.string.error_prompt);
                } else {
                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();

                    SparseArray<TextBlock> textBlocks = recognizer.detect(frame);
                    // Entries are visited in ascending key order, and their values are
                    // joined by line breaks.
                    strBuilder.setLength(0);
                    for (int i = 0; i < textBlocks.size(); i++) {
                        TextBlock textBlock = textBlocks.valueAt(i);
                        // A break is added only between blocks: three blocks "A", "B", "C" yield
                        // "A\nB\nC". With no blocks the field ends up empty and the card still
                        // appears.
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
                    Toast.makeText(DetectorFiles.this, "No Text Found", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent i=new Intent(DetectorFiles.this, TextTranslotarActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The receiving activity must read the text under the "texttranslate" key.
                    i.putExtra("texttranslate",resulttext);
                    startActivity(i);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so returning true shows an options menu with nothing in
        // it.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home arrow turned on in onCreate ends this activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the speech engine; the instance is not reusable once shut down.
        textToSpeech.shutdown();
        super.onDestroy();
    }
}

/*
 * Runs every test once for Detector and once for DetectorFiles. Before each test a 640 x 160 white
 * bitmap reading "HELLO WORLD" is put in both static croppedImage fields, so either screen finds
 * it. The tests cover recognition and its failure, copy, speak and share, the empty-text toast and
 * the up arrow.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.voiceandtexttranslator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The recognition screens: Detector for photos and DetectorFiles for picked images. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DetectorTest {
    private final Class<? extends AppCompatActivity> screen;
    private AppCompatActivity activity;
    private EditText text;

    /**
     * The name pattern puts the screen class into each test's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Detector.class}, {DetectorFiles.class}});
    }

    public DetectorTest(Class<? extends AppCompatActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void openWithWords() {
        Bitmap bitmap = Bitmap.createBitmap(640, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(64);
        // Size 64 at baseline 100 fits the words inside the 160-pixel height.
        new Canvas(bitmap).drawText("HELLO WORLD", 20, 100, paint);
        // Both fields are filled because each screen reads its own.
        CropAndRotate.croppedImage = bitmap;
        CropActivityFiles.croppedImage = bitmap;
        activity = Robolectric.setupActivity(screen);
        text = activity.findViewById(R.id.textView);
    }

    @After
    public void restoreTesseract() {
        // Cleared after each test so the nonexistent path set below does not carry into later
        // tests.
        System.clearProperty("tesseract");
    }

    @Test
    public void processRecognizesTheWordsAndShowsTranslate() {
        activity.findViewById(R.id.btnProcess).performClick();
        assertEquals("HELLO WORLD", text.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.translatecard).getVisibility());
        // A second run must replace the text, not add to it.
        activity.findViewById(R.id.btnProcess).performClick();
        assertEquals("HELLO WORLD", text.getText().toString());
    }

    @Test
    public void processWithoutRecognizerShowsTheErrorPrompt() {
        // Set after launch but before the click; with this path recognition must show the error
        // prompt and keep the translate card hidden.
        System.setProperty("tesseract", "/nonexistent/tesseract");
        activity.findViewById(R.id.btnProcess).performClick();
        assertEquals(activity.getString(R.string.error_prompt), text.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.translatecard).getVisibility());
    }

    @Test
    public void copySpeakAndShareTheText() {
        text.setText("hello world");
        activity.findViewById(R.id.copy_output).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine must report a successful init before speaking is expected to work.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.findViewById(R.id.speak_output).performClick();
        // Speaking must use the UK locale.
        assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
        assertEquals("hello world", shadowOf(tts).getLastSpokenText());

        activity.findViewById(R.id.share_output).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello world", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachActionSaysNoTextFoundWhenEmpty() {
        // Each of the four actions, with nothing recognised, must toast "No Text Found"; resetting
        // first makes the latest toast this click's own.
        for (int id : new int[] {R.id.copy_output, R.id.speak_output, R.id.share_output, R.id.btntranslate}) {
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals("No Text Found", ShadowToast.getTextOfLatestToast());
        }
        // None of the actions, translate included, may open another screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upArrowClosesTheScreen() {
        // The home item must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}

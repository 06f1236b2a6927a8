/*
 * Drives the translator flow end to end under Robolectric. Text typed on the Detector screen goes
 * to the translator screen, which either translates it through a local server on port 5000 or
 * shows a failure toast without one. The translator hands its result to the speech screen, which
 * speaks it and exports it as a WAV file for saving or sharing. Helpers build each next screen
 * from the intent the previous one started, so extras pass as they do in the app. Asynchronous
 * results are awaited by idling the main looper, and engine callbacks are called by hand.
 */
package com.privorix.voiceandtexttranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.privorix.voiceandtexttranslator.CameraFeatures.CropAndRotate;
import com.privorix.voiceandtexttranslator.CameraFeatures.Detector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

/** From Detector's translate through the translator screen to the speech screen. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {
    /** Opens the translator with text handed over from Detector's translate. */
    private static TextTranslotarActivity translatorWith(String words) {
        // Before Detector is created, this static field is given a blank 8 by 8 bitmap.
        CropAndRotate.croppedImage = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        Detector detector = Robolectric.setupActivity(Detector.class);
        ((EditText) detector.findViewById(R.id.textView)).setText(words);
        detector.findViewById(R.id.btntranslate).performClick();
        // The translator is built from the intent Detector started, so it receives the text
        // exactly as handed over.
        return Robolectric.buildActivity(TextTranslotarActivity.class, shadowOf(detector).getNextStartedActivity()).setup().get();
    }

    /** Translates and waits, at most ten seconds, for the answer to reach the screen. */
    private static void translate(TextTranslotarActivity translator) throws InterruptedException {
        translator.findViewById(R.id.translate).performClick();
        // Polls up to 100 times at 100 ms, ten seconds in all, and ends early once translated text
        // appears or any toast is shown; each pass idles the main looper so results posted to it
        // are applied.
        for (int i = 0; i < 100 && translator.translatedText.length() == 0 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the speech screen from the translator's Speak, its engine ready with or without US English. */
    private static DERDARK_MainActivity speechScreenWith(String words, boolean usEnglish) {
        TextTranslotarActivity translator = Robolectric.setupActivity(TextTranslotarActivity.class);
        translator.translatedText.setText(words);
        translator.findViewById(R.id.speak).performClick();
        DERDARK_MainActivity speech = Robolectric.buildActivity(DERDARK_MainActivity.class, shadowOf(translator).getNextStartedActivity()).setup().get();
        if (usEnglish) {
            // Availability is added before onInit so that the activity's language check sees US
            // English.
            ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        }
        // Robolectric's engine does not initialise on its own, so the test invokes the listener
        // the activity registered with SUCCESS.
        shadowOf(speech.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return speech;
    }

    /** Names the file in the export prompt and confirms it. */
    private static void export(DERDARK_MainActivity speech, int button, String name) {
        speech.findViewById(button).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittextgettitle)).setText(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work the confirm button posted to the main looper run before the caller
        // checks the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detectedTextIsTranslatedByTheServer() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/translate_server.py", "5000").inheritIO().start();
        try {
            // Waits up to 50 times 100 ms, five seconds, for the server to accept a connection; if
            // it never does, the test carries on and fails on the translation.
            for (int i = 0; i < 50; i++) {
                try (Socket socket = new Socket("localhost", 5000)) {
                    break;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            TextTranslotarActivity translator = translatorWith("Hello world");
            assertEquals("Hello world", translator.inputText.getText().toString());
            translate(translator);
            assertEquals("Hola mundo", translator.translatedText.getText().toString());
        } finally {
            // Stopping the process and waiting for it frees port 5000 before another test runs.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void unreachableServerSaysTranslationFailed() throws Exception {
        // No server is started here, so the request fails and the wait loop ends on the failure
        // toast.
        TextTranslotarActivity translator = translatorWith("Hello world");
        translate(translator);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Translation failed"));
        assertEquals("", translator.translatedText.getText().toString());
    }

    @Test
    public void translationIsSpokenInUsEnglish() throws Exception {
        DERDARK_MainActivity speech = speechScreenWith("Hola mundo", true);
        assertTrue(speech.findViewById(R.id.button).isEnabled());
        speech.findViewById(R.id.button).performClick();
        assertEquals(Locale.US, shadowOf(speech.tts).getCurrentLanguage());
        assertEquals("Hola mundo", shadowOf(speech.tts).getLastSpokenText());

        // The engine reports progress from its own thread.
        Executors.newSingleThreadExecutor().submit(() -> shadowOf(speech.tts).getUtteranceProgressListener().onStart("fromEngine")).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is onStart followed by the utterance id, and it appears only after the
        // main looper has run.
        assertTrue(ShadowToast.showedToast("onStartfromEngine"));
    }

    @Test
    public void unsupportedLanguageLeavesSpeakDisabled() {
        DERDARK_MainActivity speech = speechScreenWith("Hola mundo", false);
        assertFalse(speech.findViewById(R.id.button).isEnabled());
        assertEquals("not", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithBlankNameExportsUntitledWav() {
        DERDARK_MainActivity speech = speechScreenWith("Hola mundo", true);
        // A name of only spaces is saved as Untitled.wav in a folder named after the app under
        // external storage; a dialog then shows the full path.
        export(speech, R.id.save, "  ");
        File wav = new File(Environment.getExternalStorageDirectory(), speech.getString(R.string.app_name) + "/Untitled.wav");
        assertTrue(wav.exists());
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("Your file is saved at " + wav.getAbsolutePath(), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void shareExportsTheWavAndOffersItAsAStream() throws Exception {
        DERDARK_MainActivity speech = speechScreenWith("Hola mundo", true);
        export(speech, R.id.share, "greeting");
        File wav = new File(Environment.getExternalStorageDirectory(), speech.getString(R.string.app_name) + "/greeting.wav");
        assertTrue(wav.exists());
        // The started activity is a chooser, and the share intent itself is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(speech).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the stream through the content resolver checks that the offered URI opens the
        // same file, compared by byte length.
        try (InputStream in = speech.getContentResolver().openInputStream(stream)) {
            assertEquals(wav.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void failedSynthesisExportsNothing() {
        DERDARK_MainActivity speech = speechScreenWith("Hola mundo", true);
        // Only the three-argument synthesizeToFile overload is replaced to report ERROR, so export
        // fails at synthesis.
        speech.tts = new TextToSpeech(speech, null) {
            @Override
            public int synthesizeToFile(String text, HashMap<String, String> params, String filename) {
                return TextToSpeech.ERROR;
            }
        };
        export(speech, R.id.save, "lost");
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the name prompt, now dismissed; no saved-at dialog replaced
        // it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clearing toasts makes the next check see the share's own failure toast rather than the
        // save's.
        ShadowToast.reset();
        export(speech, R.id.share, "lost");
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
        // No chooser is started when synthesis fails.
        assertEquals(null, shadowOf(speech).getNextStartedActivity());
    }
}

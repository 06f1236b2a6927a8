/*
 * Stand-in for Google Play services' vision TextRecognizer: it hands the frame's bitmap, as a PNG,
 * to Debian's tesseract command (package tesseract-ocr) and is operational only when that command
 * runs. The system property "tesseract" names another command.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    private final String command = System.getProperty("tesseract", "tesseract");

    private TextRecognizer() {
    }

    public boolean isOperational() {
        try {
            return new ProcessBuilder(command, "--version").redirectErrorStream(true).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * One TextBlock per paragraph, in reading order, keyed from 0.
     */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(command, image.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(text);
            }
            process.waitFor();
            for (String paragraph : text.toString(StandardCharsets.UTF_8).split("\\n\\s*\\n")) {
                if (!paragraph.trim().isEmpty()) {
                    blocks.put(blocks.size(), new TextBlock(paragraph.trim()));
                }
            }
        } catch (IOException | InterruptedException e) {
            blocks.clear();
        } finally {
            if (image != null) {
                image.delete();
            }
        }
        return blocks;
    }

    /** Each detect runs and ends its own process, so nothing is left to free. */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}

// Stand-in for ML Kit's TextRecognition (the real recognizer needs Android's native code and Play
// services): the client hands each image to Debian's tesseract. Test class path only.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                try {
                    return Task.completed(new Text(tesseract(image.getFile().getPath())), null);
                } catch (Exception failure) {
                    return Task.completed(null, failure);
                } finally {
                    image.getFile().delete();
                }
            }

            @Override
            public void close() {}
        };
    }

    /** Runs `tesseract <image file> stdout -l ita` and returns what it printed. */
    private static String tesseract(String path) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", path, "stdout", "-l", "ita")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = process.getInputStream()) {
            input.transferTo(output);
        }
        int status = process.waitFor();
        if (status != 0) throw new IOException("tesseract exited with " + status);
        return output.toString(StandardCharsets.UTF_8);
    }
}

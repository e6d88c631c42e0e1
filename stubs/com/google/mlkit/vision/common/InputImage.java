// Stand-in for ML Kit's InputImage: the image is copied to a temporary file that the tesseract
// stand-in of TextRecognition reads. Test class path only.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class InputImage {
    private final File file;

    private InputImage(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        File file = File.createTempFile("ocr-", ".img");
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Image not available: " + uri);
            Files.copy(input, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return new InputImage(file);
    }

    /**
     * rotationDegrees is ignored in this stub, unlike ML Kit, whose InputImage keeps it for the
     * recognizer.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        try {
            File file = File.createTempFile("ocr-", ".png");
            try (OutputStream output = Files.newOutputStream(file.toPath())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            return new InputImage(file);
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}

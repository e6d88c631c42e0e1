// Stand-in for the native side of android.graphics.pdf.PdfDocument, which Robolectric lacks (its
// document is "closed" from the start): a Robolectric shadow, registered in robolectric.properties,
// that keeps the text each page draws and writes it as a plain PDF with one text line per
// drawText call. Test class path only.
package com.example.belladex.stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<StringBuilder> contents = new ArrayList<>();

    /** A canvas that turns each drawText into a PDF text operator; other drawing is dropped. */
    private static final class TextCanvas extends Canvas {
        private final StringBuilder content;
        private final int height;

        TextCanvas(StringBuilder content, int height) {
            this.content = content;
            this.height = height;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            content.append(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n", paint.getTextSize(), x, height - y, escaped));
        }
    }

    /**
     * Android adds a page to getPages only when finishPage is called, and throws when a page is
     * still open. This stub counts each page at startPage and makes no such check.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws ReflectiveOperationException {
        StringBuilder content = new StringBuilder();
        infos.add(info);
        contents.add(content);
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new TextCanvas(content, info.getPageHeight()), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {}

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return infos;
    }

    /**
     * close does nothing here. Android's close frees the document, and later startPage or writeTo
     * calls throw IllegalStateException.
     */
    @Implementation
    protected void close() {}

    @Implementation
    protected void writeTo(OutputStream output) throws IOException {
        int pages = infos.size();
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>".getBytes(WIN_ANSI));
        objects.add(("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>").getBytes(WIN_ANSI));
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".getBytes(WIN_ANSI));
        for (int i = 0; i < pages; i++) {
            PdfDocument.PageInfo info = infos.get(i);
            byte[] stream = contents.get(i).toString().getBytes(WIN_ANSI);
            objects.add(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + info.getPageHeight()
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>").getBytes(WIN_ANSI));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("<< /Length " + stream.length + " >>\nstream\n").getBytes(WIN_ANSI));
            body.write(stream);
            body.write("\nendstream".getBytes(WIN_ANSI));
            objects.add(body.toByteArray());
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes(WIN_ANSI));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.size());
            pdf.write(((i + 1) + " 0 obj\n").getBytes(WIN_ANSI));
            pdf.write(objects.get(i));
            pdf.write("\nendobj\n".getBytes(WIN_ANSI));
        }
        int xref = pdf.size();
        StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) trailer.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        trailer.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(trailer.toString().getBytes(WIN_ANSI));
        output.write(pdf.toByteArray());
    }
}

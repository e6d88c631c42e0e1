/*
 * Renders a one-page PDF summary of a year's spending per category and writes it to the given
 * stream. scrivi opens one 595 by 842 page and passes its canvas to disegna. The finally blocks
 * finish the page and close the document even if drawing or writing throws. disegna reads the
 * cursor from its current row onward, so the caller must already have placed it on the first row.
 */
package it.belladex;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;

public final class RiepilogoPdf {
    private static final int LARGHEZZA = 595;
    private static final int ALTEZZA = 842;
    private static final int MARGINE = 48;
    private static final int VERDE = Color.rgb(25, 80, 68);

    private RiepilogoPdf() {}

    /**
     * The cursor is read here but never closed. Its columns are house name, category name,
     * document count and spending in cents.
     */
    public static void scrivi(OutputStream output, int anno, Cursor categorie, NumberFormat euro) throws IOException {
        PdfDocument documento = new PdfDocument();
        try {
            PdfDocument.Page pagina = documento.startPage(
                    new PdfDocument.PageInfo.Builder(LARGHEZZA, ALTEZZA, 1).create());
            try {
                disegna(pagina.getCanvas(), anno, categorie, euro);
            } finally {
                documento.finishPage(pagina);
            }
            documento.writeTo(output);
        } finally {
            documento.close();
        }
    }

    private static void disegna(Canvas canvas, int anno, Cursor categorie, NumberFormat euro) {
        TextPaint testo = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        testo.setColor(VERDE);
        testo.setTypeface(Typeface.DEFAULT_BOLD);
        testo.setTextSize(28f);
        canvas.drawText("Cruscotto Casa", MARGINE, 78f, testo);

        testo.setTypeface(Typeface.DEFAULT);
        testo.setTextSize(15f);
        // Column 0 is read only once, from the first row, and is ellipsized to 595 - 2 * 48 = 499
        // points so it stays inside the margins.
        String casa = TextUtils.ellipsize(
                categorie.getString(0), testo, LARGHEZZA - 2f * MARGINE, TextUtils.TruncateAt.END).toString();
        canvas.drawText(casa, MARGINE, 109f, testo);
        canvas.drawText("Riepilogo annuale " + anno, MARGINE, 133f, testo);

        Paint riga = new Paint();
        riga.setColor(Color.rgb(231, 240, 235));
        float destra = LARGHEZZA - MARGINE;
        canvas.drawRect(MARGINE, 161, destra, 193, riga);

        testo.setTextSize(12f);
        testo.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("Categoria", MARGINE + 10, 181, testo);
        // Counts are right-aligned at x 375 and amounts at 595 - 48 - 10 = 537, so header, rows
        // and totals line up.
        disegnaAllineatoADestra(canvas, testo, "Documenti", 375, 181);
        disegnaAllineatoADestra(canvas, testo, "Spesa registrata", LARGHEZZA - MARGINE - 10, 181);
        testo.setTypeface(Typeface.DEFAULT);
        testo.setColor(Color.rgb(24, 44, 40));

        BigDecimal totaleSpesa = BigDecimal.ZERO;
        long totaleDocumenti = 0L;
        int y = 214;
        // Una categoria nulla indica che l'anno non ha documenti; la spesa e' in centesimi.
        do {
            // The do-while draws the current row before advancing, so the first row is never
            // skipped and an empty year still prints its message.
            if (!categorie.isNull(1)) {
                long documenti = categorie.getLong(2);
                // Cents become euros at scale 2, so 12345 gives 123.45 and the sum stays exact.
                BigDecimal spesa = BigDecimal.valueOf(categorie.getLong(3), 2);
                totaleDocumenti += documenti;
                totaleSpesa = totaleSpesa.add(spesa);
                canvas.drawText(categorie.getString(1), MARGINE + 10, y, testo);
                disegnaAllineatoADestra(canvas, testo, Long.toString(documenti), 375, y);
                disegnaAllineatoADestra(canvas, testo, euro.format(spesa), LARGHEZZA - MARGINE - 10, y);
            } else {
                canvas.drawText("Nessun documento per l’anno selezionato.", MARGINE + 10, y, testo);
            }
            // With two rows, y ends at 264, which places the totals band from 249 to 278.
            y += 25;
        } while (categorie.moveToNext());

        canvas.drawRect(MARGINE, y - 15, destra, y + 14, riga);
        testo.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("Totale", MARGINE + 10, y + 4, testo);
        disegnaAllineatoADestra(canvas, testo, Long.toString(totaleDocumenti), 375, y + 4);
        disegnaAllineatoADestra(canvas, testo, euro.format(totaleSpesa), LARGHEZZA - MARGINE - 10, y + 4);
    }

    private static void disegnaAllineatoADestra(
            Canvas canvas, Paint testo, String valore, int destra, int y) {
        // The text ends exactly at destra; a string 40 points wide at 375 starts at 335.
        canvas.drawText(valore, destra - testo.measureText(valore), y, testo);
    }
}

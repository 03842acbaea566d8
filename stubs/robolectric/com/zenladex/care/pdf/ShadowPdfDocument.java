// Stand-in for the phone's PDF writer (android.graphics.pdf.PdfDocument), which has no native document
// under Robolectric: a Robolectric shadow with only the members forms/FormPdf.kt calls. Each page's
// canvas draws into a bitmap; Apache PDFBox writes the pages. Registered for every Robolectric run in
// src/test/resources/robolectric.properties.
package com.zenladex.care.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.PageInfo;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Bitmap pixels per point, so that what a page draws reads on a preview about 1080 px wide. */
    private static final int PIXELS_PER_POINT = 2;

    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth() * PIXELS_PER_POINT,
                info.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(current);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(current);
        current = null;
    }

    /** One PDF page per finished page, of its PageInfo's size in points (its bitmap's over PIXELS_PER_POINT), its bitmap filling it. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);

                PDRectangle size = new PDRectangle(w / PIXELS_PER_POINT, h / PIXELS_PER_POINT);
                PDPage page = new PDPage(size);
                pdf.addPage(page);
                PDImageXObject xobject = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(xobject, 0, 0, size.getWidth(), size.getHeight());
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void close() {
        pages.forEach(Bitmap::recycle);
        pages.clear();
    }
}

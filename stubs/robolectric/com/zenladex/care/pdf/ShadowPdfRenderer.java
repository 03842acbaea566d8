// Stand-in for the phone's PDF renderer (android.graphics.pdf.PdfRenderer), which Robolectric does not
// provide: a Robolectric shadow with only the members forms/FormPdf.kt calls. Apache PDFBox reads and
// renders the PDF. Registered for every Robolectric run in src/test/resources/robolectric.properties.
package com.zenladex.care.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer renderer;

    /** Reads the whole PDF behind the descriptor, from its current position, and leaves it open. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /** A page of the document: its size in points, and drawing it into a bitmap. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
            this.box = owner.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box.getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box.getHeight());
        }

        /**
         * Scales the page to fill the bitmap and draws it over what the bitmap holds (the page's
         * transparent parts leave it as it was). FormPdf passes neither a clip nor a transform.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
                throws IOException {
            if (destClip != null || transform != null) {
                throw new UnsupportedOperationException("only a whole-bitmap render is stood in for");
            }
            int w = destination.getWidth();
            int h = destination.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // PDFBox clears the page to the background colour first: keep it transparent.
            g.setBackground(new Color(0, 0, 0, 0));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            owner.renderer.renderPageToGraphics(index, g, w / box.getWidth(), h / box.getHeight());
            g.dispose();

            int[] src = image.getRGB(0, 0, w, h, null, 0, w);
            int[] dst = new int[w * h];
            destination.getPixels(dst, 0, w, 0, 0, w, h);
            for (int i = 0; i < dst.length; i++) {
                dst[i] = over(src[i], dst[i]);
            }
            destination.setPixels(dst, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }

        /** Source-over of two non-premultiplied ARGB colours. */
        private static int over(int src, int dst) {
            int sa = src >>> 24;
            int da = (dst >>> 24) * (255 - sa) / 255;
            int a = sa + da;
            if (a == 0) return 0;
            int out = a << 24;
            for (int shift = 0; shift <= 16; shift += 8) {
                int s = (src >> shift) & 0xff;
                int d = (dst >> shift) & 0xff;
                out |= ((s * sa + d * da) / a) << shift;
            }
            return out;
        }
    }
}

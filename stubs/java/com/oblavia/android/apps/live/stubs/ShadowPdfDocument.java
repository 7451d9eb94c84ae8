package com.oblavia.android.apps.live.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for android.graphics.pdf.PdfDocument (and so android.print.pdf.PrintedPdfDocument), whose
 * PDF engine is native and absent under Robolectric: each page's canvas draws into a bitmap of the
 * page's size (in points, on white paper), finishPage keeps it, and writeTo writes the finished pages
 * as a PDF with one image of the page's pixels per page. Named in @Config(shadows = ...).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Pages finished in this process, by every document. */
    public static int finishedPages;

    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo _pageInfo) {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        current = Bitmap.createBitmap(_pageInfo.getPageWidth(), _pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        // a PDF canvas has no density, so bitmaps are drawn unscaled as on the device
        current.setDensity(Bitmap.DENSITY_NONE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, _pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page _page) {
        pages.add(current);
        current = null;
        finishedPages++;
    }

    @Implementation
    protected void writeTo(OutputStream _out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        object(pdf, offsets, "<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int width = page.getWidth();
            int height = page.getHeight();
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [ 0 0 " + width + " " + height + " ] /Resources << /XObject << /Im0 "
                    + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>\n");
            stream(pdf, offsets, "", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q\n").getBytes(StandardCharsets.US_ASCII));
            stream(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", deflate(page));
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(_out);
    }

    @Implementation
    protected void close() {
        pages.clear();
        current = null;
        closed = true;
    }

    private static void write(ByteArrayOutputStream _pdf, String _text) {
        _pdf.writeBytes(_text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes the next object (numbered from 1) and keeps its offset for the xref table. */
    private static void object(ByteArrayOutputStream _pdf, List<Integer> _offsets, String _body) {
        _offsets.add(_pdf.size());
        write(_pdf, _offsets.size() + " 0 obj\n" + _body + "endobj\n");
    }

    private static void stream(ByteArrayOutputStream _pdf, List<Integer> _offsets, String _dict, byte[] _data) {
        _offsets.add(_pdf.size());
        write(_pdf, _offsets.size() + " 0 obj\n<< " + _dict + "/Length " + _data.length + " >>\nstream\n");
        _pdf.writeBytes(_data);
        write(_pdf, "\nendstream\nendobj\n");
    }

    /** The page's pixels as 8-bit RGB rows from the top, compressed with zlib (FlateDecode). */
    private static byte[] deflate(Bitmap _page) {
        int[] pixels = new int[_page.getWidth() * _page.getHeight()];
        _page.getPixels(pixels, 0, _page.getWidth(), 0, 0, _page.getWidth(), _page.getHeight());
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[3 * i] = (byte) Color.red(pixels[i]);
            rgb[3 * i + 1] = (byte) Color.green(pixels[i]);
            rgb[3 * i + 2] = (byte) Color.blue(pixels[i]);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rgb);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}

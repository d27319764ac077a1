/*
 * Writes the text of a receipt, with the logo above it, into a PDF in the Courier font: one page as
 * wide as the receipt's line, or A4 pages for the Android print service. The PDF is written here
 * directly; Czech, Slovak and Hungarian letters outside WinAnsi get their own codes.
 */
package cz.calnora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

public class PdfCreator {
    private static final String EXTRA_CHARS = "čČďĎěĚňŇřŘťŤůŮľĽĺĹŕŔőŐűŰ";
    private static final String EXTRA_GLYPHS = "/ccaron /Ccaron /dcaron /Dcaron /ecaron /Ecaron /ncaron /Ncaron /rcaron /Rcaron "
            + "/tcaron /Tcaron /uring /Uring /lcaron /Lcaron /lacute /Lacute /racute /Racute /ohungarumlaut /Ohungarumlaut "
            + "/uhungarumlaut /Uhungarumlaut";
    private static final String WIN_ANSI_EXTRA = "šŠžŽ";
    private static final int[] WIN_ANSI_EXTRA_CODES = {0x9A, 0x8A, 0x9E, 0x8E};

    private final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    private final List<Integer> offsets = new ArrayList<>();

    /** Kod znaku v kodovani pisma, mimo nej '?'. */
    private static int code(char c) {
        int extra = EXTRA_CHARS.indexOf(c);
        if (extra >= 0) {
            int code = 0x80;
            for (int i = 0; ; code++) {
                if (code == 0x8A || code == 0x8E || code == 0x9A || code == 0x9E) {
                    continue;
                }
                if (i++ == extra) {
                    return code;
                }
            }
        }
        int winAnsi = WIN_ANSI_EXTRA.indexOf(c);
        if (winAnsi >= 0) {
            return WIN_ANSI_EXTRA_CODES[winAnsi];
        }
        return c >= 0x20 && c < 0x7F || c >= 0xA0 && c <= 0xFF ? c : '?';
    }

    private static String differences() {
        StringBuilder sb = new StringBuilder();
        String[] glyphs = EXTRA_GLYPHS.split(" ");
        for (int i = 0; i < glyphs.length; i++) {
            sb.append(code(EXTRA_CHARS.charAt(i))).append(' ').append(glyphs[i]).append(' ');
        }
        return sb.toString();
    }

    private static byte[] textString(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('(');
        for (char c : s.toCharArray()) {
            int code = code(c);
            if (code == '(' || code == ')' || code == '\\') {
                out.write('\\');
            }
            out.write(code);
        }
        out.write(')');
        return out.toByteArray();
    }

    private void write(String s) {
        pdf.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void object(int number, String dictionary, byte[] stream) {
        while (offsets.size() < number) {
            offsets.add(0);
        }
        offsets.set(number - 1, pdf.size());
        write(number + " 0 obj\n" + dictionary);
        if (stream != null) {
            write("\nstream\n");
            pdf.writeBytes(stream);
            write("\nendstream");
        }
        write("\nendobj\n");
    }

    public void createFile(String path, String text, boolean isA4, byte[] logo, int widthChars, int fontSize) {
        float charWidth = fontSize * 0.6f;
        int margin = fontSize;
        int lineHeight = Math.round(fontSize * 1.2f);
        int width = isA4 ? 595 : Math.round(charWidth * widthChars) + 2 * margin;
        Bitmap bitmap = logo != null && logo.length > 0 ? BitmapFactory.decodeByteArray(logo, 0, logo.length) : null;
        int logoHeight = bitmap != null ? bitmap.getHeight() * (width - 2 * margin) / Math.max(1, bitmap.getWidth()) : 0;
        String[] lines = text.replaceAll("\\{[swhlc]}", "").split("\n", -1);
        int height = isA4 ? 842 : logoHeight + lines.length * lineHeight + 2 * margin;

        write("%PDF-1.4\n");
        object(3, "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding << /Type /Encoding "
                + "/BaseEncoding /WinAnsiEncoding /Differences [" + differences() + "] >> >>", null);
        String xObject = "";
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            byte[] rgb = new byte[pixels.length * 3];
            for (int i = 0; i < pixels.length; i++) {
                int alpha = pixels[i] >>> 24;
                for (int c = 0; c < 3; c++) { // pruhledne body jsou bile
                    int value = (pixels[i] >> (16 - 8 * c)) & 0xFF;
                    rgb[3 * i + c] = (byte) ((value * alpha + 255 * (255 - alpha)) / 255);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(rgb);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
            object(4, "<< /Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height " + bitmap.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + compressed.size() + " >>",
                    compressed.toByteArray());
            xObject = " /XObject << /Im1 4 0 R >>";
        }

        List<Integer> pages = new ArrayList<>();
        int next = 5;
        int line = 0;
        while (line < lines.length || pages.isEmpty()) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int y = height - margin;
            if (pages.isEmpty() && bitmap != null) {
                y -= logoHeight;
                content.writeBytes(String.format(Locale.US, "q %d 0 0 %d %d %d cm /Im1 Do Q\n", width - 2 * margin, logoHeight, margin, y)
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            content.writeBytes(("BT /F1 " + fontSize + " Tf " + lineHeight + " TL " + margin + " " + y + " Td\n").getBytes(StandardCharsets.ISO_8859_1));
            for (; line < lines.length && y - lineHeight >= margin - 1; line++, y -= lineHeight) {
                content.writeBytes("T* ".getBytes(StandardCharsets.ISO_8859_1));
                content.writeBytes(textString(lines[line]));
                content.writeBytes(" Tj\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            content.writeBytes("ET".getBytes(StandardCharsets.ISO_8859_1));
            object(next, "<< /Length " + content.size() + " >>", content.toByteArray());
            object(next + 1, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /Font << /F1 3 0 R >>"
                    + xObject + " >> /Contents " + next + " 0 R >>", null);
            pages.add(next + 1);
            next += 2;
        }
        StringBuilder kids = new StringBuilder();
        for (int page : pages) {
            kids.append(page).append(" 0 R ");
        }
        object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        object(1, "<< /Type /Catalog /Pages 2 0 R >>", null);

        int xref = pdf.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(offset == 0 ? "0000000000 65535 f \n" : String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        write(sb + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(path)) {
            pdf.writeTo(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

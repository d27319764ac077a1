/*
 * Queues mixed print items as PrintElement objects on an ITYSmartPosApi and starts printing once
 * the whole list is queued. init must run first, because only init obtains smartPosApi and
 * initializes the printer. Text strings are split at inline brace commands. Each line of each
 * segment becomes its own element, with a format code and alignment derived from the commands.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.whty.smartpos.tysmartposapi.ITYSmartPosApi;
import com.whty.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.List;

public class DeviceTianyu {

    private static DeviceTianyu instance = null;

    private DeviceTianyu() {
    }

    public static DeviceTianyu getInstance() {
        if(instance == null) instance = new DeviceTianyu();
        return instance;
    }

    private ITYSmartPosApi smartPosApi;

    /**
     * QR strings are queued as text elements once the "QR: " prefix and newlines are removed. Any
     * exception, including one from a smartPosApi that is still null, is only logged, and nothing
     * is started.
     */
    private void print(List<Object> printObjects) {
        try {
            smartPosApi.setLineSpace(10);
            for(Object o: printObjects){
                if(o instanceof Bitmap){
                    Bitmap b = (Bitmap)o;
                    smartPosApi.appendPrintElement(new PrintElement(b));
                } else {
                    String s = (String)o;
                    if(s.startsWith("QR: ")){
                        String qr = s.substring(4).replace("\n", "");
                        smartPosApi.appendPrintElement(new PrintElement(qr));
                    } else {
                        printSpecial(s);
                    }
                }
            }
            smartPosApi.startPrintElement();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * 's', 'h', 'w' and 'l' set 0 or 1 width and height flags, and 'c' turns centering on for the
	 * rest of the string. The command letter and the next character are skipped, and each segment
	 * goes out with the state in force before the next '{'.
	 */
	private void printSpecial(String toPrint) {
        StringBuilder curr = new StringBuilder(256);
        int fontWidth = 0;
        int fontHeight = 0;
        boolean centered = false;
        for (int i = 0; i < toPrint.length(); ++i) {
            char c = toPrint.charAt(i);
            if (c == '{') {
                if (curr.length() > 0) {
                    printFormatted(curr.toString(), fontWidth, fontHeight, centered);
                    curr.setLength(0);
                }
                char cmd = toPrint.charAt(i + 1);
                i += 2;
                switch (cmd) {
                    case 's':
                        fontHeight = 0;
                        fontWidth = 0;
                        break;
                    case 'h':
                        fontHeight = 1;
                        fontWidth = 0;
                        break;
                    case 'w':
                        fontHeight = 0;
                        fontWidth = 1;
                        break;
                    case 'l':
                        fontHeight = 1;
                        fontWidth = 1;
                        break;
                    case 'c':
                        centered = true;
                        break;
                }
            } else {
                curr.append(c);
            }
        }
        printFormatted(curr.toString(), fontWidth, fontHeight, centered);
    }

    /**
     * Maps the flags to format codes: both 0 gives 3, height only gives 13, width only gives 14,
     * and both 1 keeps 5. Alignment is 1, or 2 when centered.
     */
    private void printFormatted(String txt, int fontWidth, int fontHeight, boolean centered) {
        int format = 5;
        if(fontWidth == 0 && fontHeight == 0){
            format = 3;
        } else if(fontWidth == 0 && fontHeight == 1){
            format = 13;
        } else if(fontWidth == 1 && fontHeight == 0){
            format = 14;
        }

        int align = 1;
        if(centered) align = 2;

        // split drops trailing empty strings, so "ab\ncd\n" queues two elements and a segment that
        // is only "\n" queues none. With format 13, one leading space is removed from each line.
        for(String tl: txt.split("\n")){
            if(format == 13 && tl.length() > 0 && tl.charAt(0) == ' ') tl = tl.substring(1);
            smartPosApi.appendPrintElement(new PrintElement(tl, align, format));
        }
    }

    public void init(Context context) {
        smartPosApi = ITYSmartPosApi.get(context);
        smartPosApi.initPrinter(isSuccess ->
                System.out.println("TIANYU printer is now initialized. initialized=" + isSuccess));
    }

    public void printObjects(final Context context, int fontSize, final List<Object> printObjects) {
        print(printObjects);
    }
}

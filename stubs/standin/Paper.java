/*
 * The paper of the built-in printers' stand-ins: what they are asked to print, a line each, where
 * a run can read it (and on the standard output). Images and QR codes are one line each.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Paper {
    public static final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public static void print(String printer, String line) {
        lines.add(line);
        System.out.println("[" + printer + "] " + line);
    }

    public static String image(int width, int height) {
        return "[IMAGE " + width + "x" + height + "]";
    }
}

/*
 * Log of one eKasa send: lines go to the system log and, when saving is on, to ekasa_log.txt on the
 * external storage while the send runs; remove() deletes that file once the send has ended, so a
 * file left behind tells of a send that did not end.
 */
package cz.calnora;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class Logger {
    private final boolean log;
    private final boolean save;
    private final File file = new File(Environment.getExternalStorageDirectory(), "ekasa_log.txt");

    public Logger(boolean log, boolean save) {
        this.log = log;
        this.save = save;
    }

    public void log(String text) {
        if (log) {
            Log.i("Ekasa", text);
        }
        if (save) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(Utils.getDatetimeAsFixedString(System.currentTimeMillis()) + " " + text + "\n");
            } catch (Exception e) {
                Log.w("Ekasa", e);
            }
        }
    }

    public void remove() {
        if (save) {
            file.delete();
        }
    }
}

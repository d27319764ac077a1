/*
 * A long operation in the background with a progress dialog: the title names the operation, the
 * progress texts replace the message, and a result that is not null is shown when it ends.
 */
package cz.calnora.eet.babisjevul;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cz.calnora.Utils;

public abstract class TaskLongOperation extends AsyncTask<String, String, String> {
    private final Context context;
    private final int title;
    private ProgressDialog dialog;

    public TaskLongOperation(Context context, int title) {
        this.context = context;
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context, context.getString(title), "");
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        dialog.dismiss();
        if (result != null) {
            Utils.showDialogOK(context, context.getString(title), result);
        }
    }
}

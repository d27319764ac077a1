/*
 * The host's part of the start command (README): Robolectric, Android's stand-in here, starts the
 * launcher activity that the manifest names, as a device does. On a first run the answer given as
 * -Dcountry is chosen in the country dialog; -Dmodel sets the device model (Build.MODEL). -Dmenu chooses an entry of the options menu by its
 * title and -Dheader a settings screen by its title. The screen is left as target/screen.png and
 * its visible texts are printed.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Runs as a JUnit test under Robolectric with native graphics, so drawing into the Bitmap produces
 * real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before the first activity starts, so the app sees the chosen model from its first
        // screen on.
        if (System.getProperty("model") != null) {
            ShadowBuild.setModel(System.getProperty("model"));
        }
        Context ctx = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity from the manifest; launch then builds it
        // by class name.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity activity = launch(intent);

        String country = System.getProperty("country");
        // Only a dialog still showing after launch is treated as the country dialog. Without
        // -Dcountry it stays open and ends up in the screenshot.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (country != null && dialog != null && dialog.isShowing()) {
            ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; i < list.getCount(); i++) {
                // Items are matched by their exact displayed text. Each matching item is clicked,
                // and none is clicked if the answer isn't listed.
                if (country.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(null, i, i);
                }
            }
            // Runs the work the click posted, then follows the activity it started, if any, and
            // goes on with that activity.
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = launch(next);
            }
        }
        // Lets the current activity finish its posted work before the menu step.
        ShadowLooper.idleMainLooper();

        String menu = System.getProperty("menu");
        if (menu != null) {
            // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; it is
            // never shown.
            Menu options = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.onCreateOptionsMenu(options);
            for (int i = 0; i < options.size(); i++) {
                // Titles are compared as text; a title missing from the menu selects nothing, and
                // the current activity stays.
                if (menu.equals(String.valueOf(options.getItem(i).getTitle()))) {
                    activity.onOptionsItemSelected(options.getItem(i));
                }
            }
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = launch(next);
            }
        }
        String header = System.getProperty("header");
        // Headers are only examined when the current activity is a PreferenceActivity, such as a
        // settings screen opened through -Dmenu.
        if (header != null && activity instanceof PreferenceActivity) {
            PreferenceActivity settings = (PreferenceActivity) activity;
            for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
                PreferenceActivity.Header item = (PreferenceActivity.Header) settings.getListAdapter().getItem(i);
                // getTitle resolves a title given as a string resource, so the comparison is made
                // with the displayed text.
                if (header.equals(String.valueOf(item.getTitle(settings.getResources())))) {
                    settings.onHeaderClick(item, i);
                }
            }
            ShadowLooper.idleMainLooper();
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the whole activity window fits.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        printTexts(decor);
        // A dialog still showing is drawn on top, centred: a 480×800 decor and a 400×300 dialog
        // give an offset of (40, 250).
        dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            printTexts(dialogView);
        }
        // -Dscreenshot overrides the output path; the image is written as lossless PNG.
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static Activity launch(Intent intent) throws Exception {
        // The class is loaded by its name from the intent. setup takes the activity through
        // create, start and resume and makes it visible.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Walks the views depth-first in child order. A view that isn't VISIBLE hides itself and all
     * its children, and buttons print too because they are TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Shows a title and a QR bitmap on a secondary display through an Android Presentation, with a
 * timeout progress bar when confirmation is required. The singleton tracks whether a first show
 * has been attempted (isInitialized) and whether a presentation exists (isDisplay). The first show
 * uses the second display if there is one. Later shows redraw the existing presentation with their
 * values, and hide dismisses it and resets both flags so the next show creates a new one.
 */
package sk.meldelor.qrpay_lib;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PresentationDisplay {

    private static PresentationDisplay instance;
    private MyPresentation presentation;

    /**
     * Set after the first show even if no presentation was created, unless creating it failed.
     * Because hide resets it only when isDisplay is true, on a single-display device later show
     * calls never scan displays again.
     */
    private boolean isInitialized = false;
    private boolean isDisplay = false;

    private PresentationDisplay () {

    }

    public static PresentationDisplay getInstance () {
        if (instance == null) {
            instance = new PresentationDisplay();
        }
        return instance;
    }

    /**
     * A later show hands the new title, qr and isConfirmationRequired to the existing presentation
     * before it redraws.
     */
    public void show (Context ctx, String title, Bitmap qr, boolean isConfirmationRequired) {
        if (!isInitialized) {
            DisplayManager displayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();

            // Uses the second entry of getDisplays(). With one display nothing is shown and the
            // other methods do nothing.
            if (displays.length > 1) {
                // A failure to create or show is printed, and isInitialized stays false, so the next
                // show tries again.
                try {
                    presentation = new MyPresentation(ctx, displays[1], title, qr, isConfirmationRequired);
                    presentation.show();
                    isDisplay = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            isInitialized = true;
        } else {
            if (isDisplay) {
                presentation.title = title;
                presentation.bitmapQr = qr;
                presentation.isConfirmationRequired = isConfirmationRequired;
                presentation.showScreen();
            }
        }
    }

    /**
     * Does nothing when no presentation is showing.
     */
    public void setProgress (int max, int progress) {
        if (isDisplay) {
            presentation.setProgress(max, progress);
        }
    }

    /**
     * Resets the flags only when a presentation exists, so the next show creates a new one with
     * fresh values.
     */
    public void hide () {
        if (isDisplay) {

            if (presentation != null) {
                presentation.dismiss();
            }
            presentation = null;
            isDisplay = false;
            isInitialized = false;
        }
    }

    /**
     * Static nested class, so it holds no reference to the singleton.
     */
    private static class MyPresentation extends Presentation {

        String title;
        Bitmap bitmapQr;
        boolean isConfirmationRequired;
        ImageView imageviewQr;
        ProgressBar progressbarTimeout;
        LinearLayout layoutTimeout;
        TextView textviewAmount;

        public MyPresentation(Context outerContext, Display display, String title, Bitmap bitmapQr, boolean isConfirmationRequired) {
            super(outerContext, display);

            this.title = title;
            this.bitmapQr = bitmapQr;
            this.isConfirmationRequired = isConfirmationRequired;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The view with id tvTitle is kept in textviewAmount and receives the title.
            setContentView(R.layout.activity_presentation);

            imageviewQr = findViewById(R.id.imageviewQr);
            textviewAmount = findViewById(R.id.tvTitle);
            layoutTimeout = findViewById(R.id.layout_timeout);
            progressbarTimeout = findViewById(R.id.progressbar_timeout);

            showScreen();
        }

        /**
         * The timeout layout is shown only when confirmation is required.
         */
        public void showScreen () {
            textviewAmount.setText(title);
            imageviewQr.setImageBitmap(bitmapQr);

            layoutTimeout.setVisibility(isConfirmationRequired ? View.VISIBLE : View.GONE);
        }

        /**
         * Ignored unless confirmation is required. Max is set before progress: with an old max of
         * 100, setting max 300 and then progress 250 keeps 250, while the reverse order would
         * first clamp 250 to 100.
         */
        public void setProgress (int max, int progress) {
            if (isConfirmationRequired) {
                progressbarTimeout.setMax(max);
                progressbarTimeout.setProgress(progress);
            }
        }
    }
}

/*
 * Lets the user pick a receipt logo and stores it as text. createBitmapInTask reads the chosen URI
 * on a background thread, scales the image down to the printer width if it is wider, and encodes
 * it as PNG and then Base64. On the main thread, onPostExecute stores the result and shows its
 * size. The constructor shows the size of the logo already saved.
 */
package cz.calnora.preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Logo na uctenku: vybrany obrazek zmenseny na sirku tiskarny, ulozeny jako PNG v Base64.
 */
public class ImagePreference extends Preference {
    /** sirka tiskove hlavy 58 mm tiskarny v bodech */
    private static final int MAX_WIDTH = 384;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        showSize(getPersistedString(""));
    }

    public void createBitmapInTask(Uri uri) {
        new AsyncTask<Uri, Void, String>() {
            @Override
            protected String doInBackground(Uri... uris) {
                try (InputStream is = getContext().getContentResolver().openInputStream(uris[0])) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap.getWidth() > MAX_WIDTH) {
                        // The height keeps the aspect ratio and is cut to a whole number: a 1000 ×
                        // 500 image becomes 384 × (500 × 384 / 1000) = 384 × 192. Narrower images
                        // keep their size.
                        bitmap = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth(), true);
                    }
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String logo) {
                if (logo != null) {
                    persistString(logo);
                    showSize(logo);
                }
            }
        }.execute(uri);
    }

    private void showSize(String logo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the width and height are read; no pixels are decoded, so this stays cheap even for
        // a large logo.
        options.inJustDecodeBounds = true;
        byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // When the bytes aren't a decodable image, outWidth isn't positive and the summary is left
        // unchanged.
        if (options.outWidth > 0) {
            setSummary(options.outWidth + " × " + options.outHeight + " px");
        }
    }
}

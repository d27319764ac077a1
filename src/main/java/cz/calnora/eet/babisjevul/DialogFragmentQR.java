/*
 * Shows a text as a QR code.
 */
package cz.calnora.eet.babisjevul;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class DialogFragmentQR extends DialogFragment {

    /**
     * The text goes into the arguments bundle and is read back under "text" when the dialog is
     * built.
     */
    public static DialogFragmentQR newInstance(String text) {
        DialogFragmentQR f = new DialogFragmentQR();
        Bundle args = new Bundle();
        args.putString("text", text);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        try {
            // The matrix is asked for at 600×600, and each matrix cell is copied to one bitmap
            // pixel. RGB_565 is enough because only black and white are written.
            BitMatrix matrix = new QRCodeWriter().encode(getArguments().getString("text"), BarcodeFormat.QR_CODE, 600, 600);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new AlertDialog.Builder(requireContext()).setView(imageView).setPositiveButton(R.string.OK, null).create();
    }
}

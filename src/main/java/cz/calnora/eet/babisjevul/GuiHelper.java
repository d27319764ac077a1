/*
 * Layout values that depend on the screen.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

public class GuiHelper {

    /**
     * Pocet sloupcu tlacitek zbozi: jeden na kazdych 120 dp sirky, nejmene 3.
     */
    public static int getDefaulNumColumns(Context ctx) {
        return Math.max(3, ctx.getResources().getConfiguration().screenWidthDp / 120);
    }
}

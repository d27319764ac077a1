/*
 * The calculator's user buttons (a name and a VAT rate each) and their stored form, a JSON array.
 */
package cz.calnora.eet.babisjevul;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the calculator's user buttons into a JSON array of objects with "id", "name" and "vat",
 * and back again, using the same three keys in both directions.
 */
public class ActivityCalculator {

    public static class UserButton {
        public int id;
        public String name;
        public double vat;

        public UserButton(int id, String name, double vat) {
            this.id = id;
            this.name = name;
            this.vat = vat;
        }
    }

    /**
     * A vat that JSON cannot hold (NaN or infinite) makes put throw; the loop stops there and only
     * the buttons before it are stored.
     */
    public static String getUserButtonsAsString(List<UserButton> buttons) {
        JSONArray array = new JSONArray();
        try {
            for (UserButton button : buttons) {
                array.put(new JSONObject().put("id", button.id).put("name", button.name).put("vat", button.vat));
            }
        } catch (Exception e) {
        }
        return array.toString();
    }

    /**
     * Text that is not a JSON array gives an empty list. An element missing a key or with a wrong
     * type stops the parse, and the buttons read before it are kept.
     */
    public static List<UserButton> getUserButtons(String s) {
        List<UserButton> buttons = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(s);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                buttons.add(new UserButton(o.getInt("id"), o.getString("name"), o.getDouble("vat")));
            }
        } catch (Exception e) {
        }
        return buttons;
    }
}

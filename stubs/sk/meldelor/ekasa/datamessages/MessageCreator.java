/*
 * Stand-in for the eKasa library's message builder (outside code, not available here): which
 * characters a text in an eKasa document may hold.
 */
package sk.meldelor.ekasa.datamessages;

public class MessageCreator {

    /**
     * 0 when every character may stand in a document; otherwise the 1-based position of the first
     * one that may not (a control character such as a line break or a tab).
     */
    public static int checkChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isISOControl(c)) {
                return i + 1;
            }
        }
        return 0;
    }
}

/*
 * Stand-in for the eKasa library (outside code, not available here): an error meant for the user.
 */
package sk.meldelor.ekasa;

public class EkasaException extends Exception {
    public EkasaException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the eKasa library (outside code, not available here): where and how long the
 * library sends.
 */
package sk.meldelor.ekasa;

public class EkasaConfiguration {
    public static int timeout = 3;
    public static String url;
}

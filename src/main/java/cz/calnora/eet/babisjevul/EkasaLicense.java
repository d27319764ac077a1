/*
 * What a licence allows: its level (a bit field) and the version data of the app that the licence
 * server sends with it.
 */
package cz.calnora.eet.babisjevul;

public class EkasaLicense {

    public static class INFO {
        public int level;
        public String appVersion;
        public String appDate;
        public String appUrl;
        public String allowedUpdate;
        public String suspended;
        public long timestamp;
    }
}

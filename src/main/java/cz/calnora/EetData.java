/*
 * The content of one EET data message (Trzba): header flags, the sale's data and the signing key.
 */
package cz.calnora;

import java.security.KeyStore;
import java.util.Date;

public class EetData {
    public String uuid;
    public boolean prvniZaslani = true;
    public boolean overeni;

    public String dic;
    public String idProvoz;
    public String idPokl;
    public String poradCis;
    public Date datTrzby;
    public double celkTrzba;
    public double zaklNepodlDph;
    public double zaklDan1;
    public double dan1;
    public double zaklDan2;
    public double dan2;
    public double zaklDan3;
    public double dan3;
    public int rezim;

    public KeyStore keyStore;
    public String password;
}

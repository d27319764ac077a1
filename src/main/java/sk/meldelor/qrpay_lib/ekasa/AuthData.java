/*
 * The cash register's authentication data: its PKCS#12 keystore (Base64), opened with the
 * password. The certificate's CN is the cash register code.
 */
package sk.meldelor.qrpay_lib.ekasa;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthData {
    private final byte[] keystore;
    private final String cashRegisterCode;

    /**
     * Throws when the Base64, the password or the keystore is wrong. The decoded bytes are kept so
     * getKeystore can hand them to the TLS code.
     */
    public AuthData(String base64, String password) throws Exception {
        keystore = Base64.decode(base64, Base64.DEFAULT);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(keystore), password.toCharArray());
        // Only the certificate of the first alias is used; a keystore with no entries throws
        // NoSuchElementException.
        X509Certificate certificate = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        // Takes the first CN in the subject name: "CN=ABC,O=X" yields ABC. With no CN, the code is
        // empty.
        Matcher m = Pattern.compile("CN=([^,]+)").matcher(certificate.getSubjectX500Principal().getName());
        cashRegisterCode = m.find() ? m.group(1) : "";
    }

    public byte[] getKeystore() {
        return keystore;
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }
}

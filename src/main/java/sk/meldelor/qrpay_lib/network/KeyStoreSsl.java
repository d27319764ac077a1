/*
 * TLS with the cash register's client certificate (PKCS#12 keystore bytes and password).
 */
package sk.meldelor.qrpay_lib.network;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Builds the client side of TLS for both ApiClient and MqttKeyStoreSubscriberAsync.
 */
class KeyStoreSsl {

    /**
     * The same password opens the keystore and its private key. Passing null trust managers makes
     * SSLContext check the server against the platform's default trust store.
     */
    static SSLSocketFactory createSocketFactory(byte[] keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(keystore), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }
}

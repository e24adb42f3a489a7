/*
 * Builds a TLS socket factory that accepts servers chaining to the given certificates, optionally
 * presenting a client certificate. The certificates go into an empty in-memory trust store whose
 * trust managers are used in place of the system's. Any failure while reading certificates or keys
 * yields null instead of a partly set up factory.
 */
package com.selvolio.chainup.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsUtils {

    /**
     * An SSL factory that trusts the given X.509 certificates and, with a BKS key store and its
     * password, presents that client key. Null when the material cannot be read.
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Entries are aliased "0", "1" and so on in array order. Each stream is closed after
            // it is read, so callers must not reuse them.
            int index = 0;
            for (InputStream certificate : certificates) {
                trustStore.setCertificateEntry(Integer.toString(index++), factory.generateCertificate(certificate));
                certificate.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            KeyManagerFactory kmf = null;
            if (bksFile != null && password != null) {
                KeyStore clientStore = KeyStore.getInstance("BKS");
                clientStore.load(bksFile, password.toCharArray());
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientStore, password.toCharArray());
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // Without a key store, null key managers mean no client certificate is offered; the
            // null SecureRandom selects the default source.
            context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }
}

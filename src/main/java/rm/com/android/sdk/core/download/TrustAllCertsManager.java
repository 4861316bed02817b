/*
 * X509TrustManager that refuses an empty server chain and checks the leaf certificate's validity
 * dates, reporting expired or not-yet-valid certificates through ErrorReport without rejecting
 * them. It then passes the whole chain to the platform's default trust manager, whose
 * CertificateException decides whether the chain is accepted. Client certificates are not checked,
 * and no accepted issuers are advertised.
 */
package rm.com.android.sdk.core.download;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.common.ErrorReport;

final class TrustAllCertsManager implements X509TrustManager {

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        if (certs == null || certs.length == 0) {
            throw new CertificateException("Empty server certificate chain");
        }
        if (certs != null) {
            try {
                // Date failures are reported and swallowed here; the platform check below then
                // runs on the same chain.
                certs[0].checkValidity();
            } catch (CertificateExpiredException e) {
                e.printStackTrace();

                new ErrorReport.Builder(e)
                        .adUnit(Rm.AdUnit.BANNER)
                        .tag("trustAllHosts")
                        .certificate(certs[0])
                        .build()
                        .send();
            } catch (CertificateNotYetValidException e1) {
                e1.printStackTrace();

                new ErrorReport.Builder(e1)
                        .adUnit(Rm.AdUnit.BANNER)
                        .tag("trustAllHosts")
                        .certificate(certs[0])
                        .build()
                        .send();
            }

            // Verify the chain against the platform's trusted certificate authorities
            platformTrustManager().checkServerTrusted(certs, authType);
        }
    }

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            // A new factory is built on every call. init with a null KeyStore loads the system's
            // default CA store, and the first X509TrustManager found is used.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Lookup failures surface as CertificateException, so checkServerTrusted throws and
            // the handshake fails.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}

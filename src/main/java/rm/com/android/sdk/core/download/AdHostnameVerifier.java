package rm.com.android.sdk.core.download;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks the host name as the platform's default verifier does.
 */
final class AdHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Fetches the default verifier on each call, so a later change of the default takes effect
        // here.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}

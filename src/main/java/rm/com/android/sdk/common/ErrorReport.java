/*
 * A builder collects an error's throwable together with an optional tag, url, ad unit and
 * certificate, and send writes them as one error log line under the tag "ErrorReport". The report
 * keeps a reference to its builder, so setters called after build still change what send logs.
 */
package rm.com.android.sdk.common;

import android.util.Log;

import java.security.cert.X509Certificate;

import rm.com.android.sdk.Rm;

/**
 * A report of an error in the sdk. The reporting server is not part of this project,
 * so {@link #send()} writes the report to the Android log.
 */
public class ErrorReport {

    private final Builder builder;

    private ErrorReport(Builder builder) {
        this.builder = builder;
    }

    public void send() {
        // Logs only the certificate's subject name, for example "CN=expired.localhost", or null
        // when no certificate was set.
        String certificate = builder.certificate == null ? null : builder.certificate.getSubjectX500Principal().getName();
        // Unset fields print as "null"; passing the throwable as the log's exception adds its
        // stack trace.
        Log.e("ErrorReport", "tag=" + builder.tag + " url=" + builder.url + " adUnit=" + builder.adUnit
                + " certificate=" + certificate, builder.throwable);
    }

    public static class Builder {
        private final Throwable throwable;
        private String tag;
        private String url;
        private Rm.AdUnit adUnit;
        private X509Certificate certificate;

        public Builder(Throwable throwable) {
            this.throwable = throwable;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder adUnit(Rm.AdUnit adUnit) {
            this.adUnit = adUnit;
            return this;
        }

        public Builder certificate(X509Certificate certificate) {
            this.certificate = certificate;
            return this;
        }

        public ErrorReport build() {
            return new ErrorReport(this);
        }
    }
}

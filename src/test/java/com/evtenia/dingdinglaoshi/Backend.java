package com.evtenia.dingdinglaoshi;

import com.evtenia.dingdinglaoshi.server.BackendServer;

/**
 * Test helper: one backend replacement for the run, with the app's host settings (system
 * properties read by ApiUrls and OssClientFactory) pointed at it before the app first reads them,
 * and its certificate trusted by the JVM's default TLS context, as a device trusts a certificate
 * installed on it.
 */
public final class Backend {

    private static BackendServer server;

    private Backend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                server = BackendServer.start();
                java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry("backend", server.certificate());
                javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                trust.init(trusted);
                javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
                tls.init(null, trust.getTrustManagers(), null);
                javax.net.ssl.SSLContext.setDefault(tls);
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            } catch (java.io.IOException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            String base = server.baseUrl();
            System.setProperty("api.host", base);
            System.setProperty("convert.host", base.substring(0, base.length() - 1));
            System.setProperty("ocr.url", base + "ocr/recognize_document");
            System.setProperty("districts.url", base + "v1/districts");
            System.setProperty("oss.endpoint", base.substring(0, base.length() - 1));
        }
        return server;
    }
}

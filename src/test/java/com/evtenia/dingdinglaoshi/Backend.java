package com.evtenia.dingdinglaoshi;

import com.evtenia.dingdinglaoshi.server.BackendServer;

/**
 * Test helper: one backend replacement for the run, with the app's host settings (system
 * properties read by ApiUrls and OssClientFactory) pointed at it before the app first reads them.
 */
public final class Backend {

    private static BackendServer server;

    private Backend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                server = BackendServer.start();
            } catch (java.io.IOException e) {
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

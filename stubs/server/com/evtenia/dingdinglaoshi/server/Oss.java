// Replacement of the app's backend: the object-store side that the Aliyun OSS Android SDK talks to
// when its endpoint points here. It answers PutObject, the resumable (multipart) upload requests
// and object reads for the keys handed out by file/upload (400008), path style or host style.
package com.evtenia.dingdinglaoshi.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class Oss {
    private final BackendServer s;
    private final Map<String, TreeMap<Integer, byte[]>> multiparts = new HashMap<>();
    private final Map<String, String> multipartKeys = new HashMap<>();

    Oss(BackendServer s) {
        this.s = s;
    }

    void serve(HttpExchange ex, String rawPath) throws Exception {
        String key = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
        if (key.startsWith(BackendServer.BUCKET + "/")) {
            key = key.substring(BackendServer.BUCKET.length() + 1);
        }
        Map<String, String> q = new HashMap<>();
        BackendServer.Req.parseForm(ex.getRequestURI().getRawQuery(), q);
        String method = ex.getRequestMethod();
        byte[] body = BackendServer.readAll(ex.getRequestBody());
        Map<String, String> h = new HashMap<>();
        h.put("x-oss-request-id", s.token().substring(0, 24).toUpperCase());
        h.put("Server", "AliyunOSS");
        synchronized (s) {
            // Range headers are ignored here, so a read always returns the whole object, whereas
            // OSS serves only the requested byte range.
            if (("GET".equals(method) || "HEAD".equals(method)) && !q.containsKey("uploadId")) {
                byte[] data = s.db.objects.get(key);
                if (data == null) {
                    error(ex, h, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    h.put("ETag", etag(data));
                    h.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data)));
                    s.send(ex, 200, BackendServer.contentType(key), data, h);
                }
                return;
            }
            // No request signature is checked, unlike OSS, which authenticates each signed
            // request; instead, only keys that file/upload issued are accepted for writes.
            if (!issued(key)) {
                error(ex, h, 403, "AccessDenied", "The object key was not issued by file/upload.");
                return;
            }
            String uploadId = q.get("uploadId");
            if ("PUT".equals(method) && uploadId == null) {
                store(ex, h, key, body, null);
            } else if ("POST".equals(method) && q.containsKey("uploads")) {
                uploadId = s.token().toUpperCase();
                multiparts.put(uploadId, new TreeMap<>());
                multipartKeys.put(uploadId, key);
                xml(ex, h, 200, "<InitiateMultipartUploadResult><Bucket>" + BackendServer.BUCKET + "</Bucket><Key>" + esc(key)
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (!key.equals(multipartKeys.get(uploadId))) {
                error(ex, h, 404, "NoSuchUpload", "The specified upload does not exist.");
            } else if ("PUT".equals(method)) {
                multiparts.get(uploadId).put(Integer.parseInt(q.get("partNumber")), body);
                h.put("ETag", etag(body));
                h.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
                s.send(ex, 200, "application/xml", new byte[0], h);
            } else if ("GET".equals(method)) {
                // MaxParts is fixed at 1000 and IsTruncated at false, so every part comes back in
                // one page, unlike OSS, which pages the list by max-parts and part-number-marker.
                StringBuilder sb = new StringBuilder("<ListPartsResult><Bucket>" + BackendServer.BUCKET + "</Bucket><Key>" + esc(key)
                        + "</Key><UploadId>" + uploadId + "</UploadId><MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
                for (Map.Entry<Integer, byte[]> p : multiparts.get(uploadId).entrySet()) {
                    sb.append("<Part><PartNumber>").append(p.getKey()).append("</PartNumber><LastModified>")
                            .append(java.time.Instant.now()).append("</LastModified><ETag>").append(etag(p.getValue()))
                            .append("</ETag><Size>").append(p.getValue().length).append("</Size></Part>");
                }
                xml(ex, h, 200, sb.append("</ListPartsResult>").toString());
            } else if ("DELETE".equals(method)) {
                multiparts.remove(uploadId);
                multipartKeys.remove(uploadId);
                s.send(ex, 204, "application/xml", new byte[0], h);
            } else {
                // Completion ignores the part list in the request body and joins every uploaded
                // part in part-number order, while OSS assembles only the parts that list names.
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] part : multiparts.remove(uploadId).values()) {
                    all.write(part);
                }
                multipartKeys.remove(uploadId);
                store(ex, h, key, all.toByteArray(), "<CompleteMultipartUploadResult><Location>" + s.baseUrl() + "files/" + esc(key)
                        + "</Location><Bucket>" + BackendServer.BUCKET + "</Bucket><Key>" + esc(key) + "</Key><ETag>%s</ETag></CompleteMultipartUploadResult>");
            }
        }
    }

    private boolean issued(String key) {
        for (com.google.gson.JsonObject up : s.db.uploads.values()) {
            if (key.equals(BackendServer.str(up, "object"))) {
                return true;
            }
        }
        return false;
    }

    private void store(HttpExchange ex, Map<String, String> h, String key, byte[] data, String xmlTemplate) throws Exception {
        s.db.objects.put(key, data);
        h.put("ETag", etag(data));
        h.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data)));
        if (xmlTemplate == null) {
            s.send(ex, 200, "application/xml", new byte[0], h);
        } else {
            xml(ex, h, 200, String.format(xmlTemplate, etag(data)));
        }
    }

    private void xml(HttpExchange ex, Map<String, String> h, int status, String body) throws Exception {
        s.send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8), h);
    }

    private void error(HttpExchange ex, Map<String, String> h, int status, String code, String msg) throws Exception {
        xml(ex, h, status, "<Error><Code>" + code + "</Code><Message>" + msg + "</Message><RequestId>" + h.get("x-oss-request-id")
                + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String etag(byte[] data) {
        return "\"" + BackendServer.hex(BackendServer.md5(data)).toUpperCase() + "\"";
    }

    /** CRC-64/ECMA-182 as OSS reports it (reflected, init and final xor all ones). */
    static long crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }
}

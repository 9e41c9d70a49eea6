/*
 * Checks whether a media source was encrypted with a given key, and fetches such a key from a
 * remote key service. init routes a URL or local path to an FLV or HLS check and returns an int
 * code. The FLV paths read the first bytes and parse the script-data header for a version string
 * and a private-data string. The HLS path downloads the playlist to a file and has the engine
 * parse it. Both compare the SHA-1 hex of the key with that private data. parseParams must run
 * before fetchKey or requestKey, because the key request sends the stored query string and
 * decrypts with the nonce and timestamp parsed from it; results land in the key, serverCode and
 * keyTimeout fields.
 */
package com.netease.neliveplayer.proxy.b;

import android.net.Uri;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.neliveplayer.NEMediaPlayerEngine;
import com.netease.neliveplayer.misc.HLSInfo;
import com.netease.neliveplayer.proxy.crypto.EncryptUtil;
import com.netease.neliveplayer.util.file.FileNameUtil;
import com.netease.neliveplayer.util.log.LogUtil;
import com.netease.neliveplayer.util.storage.StorageType;
import com.netease.neliveplayer.util.storage.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the parsed transfer parameters and the last fetched key across calls, so the
 * parse and fetch steps must share the same object.
 */
public class MediaDecryptor {
    /**
     * timestamp through expire are filled only by parseParams; requestKey reads nonce and
     * timestamp to decrypt the transfer key.
     */
    private String timestamp;
    private String nonce;
    private String algorithm;
    private String checksum;
    private String tag;
    private String expire;
    /**
     * Decrypted key from the last requestKey; it is set to null on every failure path of that
     * method.
     */
    private byte[] key;
    /**
     * Base64 text taken from the server's nested "ret" object before decryption.
     */
    private String transferKey;
    private NEMediaPlayerEngine engine = null;
    /**
     * Last response code read from the key service; it keeps its earlier value when a request
     * fails before the JSON is parsed.
     */
    public int serverCode;
    /**
     * Set to true whenever requestKey hits an IOException; nothing in this class resets it to
     * false.
     */
    public boolean keyTimeout = false;
    /**
     * Without an engine, init returns 4 at once, but parseParams and fetchKey still work because
     * they never touch the engine.
     */
    public MediaDecryptor() {

    }

    public MediaDecryptor(NEMediaPlayerEngine engine) {
        this.engine = engine;
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so the output length is twice the input
     * length; e.g. byte -1 becomes 255 and then "ff", and byte 5 becomes "5" padded to "05".
     */
    private static String toHexString(byte[] bytes) {
        String hexString = "";
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i];
            // Java bytes are signed, so adding 256 maps -128..-1 onto 128..255 before formatting.
            if (value < 0) {
                value += 256;
            }
            String hex = Integer.toString(value, 16);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            hexString = hexString + hex;
        }
        return hexString;
    }

    /**
     * A null input gives null; otherwise the 20-byte SHA-1 digest is rendered as a 40-character
     * hex string that is compared directly with the private data read from the media.
     */
    private static String sha1Hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            try {
                byte[] encryptedBytes;
                MessageDigest sha1Alg = MessageDigest.getInstance("SHA-1");
                sha1Alg.update(bytes);
                encryptedBytes = sha1Alg.digest();
                return toHexString(encryptedBytes);
            } catch (Exception e) {
                // Any digest failure is rethrown unchecked, so callers get no error code for it.
                throw new RuntimeException(e);
            }
        }
    }

    public int init(String mrl, byte[] key) {
        int ret = 4;
        LogUtil.info("NEMediaDecryption", "initEncryption mrl: " + mrl);
        if (engine == null) {
            LogUtil.error("NEMediaDecryption", "initEncryption engine is null!");
            return ret;
        }
        // URLs containing the live-stream host marker are rejected with 4 before any network or
        // file access.
        if (mrl != null && mrl.contains(".stream.example")) {
            LogUtil.error("NEMediaDecryption", "直播视频不支持解密接口，请勿调用!");
            return ret;
        }
        // Rejecting a null key here means the SHA-1 comparisons in checkHls and checkFlv always
        // get a non-null hex string.
        if (key == null) {
            LogUtil.error("NEMediaDecryption", "key is null!");
            return ret;
        }

        if (mrl != null && !mrl.isEmpty()) {
            Uri uri = Uri.parse(mrl);

            // Uri.parse gives no scheme for a plain path such as "/sdcard/a.flv", which is how
            // local files are told apart from network URLs.
            if (uri.getScheme() != null) {
                if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                    //网络
                    if (mrl != null && mrl.contains(".flv")) {
                        ret = initHttpFlvFile(mrl, key);
                    } else if (mrl != null && mrl.contains(".m3u8")) {
                        ret = initHttpHlsFile(mrl, key);
                    }
                } else {
                    ret = 2;
                    LogUtil.error("NEMediaDecryption", "the protocal " + uri.getScheme() + " unsupport");
                }
            } else {
                //本地
                File file = new File(mrl);
                if (mrl != null && mrl.contains(".flv") && file.exists()) {
                    ret = initLocalFlvFile(mrl, key);
                }
            }

        } else {
            LogUtil.error("NEMediaDecryption", "the input url is null!");
        }

        return ret;
    }

    /**
     * Downloads the whole playlist into the storage directory under a name derived from the URL
     * plus ".idx", overwriting any earlier copy, then asks the engine to parse that file and hands
     * the result to checkHls. A non-200 response is logged and falls through to 4; an IOException
     * also returns 4.
     */
    private int initHttpHlsFile(String mrl, byte[] hlsKey) {
        LogUtil.info("NEMediaDecryption", "initHTTPHLSFile mrl: " + mrl);
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {

            conn = (HttpURLConnection) new URL(mrl).openConnection();
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestMethod("GET");
            // Only the connect timeout is set here, so a stalled body read is bounded by the
            // platform default read timeout, not by this code.
            conn.setConnectTimeout(5 * 1000);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                if (is == null) {
                    return 4;
                } else {
                    // Storage must be initialised before asking it for the directory path used to
                    // name the playlist copy.
                    StorageUtil.init();
                    File file = new File(StorageUtil.getDirectoryPath(StorageType.TYPE_FILE) + FileNameUtil.fromUrl(mrl) + ".idx");

                    fos = new FileOutputStream(file);

                    byte[] buf = new byte[1024];

                    int len = 0;

                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }

                    // The stream is flushed and closed before the engine parses the file so that
                    // it sees the complete playlist; the later closeQuietly on the same stream has
                    // no further effect.
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }

                    conn.disconnect();

                    // Returning here still runs the finally block, which disconnects the
                    // connection again.
                    return checkHls(engine.hlsParseKey(file.getAbsolutePath()), hlsKey);

                }

            } else {
                LogUtil.error("NEMediaDecryption", "HttpURLConnection responseCode->" + responseCode);

            }

        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return 4;
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return 4;
    }

    /**
     * Null-tolerant close that logs and swallows IOException, so cleanup in finally blocks cannot
     * replace the method's own result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Returns 8 when the parsed info, its version or its private data is missing, and for any
     * nonzero version. Only version 0 is checked against the key: 1 when the SHA-1 hex matches the
     * private data, 3 when it does not.
     */
    private int checkHls(HLSInfo info, byte[] hlsKey) {
        if (info == null || info.getVersion() == null || info.getPrivateData() == null) {
            LogUtil.info("NEMediaDecryption", " check checkHLS error");
            return 8;
        }
        int version = 0;
        try {
            // A version string that is not an integer leaves version at 0 and so proceeds to the
            // key comparison.
            version = Integer.parseInt(info.getVersion());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }


        if (version > 0) {
            return 8;
        } else if (version == 0) {
            String sha1key = sha1Hex(hlsKey);
            LogUtil.info("NEMediaDecryption", " checkHLS getSHA1Key(hlsKey).equals(privateData)");
            if (sha1key.equals(info.getPrivateData())) {
                return 1;
            } else {
                return 3;

            }


        } else {
            return 8;
        }


    }

    /**
     * Reads the head of a local file and passes it to checkFlv; a missing file gives 4.
     */
    private int initLocalFlvFile(String mrl, byte[] hlsKey) {
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        int ret = 4;
        File file = new File(mrl);
        try {
            in = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[200];
            int result = 0;
            int sum = 0;
            // Reads until at least 200 bytes are collected or the stream ends. One read can return
            // up to 200 bytes, so the buffer can exceed 200, e.g. a 150-byte read followed by a
            // 200-byte read collects 350.
            while (sum < buf.length) {
                result = in.read(buf);
                LogUtil.info("NEMediaDecryption", "initLocalFLVFile in.read result: " + result + "," + "sum:" + sum);
                if (result <= 0)
                    break;
                bos.write(buf, 0, result);
                sum += result;
                if (sum > 200)
                    break;
            }

            ret = checkFlv(bos.toByteArray(), hlsKey);

        } catch (FileNotFoundException e) {
            ret = 4;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {

            // A return inside finally overrides ret: 4 when the streams were never created, 6 when
            // closing fails.
            if (null != bos) {
                try {
                    bos.close();
                    if (null != in) {
                        in.close();
                    } else {
                        return 4;
                    }
                } catch (IOException e) {
                    return 6;
                }
            } else {
                LogUtil.error("NEMediaDecryption", "the url cannot connected");
                return 4;
            }

        }
        return ret;
    }

    /**
     * Same header check as the local case, fetched over HTTP with 10-second connect and read
     * timeouts. A non-200 response leaves bos null, so the finally block returns 4.
     */
    private int initHttpFlvFile(String mrl, byte[] flvKey) {
        LogUtil.info("NEMediaDecryption", "initHTTPFLVFile mrl: " + mrl);
        HttpURLConnection conn = null;
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        int ret = 4;
        try {
            URL url = new URL(mrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                bos = new ByteArrayOutputStream();
                byte[] buf = new byte[200];
                int result = 0;
                int sum = 0;
                while (sum < buf.length) {
                    result = in.read(buf);
                    LogUtil.info("NEMediaDecryption", "initHTTPFLVFile in.read result: " + result + "," + "sum:" + sum);
                    if (result <= 0)
                        break;
                    bos.write(buf, 0, result);
                    sum += result;
                    if (sum > 200)
                        break;
                }

                ret = checkFlv(bos.toByteArray(), flvKey);
            }
        } catch (MalformedURLException e) {
            ret = 4;
        } catch (IOException e) {
            // The 6 set here survives only if the buffer already exists; an IOException during
            // connect or the response code leaves bos null, and the finally block's return turns
            // the result into 4.
            ret = 6;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

            if (null != bos) {
                try {
                    bos.close();
                    if (null != in) {
                        in.close();
                    } else {
                        LogUtil.error("NEMediaDecryption", "the url cannot connected");
                        return 4;
                    }
                } catch (IOException e) {
                    return 6;
                }
            } else {
                LogUtil.error("NEMediaDecryption", "the url cannot connected");
                return 4;
            }

        }
        return ret;
    }


    /**
     * Walks a fixed FLV layout: a 9-byte file header, a 4-byte previous-tag size, an 11-byte tag
     * header starting at byte 13, then an AMF string "onMetaData" at byte 24 followed by an array
     * marker and a 4-byte count at bytes 37 to 41. The header needs more than 150 bytes, and any
     * layout mismatch returns 7.
     */
    private int checkFlv(byte[] headerBuffer, byte[] flvKey) {
        if (headerBuffer.length <= 150) {
            return 7;
        }
        int ret = 6;

        try {

            String privateData = null;

            String ntsVersion = null;

            // A header without the "FLV" signature returns 4, not 7, and logs that only on-demand
            // FLV files are accepted.
            if (headerBuffer[0] == 'F' && headerBuffer[1] == 'L' && headerBuffer[2] == 'V') {
                byte flag = headerBuffer[4];

                // When bit value 2 of the flags byte is clear, the method returns 0 without
                // looking at the key.
                if ((flag & 2) != 2) {
                    return 0;
                }

                if ((headerBuffer[13] & 0x1f) != 18) // SCRIPTDATA
                {
                    return 7;
                }

                // Bytes 14 to 16 are the 24-bit big-endian tag data size; e.g. 0x00 0x01 0x2C
                // gives 300, which passes the 100-byte minimum.
                int objDataLen = (headerBuffer[14] & 0xff) << 16 | (headerBuffer[15] & 0xff) << 8 | (headerBuffer[16] & 0xff);
                if (objDataLen < 100) {
                    return 7;
                }

                if (headerBuffer[24] == 0x02)   // string
                {
                    LogUtil.info("NEMediaDecryption", "check keyType == 2");

                    // Big-endian 16-bit length of the first AMF string; it must be 10, the length
                    // of "onMetaData".
                    int keyLen = (headerBuffer[25] & 0xff) << 8 | headerBuffer[26] & 0xff;
                    if (keyLen == 10
                            && headerBuffer[27] == 'o'
                            && headerBuffer[28] == 'n'
                            && headerBuffer[29] == 'M'
                            && headerBuffer[30] == 'e'
                            && headerBuffer[31] == 't'
                            && headerBuffer[32] == 'a'
                            && headerBuffer[33] == 'D'
                            && headerBuffer[34] == 'a'
                            && headerBuffer[35] == 't'
                            && headerBuffer[36] == 'a'
                            && headerBuffer[37] == 0x08) // 写死的，包头
                    {
                        // Big-endian 32-bit entry count of the metadata array; at least two
                        // entries are required because the loop below reads exactly two.
                        int metaSize = (headerBuffer[38] & 0xff) << 24 |
                                (headerBuffer[39] & 0xff) << 16 |
                                (headerBuffer[40] & 0xff) << 8 |
                                headerBuffer[41] & 0xff;
                        if (metaSize >= 2) {
                            int offset = 0;

                            // Entries start at byte 42, and offset counts bytes consumed past it.
                            // Each entry is a 2-byte key length, the key, then for the two
                            // recognised keys a type byte 0x02, a 2-byte value length and the
                            // value; e.g. "ntsversion" occupies bytes 42 to 53, its type byte is
                            // at 54 and its value starts at 57.
                            for (int idx = 0; idx < 2; ++idx) {
                                LogUtil.info("NEMediaDecryption", "check idx " + idx);

                                //parse key
                                if (42 + offset + 2 > headerBuffer.length) {
                                    return 7;
                                }
                                int kLen = (headerBuffer[42 + offset] & 0xff) << 8 | headerBuffer[42 + offset + 1] & 0xff;
                                offset += 2;
                                if (42 + offset + kLen > headerBuffer.length) {
                                    return 7;
                                }

                                byte[] k = new byte[kLen];
                                System.arraycopy(headerBuffer, 42 + offset, k, 0, kLen);
                                offset += kLen;

                                String key = new String(k, "UTF-8");
                                if (key.equals("ntsversion")) {

                                    LogUtil.info("NEMediaDecryption", "check ntsversion start");

                                    if (42 + offset + 3 > headerBuffer.length) {
                                        return 7;
                                    }
                                    if (headerBuffer[42 + offset] != 0x02) {
                                        return 7;
                                    }

                                    int vLen = (headerBuffer[42 + offset + 1] & 0xff) << 8 | headerBuffer[42 + offset + 2] & 0xff;
                                    offset += 3;
                                    if (42 + offset + vLen > 100) {
                                        return 7;
                                    }

                                    byte[] v = new byte[vLen];
                                    System.arraycopy(headerBuffer, 42 + offset, v, 0, vLen);
                                    offset += vLen;

                                    ntsVersion = new String(v, "UTF-8");

                                    LogUtil.info("NEMediaDecryption", "check ntsversion end");

                                } else if (key.equals("ntsprivatedata")) {
                                    LogUtil.info("NEMediaDecryption", "check ntsprivatedata start");

                                    if (42 + offset + 3 > headerBuffer.length) {
                                        return 7;
                                    }
                                    if (headerBuffer[42 + offset] != 0x02) {
                                        LogUtil.info("NEMediaDecryption", "check meta[start + offset] != 2 ENCRYPTION_META_CHECK_ERROR");
                                        return 7;
                                    }

                                    int vLen = (headerBuffer[42 + offset + 1] & 0xff) << 8 | headerBuffer[42 + offset + 2] & 0xff;
                                    offset += 3;
                                    if (42 + offset + vLen > headerBuffer.length) {
                                        return 7;
                                    }

                                    byte[] data = new byte[vLen];
                                    System.arraycopy(headerBuffer, 42 + offset, data, 0, vLen);
                                    offset += vLen;

                                    try {
                                        privateData = new String(data, "UTF-8");

                                    } catch (UnsupportedEncodingException e) {
                                        LogUtil.info("NEMediaDecryption", "check " + e.toString());
                                    }

                                    LogUtil.info("NEMediaDecryption", "check ntsprivatedata end");
                                }
                            }

                            // A missing ntsversion entry or an unparsable value leaves version at
                            // 0, so the key comparison still runs. A missing ntsprivatedata entry
                            // leaves privateData null, which the comparison treats as a mismatch
                            // and returns 3.
                            int version = 0;
                            if (ntsVersion != null) {
                                try {
                                    version = Integer.parseInt(ntsVersion);
                                } catch (NumberFormatException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                                LogUtil.info("NEMediaDecryption", "check version = " + version);

                            }
                            // Any nonzero version returns 8; version 0 gives 1 when the SHA-1 hex
                            // of the key equals the private data, otherwise 3.
                            if (version > 0) {
                                ret = 8;//版本号不合法，不过解密
                            } else if (version == 0) {
                                String sha1key = sha1Hex(flvKey);
                                LogUtil.info("NEMediaDecryption", " check getSHA1Key(flvKey).equals(privateData)");

                                if (sha1key.equals(privateData)) {
                                    ret = 1;
                                } else {
                                    ret = 3;
                                }
                            } else {
                                ret = 8;//版本号不合法，不过解密
                            }

                        } else {
                            return 7;
                        }

                    } else {
                        return 7;
                    }

                } else {
                    return 7;
                }

            } else {
                ret = 4;
                LogUtil.error("NEMediaDecryption", "只有点播flv文件才能调用该接口");

            }

        } catch (IOException e) {
            // the body parse error code is returned
        }


        return ret;
    }

    /**
     * Returns the text after the first occurrence of parm up to the next '&', or to the end when
     * no '&' follows; returns null when parm is absent. With queryString "time=123&nonce=ab",
     * "nonce=" gives "ab". "time=" stops after reading the '&' at index 8 with xx at 9, steps back
     * to 8, and returns substring(5, 8), which is "123".
     */
    public String getParamValue(String parm) {
        String result = null;
        // queryString must already be set by parseParams; a null value here throws
        // NullPointerException.
        int index = queryString.indexOf(parm);
        String tmp;
        if (index != -1) {
            tmp = queryString.substring(index);

            char x = tmp.charAt(0);
            int xx = 0;
            if (tmp.indexOf('&') == -1)
                result = tmp.substring(parm.length());
            else {
                while (x != '&') {
                    x = tmp.charAt(xx);
                    xx++;
                }
                xx = xx - 1;
                result = tmp.substring(parm.length(), xx);
            }
        }
        return result;
    }

    /**
     * Raw transfer-parameter string; it is also sent verbatim as the transferToken in the key
     * request.
     */
    private String queryString;

    /**
     * Extracts the six fields in a fixed order and stops at the first one that is missing,
     * returning 0 only when all six are present and -1 otherwise. Fields after the missing one are
     * not assigned, so they keep values from an earlier call.
     */
    public int parseParams(String transparam) {
        int ret = -1;
        queryString = transparam;
        timestamp = getParamValue("time=");
        if (timestamp != null) {
            nonce = getParamValue("nonce=");

            if (nonce != null) {
                algorithm = getParamValue("algo=");

                if (algorithm != null) {
                    checksum = getParamValue("checksum=");

                    if (checksum != null) {
                        tag = getParamValue("tag=");

                        if (tag != null) {
                            expire = getParamValue("expire=");

                            if (expire != null) {
                                ret = 0;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Errors are swallowed, so callers see only the key field. That field is null after
     * every failure.
     */
    public byte[] fetchKey(String accId, String token, String appkey) {
        try {
            requestKey(accId, token, appkey);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return key;
    }

    /**
     * The "\A" delimiter (start of input) makes the whole stream a single token, so the full body
     * is returned as one string; an empty body gives "" rather than null.
     */
    private static String readStream(InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Posts {"transferToken": queryString} as JSON with the account, token and app key in headers,
     * then reads the response JSON. Its code goes into serverCode. A code of 200 leads to
     * decrypting the transfer key into the key field, and every other outcome leaves the key null.
     */
    public void requestKey(String accId, String token, String appkey) {
        String targetUrl = "https://keys.example//app/vod/encrypt/getKey";
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        InputStream in = null;
        try {
            URL url = new URL(targetUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(2000);

            urlConnection.setDoOutput(true);//需要输出
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");//设置请求方式
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("accid", accId);
            urlConnection.setRequestProperty("Token", token);
            urlConnection.setRequestProperty("AppKey", appkey);

            JSONObject params = new JSONObject();
            try {
                params.put("transferToken", queryString);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }

            // JSONObject escapes '/' as "\/", and this replace undoes that so the token is sent
            // with plain slashes.
            String postdata = params.toString().replace("\\/", "/");
            outputStream = urlConnection.getOutputStream();
            outputStream.write(postdata.getBytes());
            in = urlConnection.getInputStream();
            String responseData = readStream(in);
            if (responseData == null) {
                LogUtil.error("NEMediaDecryption", "get key response is null");
                key = null;
                return;
            }

            JSONObject object = new JSONObject(responseData);
            if (object == null) {
                LogUtil.error("NEMediaDecryption", "NSJSONSerialization response is null");
                key = null;
                return;
            }
            int code = object.optInt("code");
            serverCode = code;
            LogUtil.info("NEMediaDecryption", "code = " + code);
            if (code != 200) {
                String msg = object.optString("msg");
                LogUtil.info("NEMediaDecryption", "msg: " + msg);

            }
            // Each listed error code logs its own message, nulls the key and returns; any other
            // code that is not 200 reaches the else branch below and also ends with a null key.
            if (code == 400) {
                LogUtil.error("NEMediaDecryption", "请求报文格式错误，报文构造不正确或者没有完整发送");
                key = null;
                return;
            }

            if (code == 700) {
                LogUtil.error("NEMediaDecryption", "服务器内部出现错误，请稍后重试或者将完整错误信息发送给客服人员帮忙解决");
                key = null;
                return;
            }

            if (code == 710) {
                LogUtil.error("NEMediaDecryption", "权限认证失败，请参考文档中的接口鉴权部分");
                key = null;
                return;
            }

            if (code == 711) {
                LogUtil.error("NEMediaDecryption", "请求参数非法");
                key = null;
                return;
            }

            if (code == 720) {
                LogUtil.error("NEMediaDecryption", "访问失败，余额不足");
                key = null;
                return;
            }

            if (code == 721) {
                LogUtil.error("NEMediaDecryption", "服务未开通，请前往开通页面申请服务开通");
                key = null;
                return;
            }

            if (code == 722) {
                LogUtil.error("NEMediaDecryption", "服务开通审核中，请联系客服人员开通服务");
                key = null;
                return;
            }

            if (code == 723) {
                LogUtil.error("NEMediaDecryption", "请求的次数超过了配额限制");
                key = null;
                return;
            }

            if (code == 724) {
                LogUtil.error("NEMediaDecryption", "transferToken无效");
                key = null;
                return;
            }

            if (code == 727) {
                LogUtil.error("NEMediaDecryption", "accid参数或token参数错误");
                key = null;
                return;
            }

            // The "ret" field holds a nested JSON document as a string, which is parsed again to
            // get the transferKey; if ret is absent, optString gives "" and parsing it throws into
            // the generic catch, leaving the key null.
            if (code == 200) {
                String ret = object.optString("ret");
                if (ret == null) {
                    return;
                }
                JSONObject jret = new JSONObject(ret);
                if (jret == null) {
                    return;
                }
                transferKey = jret.optString("transferKey");
                KeyDecryptor dec = new KeyDecryptor();
                new EncryptUtil();

                // nonce and timestamp come from parseParams; if they were never parsed, or the
                // timestamp is not a valid long, the resulting exception is caught below and the
                // key stays null.
                byte[] nonceData = nonce.getBytes();
                long longtime = Long.parseLong(timestamp);
                key = dec.decrypt(EncryptUtil.base64Decode(transferKey), nonceData, longtime);

            } else {
                key = null;
            }

            in.close();
            urlConnection.disconnect();
        } catch (IOException e) {
            LogUtil.error("NEMediaDecryption", "get key timeout");
            keyTimeout = true;
            key = null;
        } catch (Exception e) {
            key = null;
        } finally {
            closeQuietly(outputStream);
            closeQuietly(in);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

}

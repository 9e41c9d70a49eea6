package com.evtenia.dingdinglaoshi.network;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;

/**
 * 创建OSS客户端：临时凭证由服务器的 file/gettoken (400007) 下发。
 * The endpoint is the system property "oss.endpoint", by default the API host. An endpoint given
 * as an IP address is addressed path style, and the SDK then sends ipWithHeader as the Host header.
 */
public class OssClientFactory {

    public static OSS createOssClient(Context context) {
        String endpoint = System.getProperty("oss.endpoint", ApiUrls.API_HOST);
        OSSAuthCredentialsProvider provider = new OSSAuthCredentialsProvider(ApiUrls.getUrl(ApiUrls.FILE_GET_TOKEN));
        ClientConfiguration conf = new ClientConfiguration();
        conf.setIpWithHeader(java.net.URI.create(endpoint).getAuthority());
        return new OSSClient(context, endpoint, provider, conf);
    }
}

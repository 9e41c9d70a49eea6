package com.evtenia.dingdinglaoshi.bean;

/**
 * Reply of 400008 FILE_UPLOAD: the file id and where to put the file on OSS
 * (bucket, object key, upload host).
 */
public class UploadUtils extends BaseResult {
    private String id;
    private String bucket;
    private String object;
    private String upload_url;

    public String getId() {
        return id;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObject() {
        return object;
    }

    public String getUpload_url() {
        return upload_url;
    }
}

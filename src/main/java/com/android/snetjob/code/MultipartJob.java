package com.android.snetjob.code;

/**
 * One file part of a multipart request: its bytes, part name and content type.
 */
public class MultipartJob {
    public byte[] data;
    public String name;
    public String type;

    public MultipartJob(byte[] data, String name, String type) {
        this.data = data;
        this.name = name;
        this.type = type;
    }
}

/*
 * Describes one request: the target url, the JSON body, and the key, iv and salt used to decrypt
 * its reply; the constructor leaves the three byte arrays null.
 */
package com.lorritor.net;

import java.io.Serializable;

public class RequestData implements Serializable {
    public String url;
    public String body;
    public byte[] key;
    public byte[] iv;
    public byte[] salt;

    public RequestData(String url, String body) {
        this.url = url;
        this.body = body;
    }
}

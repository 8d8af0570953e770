package com.solrirel.xqb;

/**
 * Envelope of the legacy api: {"status": int, "content": "JSON text"}; 1 means ok.
 */
public class XQResponse {

    private int status;
    private String content;

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }
}

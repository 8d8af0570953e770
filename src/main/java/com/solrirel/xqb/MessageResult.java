package com.solrirel.xqb;

import java.util.Map;

/**
 * Envelope of the /mb/ api: {"success": bool, "message": string, "content": {object}}.
 * content is declared as Map so that a deserializer registered for Map.class applies to it.
 */
public class MessageResult {

    private boolean success;
    private String message;
    private Map<String, Object> content;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getContent() {
        return content;
    }
}

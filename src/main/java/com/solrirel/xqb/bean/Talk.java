/*
 * Read-only message record. Its fields are private and have getters only, with no setters or
 * constructor, so only reflection, such as a JSON deserializer, can fill them.
 */
package com.solrirel.xqb.bean;

/**
 * One private message between two users.
 */
public class Talk {

    /**
     * The boxed ids stay null when absent, unlike readedByReceiver, which defaults to false.
     */
    private Integer senderId;
    private Integer receiverId;
    private String senderName;
    private String receiverName;
    private String senderPortraitPath;
    private String receiverPortraitPath;
    private boolean readedByReceiver;
    private String content;
    /**
     * Kept as text, so no date parsing or formatting happens on it here.
     */
    private String humanTime;

    public Integer getSenderId() {
        return senderId;
    }

    public Integer getReceiverId() {
        return receiverId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getSenderPortraitPath() {
        return senderPortraitPath;
    }

    public String getReceiverPortraitPath() {
        return receiverPortraitPath;
    }

    public boolean isReadedByReceiver() {
        return readedByReceiver;
    }

    public String getContent() {
        return content;
    }

    public String getHumanTime() {
        return humanTime;
    }
}

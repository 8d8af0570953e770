package com.solrirel.xqb.bean;

import java.util.Date;

/**
 * A notification of the logged-in user. content is the JSON text of an object whose keys depend
 * on the type.
 */
public class NLNotification {

    public enum Type {
        REPLY_TOPIC, REPLY_COMMENT, TOPIC_DELETED, COMMENT_DELETED, TALK_MESSAGE, WHOSEEME
    }

    private Integer id;
    private Type type;
    private String content;
    private Date createTime;

    public Integer getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public Date getCreateTime() {
        return createTime;
    }
}

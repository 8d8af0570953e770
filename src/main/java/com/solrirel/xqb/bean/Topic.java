/*
 * Read-only topic record with getters only. It is Serializable together with its User and Date
 * fields, so a whole Topic can travel in an Intent extra or Bundle.
 */
package com.solrirel.xqb.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A forum topic. images is the JSON text of an array of image paths.
 */
public class Topic implements Serializable {

    private Integer id;
    private String title;
    private String content;
    /**
     * No decoding happens here; callers must parse the text to get the paths.
     */
    private String images;
    private User user;
    private Date createTime;
    /**
     * Counts are boxed and can be null when omitted, while the two flags default to false.
     */
    private Integer commentCount;
    private Integer viewCount;
    private boolean elite;
    private boolean showOnTop;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImages() {
        return images;
    }

    public User getUser() {
        return user;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public Integer getViewCount() {
        return viewCount;
    }

    public boolean isElite() {
        return elite;
    }

    public boolean isShowOnTop() {
        return showOnTop;
    }
}

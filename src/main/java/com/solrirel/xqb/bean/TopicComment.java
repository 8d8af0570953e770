package com.solrirel.xqb.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A comment on a topic. parentId is null for a top-level floor, whose replies are in
 * subTopicCommentList.
 */
public class TopicComment {

    private Integer id;
    private Integer parentId;
    private String content;
    private User user;
    private Date createTime;
    private List<TopicComment> subTopicCommentList = new ArrayList<TopicComment>();

    public Integer getId() {
        return id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getContent() {
        return content;
    }

    public User getUser() {
        return user;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public List<TopicComment> getSubTopicCommentList() {
        return subTopicCommentList;
    }
}

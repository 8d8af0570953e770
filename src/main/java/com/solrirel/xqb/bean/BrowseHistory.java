package com.solrirel.xqb.bean;

/**
 * A visit of user to the logged-in user's profile.
 */
public class BrowseHistory {

    private User user;
    private String humanCreateTime;

    public User getUser() {
        return user;
    }

    public String getHumanCreateTime() {
        return humanCreateTime;
    }
}

package com.solrirel.xqb;

/**
 * The logged-in account as the legacy screens read it (see AppContext.getLoginUser).
 */
public class OldUser {

    String userId;
    String nick;
    String portrait;
    String xiaoQuName;
    String xiqoQuId;

    public String getUserId() {
        return userId;
    }

    public String getNick() {
        return nick;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getXiaoQuName() {
        return xiaoQuName;
    }

    public String getXiqoQuId() {
        return xiqoQuId;
    }
}

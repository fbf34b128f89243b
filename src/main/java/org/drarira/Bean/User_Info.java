/*
 * The user's profile from the server: login name, nickname, avatar, sex, mobile and the id_authed
 * and ispush values, all strings with getters only.
 */
package org.drarira.Bean;

/**
 * 用户信息
 */
public class User_Info {
    String uname;
    String user_logo;
    String nickname;
    String id_authed;
    String sex;
    String mobile;
    String ispush;

    public String getUname() {
        return uname;
    }

    public String getUser_logo() {
        return user_logo;
    }

    public String getNickname() {
        return nickname;
    }

    public String getId_authed() {
        return id_authed;
    }

    public String getSex() {
        return sex;
    }

    public String getMobile() {
        return mobile;
    }

    public String getIspush() {
        return ispush;
    }
}

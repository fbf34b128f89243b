/*
 * One clue posted on an alert, with the poster's nickname, avatar and mobile, the reply text, its
 * time and attached pictures, all read-only once parsed.
 */
package org.drarira.Bean;

import java.util.ArrayList;

/**
 * 警情线索
 */
public class Clue {
    String user_logo;
    String nickname;
    String time;
    String reply;
    ArrayList<String> pic;
    String mobile;

    public String getUser_logo() {
        return user_logo;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTime() {
        return time;
    }

    public String getReply() {
        return reply;
    }

    public ArrayList<String> getPic() {
        return pic;
    }

    public String getMobile() {
        return mobile;
    }
}

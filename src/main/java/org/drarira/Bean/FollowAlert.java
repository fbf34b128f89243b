/*
 * An alert the user follows: its id, name and status, as the strings the server sends.
 */
package org.drarira.Bean;

/**
 * 我关注的警情
 */
public class FollowAlert {
    String wid;
    String name;
    String status;

    public String getWid() {
        return wid;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}

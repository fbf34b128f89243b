/*
 * One entry of the alert list as sent by the server, filled by field name when Gson parses the
 * JSON and read through getters only.
 */
package org.drarira.Bean;

import java.util.ArrayList;

/**
 * 警情列表中的一条
 */
public class Alert {
    String wid;
    String name;
    String sex;
    String birth;
    ArrayList<String> pic;
    String losetime;
    String loseress;
    String mend;
    String m;
    /**
     * The coordinates stay strings exactly as they appear in the JSON; nothing here converts or
     * checks them.
     */
    String loselat;
    String loselon;

    public String getWid() {
        return wid;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getBirth() {
        return birth;
    }

    public ArrayList<String> getPic() {
        return pic;
    }

    public String getLosetime() {
        return losetime;
    }

    public String getLoseress() {
        return loseress;
    }

    public String getMend() {
        return mend;
    }

    public String getM() {
        return m;
    }

    public String getLoselat() {
        return loselat;
    }

    public String getLoselon() {
        return loselon;
    }
}

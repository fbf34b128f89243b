/*
 * Detail of one child record parsed from JSON, with its photo paths and its guardians as Custody
 * objects; there are no setters, so it is read-only once built.
 */
package org.drarira.Bean;

import java.util.ArrayList;

/**
 * 儿童档案详情
 */
public class Children {
    String name;
    String place;
    String birth;
    String sex;
    ArrayList<String> pic;
    ArrayList<Custody> custody;
    String ctype;

    public String getName() {
        return name;
    }

    public String getPlace() {
        return place;
    }

    public String getBirth() {
        return birth;
    }

    public String getSex() {
        return sex;
    }

    public ArrayList<String> getPic() {
        return pic;
    }

    public ArrayList<Custody> getCustody() {
        return custody;
    }

    public String getCtype() {
        return ctype;
    }
}

/*
 * One entry in the user's child-record list, parsed from JSON; agree is the only field with a
 * setter, so it is the one value that can change after parsing.
 */
package org.drarira.Bean;

import java.util.ArrayList;

/**
 * 我的儿童档案列表中的一条
 */
public class ChildrenArchive {
    String chldid;
    String isw;
    String agree;
    String name;
    ArrayList<String> pic;

    public String getChldid() {
        return chldid;
    }

    public String getIsw() {
        return isw;
    }

    public String getAgree() {
        return agree;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getPic() {
        return pic;
    }

    public void setAgree(String agree) {
        this.agree = agree;
    }
}

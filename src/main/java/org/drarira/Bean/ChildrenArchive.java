package org.drarira.Bean;

/**
 * 我的儿童档案列表中的一条
 */
public class ChildrenArchive {
    String chldid;
    String isw;
    String agree;

    public String getChldid() {
        return chldid;
    }

    public String getIsw() {
        return isw;
    }

    public String getAgree() {
        return agree;
    }

    public void setAgree(String agree) {
        this.agree = agree;
    }
}

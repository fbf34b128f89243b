/*
 * Holds one alert record as mutable strings plus one list of strings, with a getter and setter for
 * each field and a toString for logging. Nothing is validated or converted: every setter stores
 * exactly what it is given, including null, and every getter returns the stored value unchanged.
 * The fields have package access, so other classes in this package can read or write them directly
 * without going through the accessors.
 */
package org.drarira.Bean;

import java.util.ArrayList;

/**
 * 警报详情信息
 */
public class AlertDetial {
    String wid;
    String name;
    String sex;
    String birth;
    String tall;
    String shape;
    String liveplace;
    /**
     * This is the only field that is not a string, and the list object itself is stored rather
     * than a copy.
     */
    ArrayList<String> pic;
    String losetime;
    String loseress;
    String mend;
    String focus;
    String isfocus;
    String reply;
    String place;
    String custody;
    String ctype;

    public String getCustody() {
        return custody;
    }

    public void setCustody(String custody) {
        this.custody = custody;
    }

    /**
     * These three fields are declared after the custody accessors but belong to the same record,
     * and only link of the three is printed by toString.
     */
    String link;
    String mobile;
    String fastmobile;

    public String getFastmobile() {
        return fastmobile;
    }

    public void setFastmobile(String fastmobile) {
        this.fastmobile = fastmobile;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getWid() {
        return wid;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getTall() {
        return tall;
    }

    public void setTall(String tall) {
        this.tall = tall;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public String getLiveplace() {
        return liveplace;
    }

    public void setLiveplace(String liveplace) {
        this.liveplace = liveplace;
    }

    /**
     * Returns the stored list itself, so adding to or removing from the result changes this
     * record; it is null until setPic is called.
     */
    public ArrayList<String> getPic() {
        return pic;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here too.
     */
    public void setPic(ArrayList<String> pic) {
        this.pic = pic;
    }

    public String getLosetime() {
        return losetime;
    }

    public void setLosetime(String losetime) {
        this.losetime = losetime;
    }

    public String getLoseress() {
        return loseress;
    }

    public void setLoseress(String loseress) {
        this.loseress = loseress;
    }

    public String getMend() {
        return mend;
    }

    public void setMend(String mend) {
        this.mend = mend;
    }

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public String getIsfocus() {
        return isfocus;
    }

    public void setIsfocus(String isfocus) {
        this.isfocus = isfocus;
    }

    public String getReply() {
        return reply;
    }

    @Override
    public String toString() {
        // Wraps each string field in single quotes and prints pic through the list's own toString,
        // so a record with two pictures shows as pic=[a, b]; unset fields print as null.
        return "AlertDetial{" +
                "wid='" + wid + '\'' +
                ", name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", birth='" + birth + '\'' +
                ", tall='" + tall + '\'' +
                ", shape='" + shape + '\'' +
                ", liveplace='" + liveplace + '\'' +
                ", pic=" + pic +
                ", losetime='" + losetime + '\'' +
                ", loseress='" + loseress + '\'' +
                ", mend='" + mend + '\'' +
                ", focus='" + focus + '\'' +
                ", isfocus='" + isfocus + '\''+
                ", reply='" + reply + '\''+
                ", place='" + place+'\''+
                ", custody='" + custody + '\'' +
                ", ctype='" + ctype + '\'' +
                ", link='" + link + '\'' +
                '}';
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}

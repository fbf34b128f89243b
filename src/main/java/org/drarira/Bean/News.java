/*
 * A news item parsed from JSON and made Parcelable, so a whole item can travel in an Intent or
 * Bundle. writeToParcel and CREATOR handle the six strings in the same order: title, time, pic,
 * type, link, content. Adding a field means adding it at the same position in both, or every later
 * value lands in the wrong field. The getters are the only way to read the fields, and nothing
 * modifies them after parsing or unparcelling.
 */
package org.drarira.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 新闻
 */
public class News implements Parcelable {
    String title;
    String time;
    String pic;
    String type;
    String link;
    String content;

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getPic() {
        return pic;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        // 0 because only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(time);
        dest.writeString(pic);
        dest.writeString(type);
        dest.writeString(link);
        dest.writeString(content);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            // The default constructor is used and the fields are set directly, in the order
            // writeToParcel wrote them.
            News news = new News();
            news.title = in.readString();
            news.time = in.readString();
            news.pic = in.readString();
            news.type = in.readString();
            news.link = in.readString();
            news.content = in.readString();
            return news;
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}

package com.ixtator.fadu.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A comment read from the server. It is not stored in the database; it is Parcelable so a list of
 * comments can travel in a fragment's arguments.
 */
public class Comment implements Parcelable {

    private Integer id;
    private String text;
    private Date date;
    private Integer article_id;
    private Article.ArticleType article_type;
    private Integer user_id;
    private String user;

    public Comment(Integer id, String text, Date date, Integer article_id, Article.ArticleType article_type, Integer user_id, String user) {
        this.id = id;
        this.text = text;
        this.date = date;
        this.article_id = article_id;
        this.article_type = article_type;
        this.user_id = user_id;
        this.user = user;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. Any of them may be null.
     */
    protected Comment(Parcel in) {
        ClassLoader loader = Comment.class.getClassLoader();
        this.id = (Integer) in.readValue(loader);
        this.text = in.readString();
        Long time = (Long) in.readValue(loader);
        this.date = time == null ? null : new Date(time);
        this.article_id = (Integer) in.readValue(loader);
        String type = in.readString();
        this.article_type = type == null ? null : Article.ArticleType.valueOf(type);
        this.user_id = (Integer) in.readValue(loader);
        this.user = in.readString();
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public String getUser() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The date travels as epoch milliseconds and the type as its constant name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(text);
        dest.writeValue(date == null ? null : date.getTime());
        dest.writeValue(article_id);
        dest.writeString(article_type == null ? null : article_type.name());
        dest.writeValue(user_id);
        dest.writeString(user);
    }
}

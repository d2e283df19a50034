/*
 * Maps one row of pending_comments for ORMLite: each @DatabaseField becomes a column named after
 * its field. The only constructor takes no arguments, so a caller fills a new row through the
 * setters before creating it.
 */
package com.ixtator.fadu.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A comment written offline, kept until it is uploaded. COUNTRY comments are keyed by
 * country_code; every other type by article_id.
 */
@DatabaseTable(tableName = "pending_comments")
public class PendingComment {

    /**
     * Null on a new object; the database assigns it when the row is created, and no setter exists
     * for it.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String text;

    /**
     * There is no default, so a row created without setDate keeps a null date.
     */
    @DatabaseField
    private Date date;

    @DatabaseField
    private Article.ArticleType type;

    @DatabaseField
    private String country_code;

    @DatabaseField
    private Integer article_id;

    public PendingComment() {
        // Needed by ORMLite
    }

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Article.ArticleType getType() {
        return type;
    }

    public void setType(Article.ArticleType type) {
        this.type = type;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public Integer getArticle_id() {
        return article_id;
    }

    public void setArticle_id(Integer article_id) {
        this.article_id = article_id;
    }
}

/*
 * Maps a row of the "favorites" table that points at an article by its type and id and records
 * when the row was made. Only id, type, article_id and created_at are columns; title, image, note,
 * the itinerary flag, the highlight flag and the download flag are not annotated, so they only
 * hold values set on the object after loading.
 */
package com.ixtator.fadu.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "favorites")
public class Favorite {
    /**
     * Assigned by the database when the row is created, so it is null on a new Favorite until
     * then.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private Article.ArticleType type;

    @DatabaseField
    private Integer article_id;

    @DatabaseField
    private Date created_at;

    private String title;

    private String img;

    private Note note;

    private boolean hasItinerary;

    private Boolean highlighted;

    private Boolean country_downloaded;

    public Favorite(){}

    /**
     * Stamps created_at with the current time.
     */
    public Favorite(Article.ArticleType type,Integer id){
        this.article_id = id;
        this.type = type;
        this.created_at = new Date();
    }

    public Date getCreated_at(){
        return this.created_at;
    }

    public void setCreated_at(Date date){
        this.created_at = date;
    }

    public Article.ArticleType getType(){
        return this.type;
    }

    public void setType(Article.ArticleType type){
        this.type = type;
    }

    public Integer getArticle_id(){
        return this.article_id;
    }

    public void setArticle_id(Integer id){
        this.article_id = id;
    }

    public Integer getId(){
        return this.id;
    }

    public String getTitle(){
        return this.title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getImg(){
        return this.img;
    }

    public void setImg(String img){
        this.img = img;
    }

    public Note getNote(){
        return this.note;
    }

    public void setNote(Note note){
        this.note = note;
    }

    public boolean hasItinerary(){
        return this.hasItinerary;
    }

    public void setHasItinerary(boolean hasItinerary){
        this.hasItinerary = hasItinerary;
    }

    /**
     * Turns a missing value into false, so callers get true only when highlighted was set to true.
     */
    public Boolean getHighlighted(){
        return this.highlighted != null && this.highlighted == true;
    }

    public void setHighlighted(Boolean highlighted){
        this.highlighted = highlighted;
    }

    /**
     * Unlike getHighlighted, this returns the stored value as is, which may be null.
     */
    public Boolean getCountry_downloaded(){
        return this.country_downloaded;
    }

    public void setCountry_downloaded(Boolean country_downloaded){
        this.country_downloaded = country_downloaded;
    }
}

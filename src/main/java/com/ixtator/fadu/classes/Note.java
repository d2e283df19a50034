package com.ixtator.fadu.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's note on one article, named by type plus article_id. The article rows keep the note's
 * generated id in their note_id column. images holds a JSON object that maps a key to the path of
 * a photo taken for the note.
 */
@DatabaseTable(tableName = "notes")
public class Note {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String text;

    @DatabaseField
    private Article.ArticleType type;

    @DatabaseField
    private Integer article_id;

    @DatabaseField
    private String images;

    //Para carga lenta, lo necesario para mostrar la lista
    private String title;
    private String img;
    private Integer id_favorite;
    private boolean hasItinerary;

    public Note() {
        // Needed by ORMLite
    }

    /**
     * The id stays null so the database generates it when the note is created.
     */
    public Note(String text, Article.ArticleType type, Integer article_id, String images) {
        this.text = text;
        this.type = type;
        this.article_id = article_id;
        this.images = images;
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

    public Article.ArticleType getType() {
        return type;
    }

    public Integer getArticle_id() {
        return article_id;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public Integer getId_favorite() {
        return id_favorite;
    }

    public void setId_favorite(Integer id_favorite) {
        this.id_favorite = id_favorite;
    }

    public boolean hasItinerary() {
        return hasItinerary;
    }

    public void setHasItinerary(boolean hasItinerary) {
        this.hasItinerary = hasItinerary;
    }
}

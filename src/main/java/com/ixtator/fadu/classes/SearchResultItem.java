/*
 * Holds one entry of a search result list: an article's type, id, title, image and favourite id,
 * plus whether it is in an itinerary and whether it is highlighted. It is an in-memory object with
 * no database mapping.
 */
package com.ixtator.fadu.classes;

public class SearchResultItem
{
    private Integer id;
    private String title;
    private Article.ArticleType type;
    private String img;
    private Integer id_favorite;
    private boolean hasItinerary;
    private Boolean highlighted;

    public SearchResultItem()
    {

    }

    public SearchResultItem(Article.ArticleType type, Integer id, String title, String img, boolean it, boolean highlighted, Integer id_favorite)
    {
        this.type = type;
        this.id = id;
        this.title = title;
        this.img = img;
        this.hasItinerary = it;
        this.highlighted = highlighted;
        this.id_favorite = id_favorite;
    }

    public Integer getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public Article.ArticleType getType()
    {
        return type;
    }

    public void setType(Article.ArticleType type)
    {
        this.type = type;
    }

    public String getImg()
    {
        return img;
    }

    public void setImg(String img)
    {
        this.img = img;
    }

    public Integer getFavouriteId()
    {
        return this.id_favorite;
    }

    public void setFavouriteId(Integer fav)
    {
        this.id_favorite = fav;
    }

    public boolean hasItinerary()
    {
        return hasItinerary;
    }

    public void setHasItinerary(boolean hasItinerary)
    {
        this.hasItinerary = hasItinerary;
    }

    /**
     * Only an instance made by the no-argument constructor can hold a null highlighted value,
     * because the other constructor and setHighlighted take a primitive. A null value is reported
     * as false.
     */
    public Boolean isHighlighted()
    {
        return highlighted != null && highlighted;
    }

    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }
}

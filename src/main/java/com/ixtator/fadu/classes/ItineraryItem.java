/*
 * Maps one row of the ItineraryItem table: a reference to an article, identified by its type and
 * article_id, placed at an ordering position inside an itinerary, with nullable foreign links to
 * an attraction, landscape or event. The constructor records the creation time, and rows are saved
 * through the DAOs from DatabaseHelper. Fields without a DatabaseField annotation are not stored;
 * callers fill them in so lists can be shown. getLastestPosition reads the highest stored position
 * so that new items can be appended after it.
 */
package com.ixtator.fadu.classes;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

@DatabaseTable(tableName = "ItineraryItem")
public class ItineraryItem
{
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private Article.ArticleType type;

    @DatabaseField
    private Integer article_id;

    @DatabaseField(foreign = true)
    private Itinerary itinerary;

    @DatabaseField
    private java.util.Date created_at;

    @DatabaseField(canBeNull = true, foreign = true)
    private Attraction attraction;

    @DatabaseField(canBeNull = true, foreign = true)
    private Landscape landscape;

    @DatabaseField(canBeNull = true, foreign = true)
    private Event event;

    /**
     * Instances made by the no-argument constructor start at 0; the three-argument constructor
     * overwrites it with whatever it is given, including null.
     */
    @DatabaseField
    private Integer position = 0;

    //Para carga lenta, los necesario para mostrar la lista
    private String title;
    private String img;
    private Integer id_favorite;
    private Note note;
    private Boolean highlighted = false;
    private Boolean country_downloaded = false;

    public ItineraryItem()
    {

    }

    public ItineraryItem(Article.ArticleType type, Integer article_id, Integer position)
    {
        this.type = type;
        this.article_id = article_id;
        // The creation time is the moment of construction, not the moment the row is inserted into
        // the database.
        this.created_at = new java.util.Date();
        this.position = position;
    }

    public Integer getId()
    {
        return id;
    }

    public java.util.Date getCreated_at()
    {
        return created_at;
    }

    public void setCreated_at(java.util.Date created_at)
    {
        this.created_at = created_at;
    }

    public Article.ArticleType getType()
    {
        return type;
    }

    public void setType(Article.ArticleType type)
    {
        this.type = type;
    }

    public Integer getArticle_id()
    {
        return article_id;
    }

    public void setArticle_id(Integer article_id)
    {
        this.article_id = article_id;
    }

    public Itinerary getItinerary()
    {
        return itinerary;
    }

    public void setItinerary(Itinerary itinerary)
    {
        this.itinerary = itinerary;
    }

    public Attraction getAttraction()
    {
        return attraction;
    }

    public void setAttraction(Attraction attraction)
    {
        this.attraction = attraction;
    }

    public Landscape getLandscape()
    {
        return landscape;
    }

    public void setLandscape(Landscape landscape)
    {
        this.landscape = landscape;
    }

    public Event getEvent()
    {
        return event;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getImg()
    {
        return img;
    }

    public void setImg(String img)
    {
        this.img = img;
    }

    public Integer getId_favorite()
    {
        return id_favorite;
    }

    public void setId_favorite(Integer id_favorite)
    {
        this.id_favorite = id_favorite;
    }

    public Note getNote()
    {
        return note;
    }

    public void setNote(Note note)
    {
        this.note = note;
    }

    public void setPosition(Integer position)
    {
        this.position = position;
    }

    public Integer getPosition()
    {
        return position;
    }
    /**
     * A null flag is reported as false, so this never returns null, unlike getCountry_downloaded,
     * which returns the field exactly as set.
     */
    public Boolean getHighlighted()
    {
        return highlighted != null && highlighted;
    }

    public void setHighlighted(Boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    public Boolean getCountry_downloaded()
    {
        return country_downloaded;
    }

    public void setCountry_downloaded(Boolean country_downloaded)
    {
        this.country_downloaded = country_downloaded;
    }

    /**
     * Returns the largest position among items whose itinerary_id column matches the given
     * itinerary. It returns 0 when the itinerary has no items, when the top item's position is
     * null, or when the query throws SQLException. For example, items at positions 1, 2 and 5 give
     * 5, and callers then append at 5 + 1.
     */
    public static Integer getLastestPosition(Context context, Itinerary itinerary)
    {
        try
        {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao = dbHelper.getItineraryItemDataDao();

            // Sorting by position descending and taking only the first row yields the maximum
            // without loading every item; passing the Itinerary object lets ORMLite match on its
            // id.
            ItineraryItem it = itineraryItemDao.queryBuilder().orderBy("position", false).where().eq("itinerary_id", itinerary).queryForFirst();
            if(it != null)
            {
                Integer position = it.getPosition();
                return position == null ? 0 : position;
            }
            else
            {
                return 0;
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return 0;
    }
}

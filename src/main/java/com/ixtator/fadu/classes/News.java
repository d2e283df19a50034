/*
 * Maps a row of the news table: a message together with its read flag and its itinerary-saved
 * flag. It also counts unread rows through the DAO from DatabaseHelper. The id is supplied by the
 * caller, not generated.
 */
package com.ixtator.fadu.classes;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

@DatabaseTable(tableName = "news")
public class News
{
    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String message;

    @DatabaseField
    private String data;

    @DatabaseField
    private Boolean readed;

    @DatabaseField
    private Date date;

    @DatabaseField
    private Boolean itinerary_saved;

    public News()
    {

    }

    /**
     * Starts an entry with both flags false, so it counts as unread until setReaded(true) is
     * saved.
     */
    public News(Date date)
    {
        this.date = date;
        this.readed = false;
        this.itinerary_saved = false;
    }

    public News(String title, String message, String data, Boolean readed, Date date)
    {
        this.title = title;
        this.message = message;
        this.data = data;
        this.readed = readed;
        this.date = date;
    }

    public News(Integer id, String title, String message, String data, Boolean readed, Date date)
    {
        this.id = id;
        this.title = title;
        this.message = message;
        this.data = data;
        this.readed = false;
        this.date = date;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public Boolean isReaded()
    {
        return readed;
    }

    public void setReaded(Boolean readed)
    {
        this.readed = readed;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public Boolean isItinerarySaved()
    {
        return itinerary_saved;
    }

    public void setItinerarySaved(Boolean itinerary_saved)
    {
        this.itinerary_saved = itinerary_saved;
    }

    /**
     * Counts the rows whose readed column is false; rows where the column is null are not matched
     * by the equality test and are not counted. Returns -1 when the query throws SQLException, so
     * callers can tell a failure apart from zero unread news.
     */
    public static int getUnreadedNews(Context context)
    {
        int unreaded = -1;

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<News, Integer> newsDao = dbHelper.getNewsDataDao();

        QueryBuilder<News, Integer> builder = newsDao.queryBuilder();
        try
        {
            // setCountOf(true) turns the query into a COUNT query, so countOf returns one number
            // without loading any rows.
            PreparedQuery<News> nq = builder.setCountOf(true).where().eq("readed", false).prepare();

            long count = newsDao.countOf(nq);

            // countOf returns a long. The range check keeps the int cast from wrapping, and a
            // count outside the int range leaves the result at -1.
            if(count <= Integer.MAX_VALUE && count >= Integer.MIN_VALUE)
            {
                unreaded = (int) count;
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return unreaded;
    }
}

/*
 * Maps a row of the landscapes table and carries the operations that tie a landscape to notes,
 * itineraries and countries; the id is supplied by the caller, not generated. A note is looked up
 * by article type LANDSCAPE and this id, then saved, and the landscape row is updated so that its
 * foreign note column follows. Itinerary membership goes through ItineraryItem rows, which are
 * reached through the itineraries collection or deleted directly. Countries are found through
 * CountryLandscape link rows and are then used to locate the landscape's stored main image.
 */
package com.ixtator.fadu.classes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "landscapes")
public class Landscape
{
    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String intro;

    @DatabaseField
    private Double latitude;

    @DatabaseField
    private Double longitude;

    @DatabaseField
    private Integer map_zoom;

    @DatabaseField
    private String main_image;

    @DatabaseField
    private String main_image_cite;

    @DatabaseField
    private String images;

    /**
     * ORMLite fills this with the ItineraryItem rows whose landscape column points here. It stays
     * null on instances built by the constructors in this class, so hasItineraries and inItinerary
     * need a landscape loaded from the database.
     */
    @ForeignCollectionField()
    ForeignCollection<ItineraryItem> itineraries;

    @DatabaseField
    private Integer id_favorite;

    @DatabaseField(foreign = true)
    private Note note;

    /**
     * Not a database column. getComments creates an empty list whenever the field is null, so it
     * never returns null, even after setComments(null).
     */
    private ArrayList<Comment> comments;

    public Landscape()
    {
        // Needed by ORMLite
    }

    public Landscape(Integer id, String name, String intro, Double latitude, Double longitude, Integer map_zoom, String main_image, String main_image_cite, String images)
    {
        this.id = id;
        this.name = name;
        this.intro = intro;
        this.latitude = latitude;
        this.longitude = longitude;
        this.map_zoom = map_zoom;
        this.main_image = main_image;
        this.main_image_cite = main_image_cite;
        this.images = images;
    }

    public Landscape(Integer id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getIntro()
    {
        return intro;
    }

    public void setIntro(String intro)
    {
        this.intro = intro;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public Integer getMap_zoom()
    {
        return map_zoom;
    }

    public void setMap_zoom(Integer map_zoom)
    {
        this.map_zoom = map_zoom;
    }

    public String getMain_image()
    {
        return main_image;
    }

    public void setMain_image(String main_image)
    {
        this.main_image = main_image;
    }

    public String getMain_image_cite()
    {
        return main_image_cite;
    }

    public void setMain_image_cite(String main_image_cite)
    {
        this.main_image_cite = main_image_cite;
    }

    public String getImages()
    {
        return images;
    }

    public void setImages(String images)
    {
        this.images = images;
    }

    public void setId_favorite(Integer id_favorite)
    {
        this.id_favorite = id_favorite;
    }

    public Integer getId_favorite()
    {
        return id_favorite;
    }

    public ArrayList<Comment> getComments()
    {
        if(this.comments == null)
        {
            this.comments = new ArrayList<Comment>();
        }
        return comments;
    }

    public void setComments(ArrayList<Comment> comments)
    {
        this.comments = comments;
    }

    public Note getNote()
    {
        return note;
    }

    /**
     * Reuses the stored note for this landscape, matched by type LANDSCAPE and article_id, or
     * builds a new one, so repeated calls keep a single note. The note is written with
     * createOrUpdate before the landscape row is updated, so that the foreign note column refers
     * to a saved row. A SQLException raised while building the query goes to the caller.
     */
    public void addNote(Context context, String noteStr, String images) throws SQLException
    {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
        QueryBuilder<Note, Integer> qb = noteDao.queryBuilder();
        PreparedQuery<Note> pq = qb.where().eq("type", Article.ArticleType.LANDSCAPE).and().eq("article_id", this.id).prepare();
        Note note = noteDao.queryForFirst(pq);

        if(note == null)
        {
            note = new Note(noteStr, Article.ArticleType.LANDSCAPE, this.id, images);
        }
        else
        {
            note.setText(noteStr);
            note.setImages(images);
        }

        this.note = note;
        noteDao.createOrUpdate(note);
        dbHelper.addNote(this.getId(), Article.ArticleType.LANDSCAPE, noteStr);

        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
        landscapeDao.update(this);
    }

    /**
     * Asks for confirmation through a dialog and does the work inside the listener. The listener
     * deletes the current note row, clears the reference and updates the landscape row so that its
     * note column no longer points at the deleted note. It then pops the fragment back stack to
     * leave the note view and shows a toast.
     */
    public void removeNote(final Activity activity, final Note_view view)
    {
        MessagesHelper.showAlertDialogSync(activity, "Eliminar nota", "¿Seguro desea eliminar la nota?", "Si", "No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
                // getNote() is read before the field is cleared on the next line; swapping the two
                // lines would pass null to delete.
                noteDao.delete(Landscape.this.getNote());
                Landscape.this.note = null;
                RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                landscapeDao.update(Landscape.this);
                view.getFragmentManager().popBackStackImmediate();
                MessagesHelper.toastMainThread(activity, "Nota eliminada correctamente");
            }
        });
    }

    public ForeignCollection<ItineraryItem> getItineraries()
    {
        return itineraries;
    }

    public void setItineraries(ForeignCollection<ItineraryItem> itineraries)
    {
        this.itineraries = itineraries;
    }

    public boolean hasItineraries()
    {
        return itineraries.size() > 0;
    }

    /**
     * Appends at the end of the itinerary: the new item's position is one more than the highest
     * position already there. An empty itinerary gives 1, and a top item at 5 gives 6. Adding the
     * item to the itinerary's articles collection has ORMLite insert the item row with its
     * itinerary link, and the itinerary row is updated afterwards.
     */
    public void addToItinerary(Context context, int itineraryId)
    {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        Itinerary itinerary = itineraryDao.queryForId(itineraryId);

        Integer order = ItineraryItem.getLastestPosition(context, itinerary);
        ItineraryItem item = new ItineraryItem(Article.ArticleType.LANDSCAPE, this.id, order + 1);
        item.setLandscape(this);
        itinerary.articles.add(item);

        itineraryDao.update(itinerary);
    }

    /**
     * Works like the other overload but uses the given position as is, without shifting existing
     * items, so two items can share a position.
     */
    public void addToItinerary(Context context, int itineraryId, Integer position)
    {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        Itinerary itinerary = itineraryDao.queryForId(itineraryId);

        ItineraryItem item = new ItineraryItem(Article.ArticleType.LANDSCAPE, this.id, position);
        item.setLandscape(this);
        itinerary.articles.add(item);

        itineraryDao.update(itinerary);
    }

    /**
     * Walks this landscape's ItineraryItem rows and returns true at the first one whose itinerary
     * id equals itineraryId. It returns false when there is no such row, when itineraryId is null,
     * or when iteration throws SQLException. Only the foreign id is compared, and ORMLite sets it
     * on each item without loading the whole itinerary.
     */
    public boolean inItinerary(Context context, Integer itineraryId, RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao)
    {
        boolean in = false;
        try
        {
            // get our iterator from the collection
            CloseableIterator<ItineraryItem> iterator = itineraries.closeableIterator();
            try
            {
                // loop through the items
                while (iterator.hasNext())
                {
                    ItineraryItem ii = iterator.next();
                    if (ii.getItinerary().getId().equals(itineraryId))
                    {
                        in = true;
                        break;
                    }
                }
            }
            finally
            {
                // Closing in finally releases the database cursor even when the loop breaks early
                // or throws.
                iterator.close();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return in;
    }

    /**
     * Deletes every ItineraryItem row that links this landscape to the itinerary, so duplicate
     * entries are removed together; an error is only printed.
     */
    public void removeFromItinerary(Context context, Integer itineraryId)
    {
        try
        {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao = dbHelper.getItineraryItemDataDao();

            DeleteBuilder<ItineraryItem, Integer> deleteBuilder = itineraryItemDao.deleteBuilder();
            deleteBuilder.where().eq("itinerary_id", itineraryId).and().eq("landscape_id", this.getId());
            itineraryItemDao.delete(deleteBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves countries in two queries: first the CountryLandscape rows for this landscape,
     * selecting only the country_code column, then the Country rows whose code is among those
     * collected. Returns an empty list when there are no links or when a query fails.
     */
    public List<Country> getCountries(Context context)
    {
        List<Country> countries = new ArrayList<Country>();

        try
        {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<CountryLandscape, Integer> countryLandscapeDao = dbHelper.getCountryLandscapeDataDao();
            RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();

            QueryBuilder<CountryLandscape, Integer> LCqb = countryLandscapeDao.queryBuilder();
            LCqb.selectColumns("country_code");

            LCqb.where().eq("landscape_id", getId());
            List<CountryLandscape> countryLandscapes = LCqb.query();

            if (countryLandscapes.size() > 0)
            {
                List<String> codes = new ArrayList<String>();
                for (CountryLandscape cl : countryLandscapes)
                {
                    // The link row holds only the country's foreign key, so refresh loads the rest
                    // of the Country before getCode is read.
                    countryDao.refresh(cl.getCountry());
                    codes.add(cl.getCountry().getCode());
                }

                QueryBuilder<Country, Integer> Lqb = countryDao.queryBuilder();
                Lqb.where().in("code", codes);
                PreparedQuery<Country> query = Lqb.prepare();
                countries = countryDao.query(query);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            Log.d("getLandscapes", "No se pudieron obtener los paises del paisaje");
        }

        return countries;
    }

    /**
     * Returns the first country, in the order getCountries gives them, for which
     * FileHelper.getStorageFile with LANDSCAPE and the main image name points to an existing file.
     * Returns null when no country has that file.
     */
    public Country getCountryForLandscapeFiles(Context context)
    {
        List<Country> countries = getCountries(context);
        Iterator<Country> iterator = countries.iterator();
        Country c = null;
        while (iterator.hasNext())
        {
            Country country = iterator.next();
            File path = FileHelper.getStorageFile(context, country, Article.ArticleType.LANDSCAPE, getMain_image());
            if (path.exists())
            {
                c = country;
                break;
            }
        }

        return c;
    }
}

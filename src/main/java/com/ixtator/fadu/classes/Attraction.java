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
import com.ixtator.fadu.helpers.MessagesHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Row of the "attractions" table. The id comes from the server (id = true), so it must be set
 * before the row is created. Authors are linked through AttractionAuthor.
 */
@DatabaseTable(tableName = "attractions")
public class Attraction {

    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String name;

    /**
     * Null for attractions created from a shared itinerary, whose country was not downloaded.
     */
    @DatabaseField(foreign = true)
    private City city;

    /**
     * Auto-refreshed, so a loaded attraction's country has its code, which the image paths need.
     * It may be null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Country country;

    @DatabaseField
    private String authors_string;

    @DatabaseField
    private String topic;

    @DatabaseField
    private String year_start;

    @DatabaseField
    private String year_finish;

    @DatabaseField
    private String opening_time;

    @DatabaseField
    private String address;

    @DatabaseField
    private String web;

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

    @DatabaseField
    private Boolean highlighted = false;

    /**
     * The tags joined into one string, searched with LIKE.
     */
    @DatabaseField
    private String tags;

    @DatabaseField
    private Float ratings_value = 0f;

    @DatabaseField
    private Integer ratings_count = 0;

    /**
     * The rating this user gave, 0 when none.
     */
    @DatabaseField
    private Integer personal_rating = 0;

    @DatabaseField
    private Integer id_favorite;

    /**
     * Filled by ORMLite when the attraction is loaded from the database. It stays null on objects
     * built with a constructor, and hasItineraries and inItinerary need it filled.
     */
    @ForeignCollectionField
    ForeignCollection<ItineraryItem> itineraries;

    /**
     * Only the note's id is stored in this row. The rest of the Note is present only if it was
     * refreshed or assigned here.
     */
    @DatabaseField(foreign = true)
    private Note note;

    /**
     * Not a database column. getComments creates an empty list on first use, so it never returns
     * null.
     */
    private ArrayList<Comment> comments;

    public Attraction() {
        // Needed by ORMLite
    }

    public Attraction(Integer id, String name, City city, Country country, String authors_string, String topic,
                      String year_start, String year_finish, String opening_time, String address, String web,
                      String intro, Double latitude, Double longitude, Integer map_zoom, String main_image,
                      String main_image_cite, String images, Boolean highlighted, String tags, Float ratings_value,
                      Integer ratings_count) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.country = country;
        this.authors_string = authors_string;
        this.topic = topic;
        this.year_start = year_start;
        this.year_finish = year_finish;
        this.opening_time = opening_time;
        this.address = address;
        this.web = web;
        this.intro = intro;
        this.latitude = latitude;
        this.longitude = longitude;
        this.map_zoom = map_zoom;
        this.main_image = main_image;
        this.main_image_cite = main_image_cite;
        this.images = images;
        this.highlighted = highlighted;
        this.tags = tags;
        this.ratings_value = ratings_value;
        this.ratings_count = ratings_count;
    }

    /**
     * A partial attraction, with no city, for an article received in a shared itinerary.
     */
    public Attraction(Integer id, String name, Country country) {
        this.id = id;
        this.name = name;
        this.country = country;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public City getCity() {
        return city;
    }

    public Country getCountry() {
        return country;
    }

    public String getAuthors_string() {
        return authors_string;
    }

    public String getTopic() {
        return topic;
    }

    public String getYear_start() {
        return year_start;
    }

    public String getYear_finish() {
        return year_finish;
    }

    public String getOpening_time() {
        return opening_time;
    }

    public String getAddress() {
        return address;
    }

    public String getWeb() {
        return web;
    }

    public String getIntro() {
        return intro;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getMapZoom() {
        return map_zoom;
    }

    public String getMain_image() {
        return main_image;
    }

    public String getMain_image_cite() {
        return main_image_cite;
    }

    public String getImages() {
        return images;
    }

    /**
     * A null column value counts as not highlighted, so this never returns null.
     */
    public Boolean isHighlighted() {
        return highlighted != null && highlighted;
    }

    public Float getRatings_value() {
        return ratings_value;
    }

    public void setRatings_value(Float ratings_value) {
        this.ratings_value = ratings_value;
    }

    public Integer getRatings_count() {
        return ratings_count;
    }

    public void setRatings_count(Integer ratings_count) {
        this.ratings_count = ratings_count;
    }

    /**
     * A null column value counts as no rating, so this returns 0 rather than null.
     */
    public Integer getPersonal_rating() {
        return personal_rating == null ? 0 : personal_rating;
    }

    public void setPersonal_rating(Integer personal_rating) {
        this.personal_rating = personal_rating;
    }

    public Integer getId_favorite() {
        return id_favorite;
    }

    public void setId_favorite(Integer id_favorite) {
        this.id_favorite = id_favorite;
    }

    public Note getNote() {
        return note;
    }

    /**
     * Never returns null. The list is created once and kept, so additions by the caller stay on
     * this attraction.
     */
    public ArrayList<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    /**
     * The authors linked to this attraction through AttractionAuthor. Each author appears once,
     * even if the link is stored twice, and links without an author are skipped. Returns an empty
     * list when there are none or a query fails.
     */
    public List<Author> getAuthors(Context context) {
        List<Author> authors = new ArrayList<>();
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<AttractionAuthor, Integer> attractionAuthorDao = dbHelper.getAttractionAuthorDataDao();
            RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();

            QueryBuilder<AttractionAuthor, Integer> AAqb = attractionAuthorDao.queryBuilder();
            AAqb.selectColumns(AttractionAuthor.AUTHOR_ID_FIELD_NAME);
            AAqb.where().eq(AttractionAuthor.ATTRACTION_ID_FIELD_NAME, this.getId());
            List<AttractionAuthor> links = AAqb.query();

            List<Integer> authors_id = new ArrayList<>();
            for (AttractionAuthor aa : links) {
                // The foreign author carries only its id, which is all the IN list needs.
                if (aa.getAuthor() != null) {
                    authors_id.add(aa.getAuthor().getId());
                }
            }
            // The guard keeps an IN query with an empty list from being built.
            if (authors_id.size() > 0) {
                QueryBuilder<Author, Integer> Aqb = authorDao.queryBuilder();
                Aqb.where().in("id", authors_id);
                PreparedQuery<Author> query = Aqb.prepare();
                authors = authorDao.query(query);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("getAuthors", "No se pudieron obtener los autores de la obra");
        }
        return authors;
    }

    /**
     * Keeps at most one note per attraction: an existing note matched by type ATTRACTION and this
     * id is updated, otherwise a new one is built. The note is stored before the attraction update,
     * so the attraction's note column refers to a saved row.
     */
    public void addNote(Context context, String note_txt, String images) throws SQLException {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
        QueryBuilder<Note, Integer> qb = noteDao.queryBuilder();
        PreparedQuery<Note> pq = qb.where().eq("type", Article.ArticleType.ATTRACTION).and().eq("article_id", this.id).prepare();
        Note note = noteDao.queryForFirst(pq);
        if (note == null) {
            note = new Note(note_txt, Article.ArticleType.ATTRACTION, this.id, images);
        } else {
            note.setText(note_txt);
            note.setImages(images);
        }
        this.note = note;
        noteDao.createOrUpdate(note);
        dbHelper.addNote(this.getId(), Article.ArticleType.ATTRACTION, note_txt);
        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
        attractionDao.update(this);
    }

    /**
     * Asks for confirmation. Deleting, clearing the field and saving happen only inside the dialog
     * listener. getNote() must be non-null when it fires.
     */
    public void removeNote(final Activity activity, final Note_view view) {
        MessagesHelper.showAlertDialogSync(activity, "Eliminar nota", "¿Seguro desea eliminar la nota?", "Si", "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
                noteDao.delete(Attraction.this.getNote());
                // Cleared and saved so the attraction row no longer points at the deleted note.
                Attraction.this.note = null;
                RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                attractionDao.update(Attraction.this);
                view.getFragmentManager().popBackStackImmediate();
                MessagesHelper.toastMainThread(activity, "Nota eliminada correctamente");
            }
        });
    }

    /**
     * Needs itineraries to be filled. It does not query the database.
     */
    public boolean hasItineraries() {
        return itineraries.size() > 0;
    }

    /**
     * Appends the attraction after the current last item, e.g. last position 3 gives position 4.
     * The itinerary id must exist, since queryForId returns null otherwise.
     */
    public void addToItinerary(Context context, int itinerary_id) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = helper.getItineraryDataDao();
        Itinerary itinerary = itineraryDao.queryForId(itinerary_id);
        Integer last_position = ItineraryItem.getLastestPosition(context, itinerary);
        ItineraryItem item = new ItineraryItem(Article.ArticleType.ATTRACTION, this.id, last_position + 1);
        item.setAttraction(this);
        // Adding to the foreign collection inserts the item into the database.
        itinerary.articles.add(item);
        itineraryDao.update(itinerary);
    }

    /**
     * Uses the given position as is. Other items are not renumbered, so a position already taken
     * ends up shared.
     */
    public void addToItinerary(Context context, int itinerary_id, Integer position) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = helper.getItineraryDataDao();
        Itinerary itinerary = itineraryDao.queryForId(itinerary_id);
        ItineraryItem item = new ItineraryItem(Article.ArticleType.ATTRACTION, this.id, position);
        item.setAttraction(this);
        itinerary.articles.add(item);
        itineraryDao.update(itinerary);
    }

    /**
     * True if any of this attraction's itinerary items belongs to the itinerary with this id. Walks
     * the loaded collection; returns false on SQLException.
     */
    public boolean inItinerary(Context context, Integer itinerary_id, RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao) {
        boolean in = false;
        try {
            CloseableIterator<ItineraryItem> iterator = itineraries.closeableIterator();
            try {
                while (iterator.hasNext()) {
                    ItineraryItem ii = iterator.next();
                    if (ii.getItinerary().getId().equals(itinerary_id)) {
                        in = true;
                        break;
                    }
                }
            } finally {
                // Releases the underlying cursor, also after the break or an exception.
                iterator.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Deletes every item of that itinerary that points to this attraction, duplicates included. A
     * failure is only printed, never thrown.
     */
    public void removeFromItinerary(Context context, Integer itinerary_id) {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao = helper.getItineraryItemDataDao();
            DeleteBuilder<ItineraryItem, Integer> deleteBuilder = itineraryItemDao.deleteBuilder();
            deleteBuilder.where().eq("itinerary_id", itinerary_id).and().eq("attraction_id", this.getId());
            itineraryItemDao.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

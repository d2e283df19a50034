/*
 * Maps a city to the "cities" table through ORMLite, together with its country, its attraction and
 * event collections and an optional note. getAttractions and getEvents copy the related rows into
 * new lists and sort them before returning them. addNote and removeNote both change the note row
 * first and then update the city row, so the city's note column follows the change. The comments
 * list is held only in memory and is never stored.
 */
package com.ixtator.fadu.classes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

@DatabaseTable(tableName = "cities")
public class City {

    /**
     * The id is not generated, so it must be set before the row is created, as the full
     * constructor does.
     */
    @DatabaseField(id = true)
    private Integer id;


    /**
     * A city row cannot be saved without a country. Auto-refresh fills in the country's fields
     * whenever the city is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private Country country;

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
    private String name;


    @DatabaseField
    private Integer id_favorite;

    /**
     * ORMLite fills both collections when the city is read through a DAO. Because they are lazy,
     * reading them queries the database.
     */
    @ForeignCollectionField
    private ForeignCollection<Attraction> attractions;
    @ForeignCollectionField
    private ForeignCollection<Event> events;

    /**
     * Defaults to false for new objects, and has_highlighted() also treats a stored null as false.
     */
    @DatabaseField
    private Boolean has_highlighted = false;

    /**
     * This field has no DatabaseField, so comments are never persisted and are lost when the
     * object is reloaded.
     */
    private ArrayList<Comment> comments;

    /**
     * Without auto-refresh, a loaded city holds a Note with only its id filled in.
     */
    @DatabaseField(foreign = true)
    private Note note;

    public City(Integer id, String name, Country country, String intro, Double latitude, Double longitude,
                Integer map_zoom, String main_image, String main_image_cite, String images) {
        this.id=id;
        this.name=name;
        this.country=country;
        this.intro=intro;
        this.latitude=latitude;
        this.longitude=longitude;
        this.map_zoom=map_zoom;
        this.main_image=main_image;
        this.main_image_cite=main_image_cite;
        this.images=images;
    }

    public City(){}

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getMapZoom() {
        return map_zoom;
    }

    public void setMapZoom(Integer mapZoom) {
        this.map_zoom = mapZoom;
    }

    public String getMain_image() {
        return main_image;
    }

    public void setMain_image(String main_image) {
        this.main_image = main_image;
    }

    public String getMain_image_cite() {
        return main_image_cite;
    }

    public void setMain_image_cite(String main_image_cite) {
        this.main_image_cite = main_image_cite;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setId_favorite(Integer id_favorite) {
        this.id_favorite = id_favorite;
    }

    public Integer getId_favorite() {
        return id_favorite;
    }

    /**
     * The null check keeps a missing value from throwing on unboxing, so null reads as false.
     */
    public Boolean has_highlighted() {
        return this.has_highlighted!=null && this.has_highlighted;
    }

    public void setHas_highlighted(Boolean has_highlighted) {
        this.has_highlighted = has_highlighted;
    }

    /**
     * The list is created lazily, so callers always get a list they can add to, even on a fresh
     * object.
     */
    public ArrayList<Comment> getComments() {
        if(comments==null){
            comments = new ArrayList<>();
        }
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Refreshes the collection from the database, copies it into a new list and sorts that copy.
     * If the refresh throws an SQLException, the stack trace is printed and null is returned
     * instead of a list.
     */
    public ArrayList<Attraction> getAttractions(){
        ArrayList<Attraction> sortedList=null;
        try {
            attractions.refreshCollection();
            Collection<Attraction> arr = Collections.unmodifiableCollection(attractions);
            sortedList = new ArrayList<>(arr);
            // highlighted attractions first, then by name
            Collections.sort(sortedList, new Comparator<Attraction>() {
                public int compare(Attraction o1, Attraction o2) {
                    // Comparing o2 with o1 reverses the natural order. With Booleans, where false
                    // sorts before true, a highlighted attraction therefore comes before one that
                    // is not. For example, o1 false and o2 true gives true.compareTo(false) = 1,
                    // so o2 sorts first.
                    int c = o2.isHighlighted().compareTo(o1.isHighlighted());
                    if(c==0){
                        // The name only breaks ties within the same highlight group. Entries equal
                        // on both keys keep their relative order, because Collections.sort is
                        // stable.
                        c=o1.getName().compareTo(o2.getName());
                    }
                    return c;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sortedList;
    }

    /**
     * Unlike getAttractions, this does not refresh the collection. Events are sorted by ascending
     * getDate, and the caller gets a new list.
     */
    public ArrayList<Event> getEvents(){
        Collection<Event> arr = Collections.unmodifiableCollection(events);
        ArrayList<Event> sortedList = new ArrayList<Event>(arr);
        Collections.sort(sortedList, new Comparator<Event>() {
            public int compare(Event o1, Event o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        return sortedList;
    }

    public Note getNote() {
        return note;
    }

    /**
     * Reuses the note row already stored for this city, or builds a new one, and saves it. It then
     * calls dbHelper.addNote and finally updates the city so that its note column points at the
     * saved note.
     */
    public void addNote(Context context, String note_text, String images) throws SQLException {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
        QueryBuilder<Note, Integer> qb = noteDao.queryBuilder();
        // The note is looked up by article type CITY and this city's id, so repeated calls edit
        // the same row instead of adding new ones.
        PreparedQuery<Note> pq = qb.where().eq("type", Article.ArticleType.CITY).and().eq("article_id", id).prepare();
        Note new_note = noteDao.queryForFirst(pq);
        if( new_note == null){
            new_note = new Note(note_text, Article.ArticleType.CITY, id, images);
        }else{
            new_note.setText(note_text);
            new_note.setImages(images);
        }
        // The reference is set before cityDao.update, which is what writes the link into the city
        // row.
        this.note = new_note;
        noteDao.createOrUpdate(new_note);
        dbHelper.addNote(this.getId(), Article.ArticleType.CITY, note_text);
        RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
        cityDao.update(this);
    }

    /**
     * Nothing happens until the user confirms in the dialog. All deletion work runs inside the
     * positive-button listener.
     */
    public void removeNote(final Activity activity, final Note_view view){
        MessagesHelper.showAlertDialogSync(activity,
                "Eliminar nota",
                "¿Seguro desea eliminar la nota?",
                "Si",
                "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                        RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
                        // The note row is deleted first. The reference is then cleared and the
                        // city updated, so the stored city no longer points at the deleted note.
                        noteDao.delete(getNote());
                        note=null;
                        RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
                        cityDao.update(City.this);
                        // Pops the current back-stack entry immediately once the note is gone.
                        view.getFragmentManager().popBackStackImmediate();
                        MessagesHelper.toastMainThread(activity,"Nota eliminada correctamente");
                    }
                });
    }
}

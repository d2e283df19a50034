/*
 * Maps one event row of the "events" table through ORMLite and holds its descriptive fields, a
 * link to a user note and the itinerary items that point at it. Each instance method that touches
 * storage gets its DAOs from DatabaseHelper.getHelper: addNote finds or creates the event's Note,
 * saves it and then re-saves the event, while removeNote does the reverse after a confirmation
 * dialog. addToItinerary inserts ItineraryItem rows into an Itinerary's collection, inItinerary
 * scans this event's loaded items, and removeFromItinerary deletes matching item rows with one
 * query. The comments list lives only in memory.
 */
package com.ixtator.fadu.classes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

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
import java.util.Date;

@DatabaseTable(tableName = "events")
public class Event {

    /**
     * The id is a plain id column, not generated, so whoever builds an Event must supply it before
     * it is created in the table.
     */
    @DatabaseField(id = true)
    private Integer id;

    //Info fields
    @DatabaseField
    private String eventName;

    /**
     * Foreign without auto-refresh, so an event read from the DAO gets a Country holding only its
     * id until that Country is refreshed.
     */
    @DatabaseField(foreign = true)
    private Country country;

    /**
     * Auto-refresh makes ORMLite load the full City row whenever the event is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private City city;

    @DatabaseField
    private Date date;

    @DatabaseField
    private String access;

    @DatabaseField
    private String access_details;

    @DatabaseField
    private String web;

    @DatabaseField
    private String frequency;

    //Body info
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
    private Integer id_favorite;

    /**
     * Filled by ORMLite with the ItineraryItem rows that reference this event; it is only present
     * on events read through a DAO or given one through setItineraries.
     */
    @ForeignCollectionField
    ForeignCollection<ItineraryItem> itineraries;

    /**
     * Stores only the note's id column; addNote and removeNote keep this field and the column in
     * step by updating the event row.
     */
    @DatabaseField(foreign=true)
    private Note note;

    /**
     * Not annotated, so it is never read from or written to the table.
     */
    private ArrayList<Comment> comments;

    public Event(){
    }

    /**
     * Leaves note, id_favorite, itineraries and comments unset.
     */
    public Event(Integer id, String eventName, Country country, City city, Date date, String access, String access_details, String web, String frequency, String intro, Double latitude, Double longitude, Integer map_zoom, String main_image, String main_image_cite, String images) {
        this.id = id;
        this.eventName = eventName;
        this.country = country;
        this.city = city;
        this.date = date;
        this.access = access;
        this.access_details = access_details;
        this.web = web;
        this.frequency = frequency;
        this.intro = intro;
        this.latitude = latitude;
        this.longitude = longitude;
        this.map_zoom = map_zoom;
        this.main_image = main_image;
        this.main_image_cite = main_image_cite;
        this.images = images;
    }

    public Event(Integer id, String event_name, Country country) {
        this.id = id;
        this.eventName = event_name;
        this.country = country;
    }

    public Integer getId() {
        return id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getAccess_details() {
        return access_details;
    }

    public void setAccess_details(String access_details) {
        this.access_details = access_details;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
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

    public Integer getMap_zoom() {
        return map_zoom;
    }

    public void setMap_zoom(Integer map_zoom) {
        this.map_zoom = map_zoom;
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
        return this.images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public Note getNote(){
        return this.note;
    }

    public void setId_favorite(Integer id_favorite){
        this.id_favorite = id_favorite;
    }

    public Integer getId_favorite(){
        return this.id_favorite;
    }

    /**
     * Creates the list on first use, so callers never see null and items they add stay on this
     * object.
     */
    public ArrayList<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Reuses the existing EVENT note for this id if there is one, so an event keeps at most the
     * single note this query returns, and throws SQLException only from building the query.
     */
    public void addNote(Context context, String note_txt, String images) throws SQLException {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Note, Integer> noteDao = db.getNoteDataDao();
        QueryBuilder<Note, Integer> queryBuilder = noteDao.queryBuilder();
        // For example, event 12 matches the note whose type is EVENT and whose article_id is 12,
        // and only the first match is taken.
        PreparedQuery<Note> preparedQuery = queryBuilder.where().eq("type", Article.ArticleType.EVENT).and().eq("article_id", this.id).prepare();
        Note note = noteDao.queryForFirst(preparedQuery);
        if (note == null) {
            note = new Note(note_txt, Article.ArticleType.EVENT, this.id, images);
        } else {
            note.setText(note_txt);
            note.setImages(images);
        }
        this.note = note;
        // The note is written before the event update so that the event row stores the reference
        // to a saved note.
        noteDao.createOrUpdate(note);
        // Also hands the id, type and text to the helper's own addNote.
        db.addNote(this.getId(), Article.ArticleType.EVENT, note_txt);
        RuntimeExceptionDao<Event, Integer> eventDao = db.getEventDataDao();
        eventDao.update(this);
    }

    /**
     * Only asks for confirmation here; the deletion runs later in the listener passed to the
     * dialog helper.
     */
    public void removeNote(final Activity activity, final Note_view view){
        MessagesHelper.showAlertDialogSync(activity, "Eliminar nota", "¿Seguro desea eliminar la nota?", "Si", "No", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int pos){
                DatabaseHelper db = DatabaseHelper.getHelper(activity.getApplicationContext());
                RuntimeExceptionDao<Note, Integer> noteDao = db.getNoteDataDao();

                // Deletes the row held in the note field, so it relies on getNote() being set when
                // the dialog is answered.
                noteDao.delete(Event.this.getNote());
                // Cleared before the update below so the event row's note column is written empty.
                Event.this.note = null;
                RuntimeExceptionDao<Event, Integer> eventDao = db.getEventDataDao();
                eventDao.update(Event.this);
                // Leaves the note screen after deletion by popping the back stack of the
                // fragment's manager.
                view.getFragmentManager().popBackStackImmediate();

                MessagesHelper.toastMainThread(activity,"Nota eliminada correctamente");

            }
        });
    }

    public ForeignCollection<ItineraryItem> getItineraries(){
        return this.itineraries;
    }

    public void setItineraries(ForeignCollection<ItineraryItem> itineraries){
        this.itineraries = itineraries;
    }

    /**
     * Needs itineraries to be set; an Event built with new has no collection here.
     */
    public boolean hasItineraries(){
        return this.itineraries.size() > 0;
    }

    /**
     * Appends the event after the current last item, for example a last position of 3 gives the
     * new item position 4.
     */
    public void addToItinerary(Context context, int itinerary_id){
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = helper.getItineraryDataDao();
        Itinerary itinerary = itineraryDao.queryForId(itinerary_id);
        Integer last_position = ItineraryItem.getLastestPosition(context, itinerary);
        ItineraryItem item = new ItineraryItem(Article.ArticleType.EVENT, this.id, ++last_position);
        item.setEvent(this);
        // Adding to an ORMLite foreign collection inserts the item row in the database.
        itinerary.articles.add(item);
        itineraryDao.update(itinerary);
    }

    /**
     * Uses the caller's position as given and does not shift other items, so two items can share a
     * position.
     */
    public void addToItinerary(Context context, int itinerary_id, Integer position) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = helper.getItineraryDataDao();
        Itinerary itinerary = itineraryDao.queryForId(itinerary_id);
        ItineraryItem item = new ItineraryItem(Article.ArticleType.EVENT, this.id, position);
        item.setEvent(this);
        itinerary.articles.add(item);
        itineraryDao.update(itinerary);
    }

    /**
     * Answers from the items loaded on this event; it returns true at the first item whose
     * itinerary id equals id, and false if none match.
     */
    public boolean inItinerary(Context context, Integer id, RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao){
        boolean itinerary_exists = false;
        try {
            CloseableIterator<ItineraryItem> iterator = this.itineraries.closeableIterator();

            while (iterator.hasNext()) {
                ItineraryItem item = iterator.next();

                if (item.getItinerary().getId().equals(id)) {
                    itinerary_exists = true;
                    break;
                }
            }
            // Closing the iterator releases the database cursor it holds; an SQLException is
            // printed and the result found so far is returned.
            iterator.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return itinerary_exists;
    }

    /**
     * Deletes every item row that links this event to that itinerary in one statement, so
     * duplicate entries all go.
     */
    public void removeFromItinerary(Context context, Integer id){
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao = helper.getItineraryItemDataDao();
            DeleteBuilder<ItineraryItem, Integer> deleteBuilder = itineraryItemDao.deleteBuilder();
            deleteBuilder.where().eq("itinerary_id", id).and().eq("event_id", this.getId());
            itineraryItemDao.delete(deleteBuilder.prepare());
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

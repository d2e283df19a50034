/*
 * Maps a country to the "countries" table through ORMLite, holding descriptive data, release
 * counters, a downloaded flag, a lazy cities collection and an optional note. Instance methods
 * read related data: cities sorted by name, attractions queried by country, and landscapes
 * resolved through the countries_landscapes join table. addNote and removeNote follow the same
 * order as in City, changing the note row first and then updating the country row so its note
 * column matches. The static getOutdated counts downloaded countries whose local release is older
 * than the remote release.
 */
package com.ixtator.fadu.classes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.ColumnArg;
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
import java.util.List;

@DatabaseTable(tableName = "countries")
public class Country {
    /**
     * The database assigns the id when the row is created. setId lets a caller set it by hand.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(canBeNull = true)
    private Integer id_favorite;

    @DatabaseField
    private String code;
    @DatabaseField
    private String short_name;

    @DatabaseField
    private String capital;
    @DatabaseField
    private String main_image;

    /**
     * The local and remote release counters are compared column against column in getOutdated. The
     * short constructor starts both at 0, so a new summary row does not count as outdated.
     */
    @DatabaseField
    private Integer current_local_release;

    @DatabaseField
    private Integer current_remote_release;

    /**
     * Defaults to false, and isDownloaded also reads a stored null as false.
     */
    @DatabaseField
    private Boolean downloaded = false;

    /**
     * This is a stored count set by the short constructor. It is not computed from the cities
     * collection.
     */
    @DatabaseField
    private Integer cities_count = 0;

    @DatabaseField
    private String official_name;
    @DatabaseField
    private Integer population;
    @DatabaseField
    private Double area;
    @DatabaseField
    private String official_languages;
    @DatabaseField
    private String currency;
    @DatabaseField
    private String intro;
    @DatabaseField
    private Double latitude;
    @DatabaseField
    private Double longitude;
    @DatabaseField
    private Integer mapZoom;
    @DatabaseField
    private String main_image_cite;
    @DatabaseField
    private String images;
    @DatabaseField
    private Integer position;
    /**
     * As a primitive boolean, it is false unless set.
     */
    @DatabaseField
    private boolean has_landscapes;


    /**
     * Nullable, and since it is not auto-refreshed, a loaded country holds a Note with only its id
     * set.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private Note note;

    /**
     * The collection is lazy, so it is only queried when read. ORMLite fills it only on objects
     * loaded through a DAO.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<City> cities;

    /**
     * Kept in memory only, with no column behind it.
     */
    private ArrayList<Comment> comments;

    /**
     * This constructor leaves cities_count at its default of 0 and has_landscapes at false.
     */
    public Country(String code, String official_name, String short_name, String capital, Integer population, Double area,
                   String official_languages, String currency, String intro, Double latitude, Double longitude, Integer mapZoom,
                   String main_image, String main_image_cite, String images, Integer position, Integer local_release, Integer remote_release,
                   Boolean downloaded) {
        this.code = code;
        this.official_name = official_name;
        this.short_name = short_name;
        this.capital = capital;
        this.population = population;
        this.area = area;
        this.official_languages = official_languages;
        this.currency = currency;
        this.intro = intro;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapZoom = mapZoom;
        this.main_image = main_image;
        this.main_image_cite = main_image_cite;
        this.images = images;
        this.position = position;
        this.current_local_release = local_release;
        this.current_remote_release = remote_release;
        this.downloaded = downloaded;
    }

    public Country(){
    }

    /**
     * Summary constructor used for list entries. It explicitly zeroes both release counters and
     * marks the country as not downloaded.
     */
    public Country(String code, String short_name, String capital, String main_image, Integer cities_count) {
        this.code = code;
        this.short_name = short_name;
        this.capital = capital;
        this.main_image = main_image;
        this.cities_count = cities_count;
        this.current_local_release=0;
        this.current_remote_release=0;
        this.downloaded=false;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public String getOfficial_name() {
        return official_name;
    }

    public void setOfficial_name(String official_name) {
        this.official_name = official_name;
    }

    public String getShort_name() {
        return short_name;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public String getCapital() {
        return capital;
    }

    public void setCapital(String capital) {
        this.capital = capital;
    }

    public Integer getPopulation() {
        return population;
    }

    public void setPopulation(Integer population) {
        this.population = population;
    }

    public Double getArea() {
        return area;
    }

    public void setArea(Double area) {
        this.area = area;
    }

    public String getOfficial_languages() {
        return official_languages;
    }

    public void setOfficial_languages(String official_languages) {
        this.official_languages = official_languages;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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
        return mapZoom;
    }

    public void setMapZoom(Integer mapZoom) {
        this.mapZoom = mapZoom;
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

    /**
     * Lazily creates the list, so the result is never null.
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
     * Copies the lazy collection into a new list sorted by name. It does not refresh the
     * collection first.
     */
    public ArrayList<City> getCities() {
        Collection<City> arr = Collections.unmodifiableCollection(cities);
        ArrayList<City> sortedList = new ArrayList<City>(arr);
        Collections.sort(sortedList, new Comparator<City>() {
            public int compare(City o1, City o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return sortedList;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public boolean hasLandscapes() {
        return has_landscapes;
    }

    public void setHasLandscapes(boolean hasLandscapes){
        this.has_landscapes=hasLandscapes;
    }

    public void setId_favorite(Integer id_favorite) {
        this.id_favorite = id_favorite;
    }

    public Integer getId_favorite() {
        return id_favorite;
    }

    public Integer get_current_local_release() {
        return current_local_release;
    }
    public void setCurrent_local_release(int num) {
        this.current_local_release=num;
    }

    public Integer get_current_remote_release() {
        return current_remote_release;
    }
    public void setCurrent_remote_release(int num) {
        this.current_remote_release=num;
    }

    public Boolean isDownloaded() {
        return downloaded!=null && downloaded;
    }

    public void set_downloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Integer getCities_count() {
        return cities_count;
    }

    public void setCities_count(Integer cities_count) {
        this.cities_count = cities_count;
    }

    /**
     * Resolves landscapes in two queries. The first reads the join rows for this country, and the
     * second loads the Landscape rows whose ids appear in them.
     */
    public List<Landscape> getLandscapes(Context context){
        List<Landscape> landscapes=null;
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<CountryLandscape, Integer> countryLandscapeDao = dbHelper.getCountryLandscapeDataDao();
            RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
            QueryBuilder<CountryLandscape,Integer> LCqb = countryLandscapeDao.queryBuilder();
            // Only the landscape_id column is selected, so each CountryLandscape comes back with
            // just its landscape reference set.
            LCqb.selectColumns(CountryLandscape.LANDSCAPE_ID_FIELD_NAME);
            // The country_code column stores the foreign Country's key, so it is matched against
            // this country's id.
            LCqb.where().eq(CountryLandscape.COUNTRY_ID_FIELD_NAME,this.getId());
            List<CountryLandscape> countryLandscapes=LCqb.query();
            // When there are no join rows, the method returns null rather than an empty list.
            if(countryLandscapes.size()>0){
                List<Integer> landscapes_id = new ArrayList<>();
                for (CountryLandscape cl: countryLandscapes) {
                    // Refreshing loads the full landscape row behind the foreign reference before
                    // its id is collected.
                    landscapeDao.refresh(cl.getLandscape());
                    landscapes_id.add(cl.getLandscape().getId());
                }
                QueryBuilder<Landscape,Integer> Lqb = landscapeDao.queryBuilder();
                // A single IN query fetches all matching landscapes at once. For ids [3, 7] it
                // builds roughly "id IN (3, 7)".
                Lqb.where().in("id",landscapes_id);
                PreparedQuery<Landscape> query = Lqb.prepare();
                landscapes = landscapeDao.query(query);
            }
        } catch (Exception e) {
            Log.d("getLandscapes","No se pudieron obtener los paisajes del país");
        }
        return landscapes;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    /**
     * Queries attractions whose country_id column matches this country. ORMLite stores the foreign
     * object's id in that column. The results are sorted by name, and on an SQLException null is
     * returned.
     */
    public List<Attraction> getAttractions(Context context){
        List<Attraction> list = null;
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
        QueryBuilder<Attraction, Integer> qb = attractionDao.queryBuilder();
        try {
            PreparedQuery<Attraction> aq = qb.where().eq("country_id", this).prepare();
            list = attractionDao.query(aq);
            Collections.sort(list, new Comparator<Attraction>() {
                public int compare(Attraction o1, Attraction o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Finds or creates the single note with type COUNTRY and this country's id, then saves it and
     * calls dbHelper.addNote. It then updates the country row so its note column holds the note.
     */
    public void addNote(Context context, String noteStr, String images) throws SQLException {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
        QueryBuilder<Note, Integer> qb = noteDao.queryBuilder();
        PreparedQuery<Note> pq = qb.where().eq("type", Article.ArticleType.COUNTRY).and().eq("article_id", id).prepare();
        Note note = noteDao.queryForFirst(pq);
        if( note == null){
            note = new Note(noteStr, Article.ArticleType.COUNTRY, id, images);
        }else{
            note.setText(noteStr);
            note.setImages(images);
        }
        // Assigning the field before countryDao.update is what persists the link from the country
        // to the note.
        this.note = note;
        noteDao.createOrUpdate(note);
        dbHelper.addNote(this.getId(), Article.ArticleType.COUNTRY, noteStr);
        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
        countryDao.update(this);
    }

    /**
     * Asks the user for confirmation first. Only the positive listener deletes the note, clears
     * the field, updates the country and closes the current back-stack entry.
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
                        noteDao.delete(getNote());
                        note=null;
                        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                        countryDao.update(Country.this);
                        view.getFragmentManager().popBackStackImmediate();
                        MessagesHelper.toastMainThread(activity,"Nota eliminada correctamente");
                    }
                });
    }

    /**
     * Returns how many countries need an update. If the query throws an SQLException, it returns
     * 0.
     */
    public static Integer getOutdated(Activity activity){
        Integer outdated=0;
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
            RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
            QueryBuilder<Country, Integer> countryQB = countryDao.queryBuilder();
            // downloaded countries whose local release is behind the remote one
            outdated = (int) countryQB.where().lt("current_local_release", new ColumnArg("current_remote_release"))
                    .and().eq("downloaded",true).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return outdated;
    }
}

package com.ixtator.fadu.classes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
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
 * Row of the "author" table. The id comes from the server (id = true), so it must be set before
 * the row is created. Attractions are linked through AttractionAuthor.
 */
@DatabaseTable(tableName = "author")
public class Author {

    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String type;

    @DatabaseField
    private String name;

    @DatabaseField
    private String surname;

    /**
     * Null when the author's city is not one of the downloaded cities. city_name keeps the name as
     * received.
     */
    @DatabaseField(foreign = true)
    private City city;

    @DatabaseField
    private String city_name;

    /**
     * Stored as the country's id only, and null when the author's country is not stored locally.
     * Callers refresh it before reading its fields.
     */
    @DatabaseField(foreign = true)
    private Country country;

    @DatabaseField
    private String country_name;

    @DatabaseField
    private String birth_date;

    @DatabaseField
    private String death_date;

    @DatabaseField
    private String webpage;

    @DatabaseField
    private String social_media;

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
    private Integer id_favorite;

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

    public Author() {
        // Needed by ORMLite
    }

    public Author(Integer id, String type, String name, String surname, City city, String city_name, Country country,
                  String country_name, String birth_date, String death_date, String webpage, String social_media,
                  String intro, Double latitude, Double longitude, Integer map_zoom, String main_image,
                  String main_image_cite) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.surname = surname;
        this.city = city;
        this.city_name = city_name;
        this.country = country;
        this.country_name = country_name;
        this.birth_date = birth_date;
        this.death_date = death_date;
        this.webpage = webpage;
        this.social_media = social_media;
        this.intro = intro;
        this.latitude = latitude;
        this.longitude = longitude;
        this.map_zoom = map_zoom;
        this.main_image = main_image;
        this.main_image_cite = main_image_cite;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getCityName() {
        return city_name;
    }

    public Country getCountry() {
        return country;
    }

    public String getCountryName() {
        return country_name;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public String getDeath_date() {
        return death_date;
    }

    public String getWebpage() {
        return webpage;
    }

    public String getSocial_media() {
        return social_media;
    }

    public String getIntro() {
        return intro;
    }

    public String getMain_image() {
        return main_image;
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
     * this author.
     */
    public ArrayList<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    /**
     * The attractions linked to this author through AttractionAuthor, sorted by name. Each
     * attraction appears once, even if the link is stored twice. Returns an empty list when there
     * are none or a query fails.
     */
    public List<Attraction> getAttractions(Context context) {
        List<Attraction> attractions = new ArrayList<>();
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
            RuntimeExceptionDao<AttractionAuthor, Integer> attractionAuthorDao = dbHelper.getAttractionAuthorDataDao();
            RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();

            QueryBuilder<AttractionAuthor, Integer> AAqb = attractionAuthorDao.queryBuilder();
            AAqb.selectColumns(AttractionAuthor.ATTRACTION_ID_FIELD_NAME);
            AAqb.where().eq(AttractionAuthor.AUTHOR_ID_FIELD_NAME, this.getId());
            List<AttractionAuthor> links = AAqb.query();

            List<Integer> attractions_id = new ArrayList<>();
            for (AttractionAuthor aa : links) {
                // The foreign attraction carries only its id, which is all the IN list needs.
                if (aa.getAttraction() != null) {
                    attractions_id.add(aa.getAttraction().getId());
                }
            }
            // The guard keeps an IN query with an empty list from being built.
            if (attractions_id.size() > 0) {
                QueryBuilder<Attraction, Integer> Aqb = attractionDao.queryBuilder();
                Aqb.orderBy("name", true).where().in("id", attractions_id);
                PreparedQuery<Attraction> query = Aqb.prepare();
                attractions = attractionDao.query(query);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("getAttractions", "No se pudieron obtener las obras del autor");
        }
        return attractions;
    }

    /**
     * Keeps at most one note per author: an existing note matched by type AUTHOR and this id is
     * updated, otherwise a new one is built. The note is stored before the author update, so the
     * author's note column refers to a saved row.
     */
    public void addNote(Context context, String note_txt, String images) throws SQLException {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();
        QueryBuilder<Note, Integer> qb = noteDao.queryBuilder();
        PreparedQuery<Note> pq = qb.where().eq("type", Article.ArticleType.AUTHOR).and().eq("article_id", this.id).prepare();
        Note note = noteDao.queryForFirst(pq);
        if (note == null) {
            note = new Note(note_txt, Article.ArticleType.AUTHOR, this.id, images);
        } else {
            note.setText(note_txt);
            note.setImages(images);
        }
        this.note = note;
        noteDao.createOrUpdate(note);
        dbHelper.addNote(this.getId(), Article.ArticleType.AUTHOR, note_txt);
        RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
        authorDao.update(this);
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
                noteDao.delete(Author.this.getNote());
                // Cleared and saved so the author row no longer points at the deleted note.
                Author.this.note = null;
                RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
                authorDao.update(Author.this);
                view.getFragmentManager().popBackStackImmediate();
                MessagesHelper.toastMainThread(activity, "Nota eliminada correctamente");
            }
        });
    }
}

package com.ixtator.fadu.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.AttractionAuthor;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.CountryLandscape;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.classes.PendingComment;
import com.ixtator.fadu.classes.PendingRating;

import java.sql.SQLException;
import java.util.List;

/**
 * Database helper class used to manage the creation and upgrading of the database. This class also provides
 * the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "ixtator.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 33;

    // the DAO object we use to access the Country table
    private Dao<Country, Integer> countryDao = null;
    /**
     * Each table has a checked Dao and a RuntimeExceptionDao. Both are created on first use by
     * their getters and reset to null by close().
     */
    private RuntimeExceptionDao<Country, Integer> countryRuntimeDao = null;

    // the DAO object we use to access the City table
    private Dao<City, Integer> cityDao = null;
    private RuntimeExceptionDao<City, Integer> cityRuntimeDao = null;

    // the DAO object we use to access the Author table
    private Dao<Author, Integer> authorDao = null;
    private RuntimeExceptionDao<Author, Integer> authorRuntimeDao = null;

    // the DAO object we use to access the Landscape table
    private Dao<Landscape, Integer> landscapeDao = null;
    private RuntimeExceptionDao<Landscape, Integer> landscapeRuntimeDao = null;

    // the DAO object we use to access the Attraction table
    private Dao<Attraction, Integer> attractionDao = null;
    private RuntimeExceptionDao<Attraction, Integer> attractionRuntimeDao = null;

    // the DAO object we use to access the Event table
    private Dao<Event, Integer> eventDao = null;
    private RuntimeExceptionDao<Event, Integer> eventRuntimeDao = null;

    // the DAO object we use to access the itinerary table
    private Dao<Itinerary, Integer> itineraryDao = null;
    private RuntimeExceptionDao<Itinerary, Integer> itineraryRuntimeDao = null;

    // the DAO object we use to access the favorites table
    private Dao<Favorite, Integer> favoriteDao = null;
    private RuntimeExceptionDao<Favorite, Integer> favoriteRuntimeDao = null;

    // the DAO object we use to access the CountryLandscape table
    private Dao<CountryLandscape, Integer> countryLandscapeDao = null;
    private RuntimeExceptionDao<CountryLandscape, Integer> countryLandscapeRuntimeDao = null;

    // the DAO object we use to access the AttractionAuthor table
    private Dao<AttractionAuthor, Integer> attractionAuthorDao = null;
    private RuntimeExceptionDao<AttractionAuthor, Integer> attractionAuthorRuntimeDao = null;

    // the DAO object we use to access the Note table
    private Dao<Note, Integer> noteDao = null;
    private RuntimeExceptionDao<Note, Integer> noteRuntimeDao = null;

    // the DAO object we use to access the itineraryItems table
    private Dao<ItineraryItem, Integer> itineraryItemDao = null;
    private RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemRuntimeDao = null;

    // the DAO object we use to access the News table
    private Dao<News, Integer> newsDao = null;
    private RuntimeExceptionDao<News, Integer> newsRuntimeDao = null;

    // the DAO object we use to access the PendingComment table
    private Dao<PendingComment, Integer> pendingCommentsDao = null;
    private RuntimeExceptionDao<PendingComment, Integer> pendingCommentsRuntimeDao = null;

    /**
     * The DAO objects we use to access the PendingRating table.
     */
    private Dao<PendingRating, Integer> pendingRatingDao = null;
    private RuntimeExceptionDao<PendingRating, Integer> pendingRatingRuntimeDao = null;

    public DatabaseHelper(Context context) {
        // Table definitions come from the generated ormlite_config resource instead of reflection.
        // That file must be regenerated whenever an entity's fields change.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }


    /**
     * Helper pattern to get the DatabaseHelper instance.
     *
     * @return Databasehelper instance
     */
    public static DatabaseHelper getHelper(Context context) {
        // Returns the shared, reference-counted helper. Each caller must release it through
        // OpenHelperManager so the connection can close.
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Creating tables based on class definitions
            TableUtils.createTableIfNotExists(connectionSource, Country.class);
            TableUtils.createTableIfNotExists(connectionSource, City.class);
            TableUtils.createTableIfNotExists(connectionSource, Author.class);
            TableUtils.createTableIfNotExists(connectionSource, Landscape.class);
            TableUtils.createTableIfNotExists(connectionSource, Attraction.class);
            TableUtils.createTableIfNotExists(connectionSource, Event.class);
            TableUtils.createTableIfNotExists(connectionSource, Itinerary.class);
            TableUtils.createTableIfNotExists(connectionSource, Favorite.class);
            TableUtils.createTableIfNotExists(connectionSource, CountryLandscape.class);
            TableUtils.createTableIfNotExists(connectionSource, AttractionAuthor.class);
            TableUtils.createTableIfNotExists(connectionSource, Note.class);
            TableUtils.createTableIfNotExists(connectionSource, ItineraryItem.class);
            TableUtils.createTableIfNotExists(connectionSource, News.class);
            TableUtils.createTableIfNotExists(connectionSource, PendingComment.class);
            TableUtils.createTableIfNotExists(connectionSource, PendingRating.class);
            // table_search is created only here, with IF NOT EXISTS.
            db.execSQL(FTS_TABLE_CREATE);

            Log.d("Database --------------", "Tablas creadas");
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // Rethrown so opening the database fails instead of continuing with a partial schema.
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d("***************", "*****************************************************");
        // Logs the constant target version, not the version being upgraded from.
        Log.d("***************DATABASE", "ON UPGRADE N:" + DATABASE_VERSION + " ***************");
        Log.d("***************", "*****************************************************");

        try {
            // The Country DAO is used only for executeRaw. Raw statements are not tied to the
            // DAO's table, so it can alter any table here.
            RuntimeExceptionDao<Country, Integer> dao = getCountryDataDao();
            boolean exists;

            // agregando nueva columna de contadores y releases
            exists = existsColumnInTable(db, "countries", "current_local_release");
            if(!exists){
                dao.executeRaw("ALTER TABLE countries ADD COLUMN current_local_release int DEFAULT 0");
            }
            exists = existsColumnInTable(db, "countries", "current_remote_release");
            if(!exists){
                dao.executeRaw("ALTER TABLE countries ADD COLUMN current_remote_release int DEFAULT 0");
            }
            exists = existsColumnInTable(db, "countries", "downloaded");
            if(!exists){
                dao.executeRaw("ALTER TABLE countries ADD COLUMN downloaded int DEFAULT 0");
            }
            exists = existsColumnInTable(db, "countries", "cities_count");
            if(!exists){
                dao.executeRaw("ALTER TABLE countries ADD COLUMN cities_count int DEFAULT 0");
            }

            exists = existsColumnInTable(db, "notes", "images");
            if(!exists){
                // No default, so existing notes read NULL for images.
                dao.executeRaw("ALTER TABLE notes ADD COLUMN images Text");
            }

            exists = existsColumnInTable(db, "attractions", "highlighted");
            if(!exists){
                dao.executeRaw("ALTER TABLE attractions ADD COLUMN highlighted int DEFAULT 0");
            }

            exists = existsColumnInTable(db, "author", "city_name");
            if(!exists){
                // Existing authors get NULL here until their data is rewritten.
                dao.executeRaw("ALTER TABLE author ADD COLUMN city_name varchar DEFAULT NULL");
            }

            exists = existsColumnInTable(db, "author", "country_name");
            if(!exists){
                dao.executeRaw("ALTER TABLE author ADD COLUMN country_name varchar DEFAULT NULL");
            }

            String create_query = printTableColumns(db, "attractions");
            Log.d("CreateQuery", create_query);
            // SQLite's ALTER TABLE cannot drop a NOT NULL constraint, so the table is rebuilt
            // under a temporary name. The check reads the stored CREATE text. After one rebuild
            // that text no longer contains this phrase, so the branch runs at most once per
            // install. If the table is missing, the text is "" and nothing happens.
            if(create_query.contains("`country_id` INTEGER NOT NULL")){
                // eliminando la tabla temporal por si ya existe
                dao.executeRaw("DROP TABLE IF EXISTS attractions2");
                // creando la tabla nueva sin la restriccion NOT NULL en country_id
                dao.executeRaw("CREATE TABLE `attractions2` (`address` VARCHAR , `authors_string` VARCHAR , `city_id` INTEGER, `country_id` INTEGER, `id` INTEGER , `id_favorite` INTEGER , `images` VARCHAR , `intro` VARCHAR , `latitude` DOUBLE PRECISION , `longitude` DOUBLE PRECISION , `main_image` VARCHAR , `main_image_cite` VARCHAR , `map_zoom` INTEGER , `name` VARCHAR , `note_id` INTEGER , `opening_time` VARCHAR , `topic` VARCHAR , `web` VARCHAR , `year_finish` VARCHAR , `year_start` VARCHAR , highlighted int DEFAULT 0, PRIMARY KEY (`id`) )");
                // INSERT ... SELECT * copies columns by position, not by name. The old attractions
                // table must have exactly the 21 columns of attractions2, in the same order, with
                // highlighted last. That is why the highlighted column is added above, before this
                // step, and why tags and the ratings columns are added only after it. Moving any
                // of those ALTERs above the rebuild would make the column counts differ.
                dao.executeRaw("INSERT INTO attractions2 SELECT * FROM attractions");
                dao.executeRaw("DROP TABLE IF EXISTS attractions");
                dao.executeRaw("ALTER TABLE attractions2 RENAME TO attractions");
            }

            exists = existsColumnInTable(db, "attractions", "tags");
            if(!exists){
                dao.executeRaw("ALTER TABLE attractions ADD COLUMN tags varchar DEFAULT NULL");
            }

            exists = existsColumnInTable(db, "ItineraryItem", "position");
            if(!exists){
                dao.executeRaw("ALTER TABLE ItineraryItem ADD COLUMN position int DEFAULT 0");
            }

            exists = existsColumnInTable(db, "cities", "has_highlighted");
            if(!exists){
                dao.executeRaw("ALTER TABLE cities ADD COLUMN has_highlighted int DEFAULT 0");
            }

            exists = existsColumnInTable(db, "attractions", "ratings_count");
            if(!exists){
                dao.executeRaw("ALTER TABLE attractions ADD COLUMN ratings_count int DEFAULT 0");
            }

            exists = existsColumnInTable(db, "attractions", "ratings_value");
            if(!exists){
                dao.executeRaw("ALTER TABLE attractions ADD COLUMN ratings_value FLOAT DEFAULT 0");
            }

            exists = existsColumnInTable(db, "attractions", "personal_rating");
            if(!exists){
                dao.executeRaw("ALTER TABLE attractions ADD COLUMN personal_rating int DEFAULT 0");
            }

            // dropping news table and creating
            TableUtils.dropTable(connectionSource, News.class, true);
            TableUtils.createTableIfNotExists(connectionSource, News.class);

            // PendingComment and PendingRating tables are created on upgrade only if absent, so
            // their existing rows survive.
            TableUtils.createTableIfNotExists(connectionSource, PendingComment.class);
            TableUtils.createTableIfNotExists(connectionSource, PendingRating.class);

        } catch (Exception e) {
            // Any failure aborts the upgrade. The platform runs onUpgrade in a transaction, so the
            // schema changes roll back and the stored version stays old.
            throw new RuntimeException(e);
        }
    }

    /**
     *  Retorno el query que generó la tabla para poder analizar las restricciones
     */
    private String printTableColumns (SQLiteDatabase inDatabase, String inTable) {

        Cursor mCursor = null;

        try {
            // Returns the sql column of the table's sqlite_master row, which is the CREATE
            // statement as stored. If there is no such row, reading the empty cursor throws, and
            // the method returns "".
            mCursor = inDatabase.rawQuery("SELECT * FROM sqlite_master WHERE name = '" + inTable + "'", null);

            int sindex = mCursor.getColumnIndex("sql");

            if (mCursor != null) {
                mCursor.moveToFirst();
                return mCursor.getString(sindex);
            }
        } catch (Exception exception) {
            // Something went wrong. Missing the database? The table?
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return "";
    }


    /**
     * Check if a particular column exists inside the specified table
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column layout
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception exception) {
            // Something went wrong. Missing the database? The table?
            Log.d("..- existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + exception.getMessage());
            return false;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    /**
     * Returns the Database Version
     */
    public int getDatabaseVersion(){
        return DATABASE_VERSION;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Country, Integer> getCountryDao() throws SQLException {
        // Created once and reused until close() clears it.
        if (countryDao == null) {
            countryDao = getDao(Country.class);
        }
        return countryDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Country, Integer> getCountryDataDao() {
        // Same table as getCountryDao, but SQLException is rethrown unchecked, so callers need no
        // try block.
        if (countryRuntimeDao == null) {
            countryRuntimeDao = getRuntimeExceptionDao(Country.class);
        }
        return countryRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<City, Integer> getCityDao() throws SQLException {
        if (cityDao == null) {
            cityDao = getDao(City.class);
        }
        return cityDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<City, Integer> getCityDataDao() {
        if (cityRuntimeDao == null) {
            cityRuntimeDao = getRuntimeExceptionDao(City.class);
        }
        return cityRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Author, Integer> getAuthorDao() throws SQLException {
        if (authorDao == null) {
            authorDao = getDao(Author.class);
        }
        return authorDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Author, Integer> getAuthorDataDao() {
        if (authorRuntimeDao == null) {
            authorRuntimeDao = getRuntimeExceptionDao(Author.class);
        }
        return authorRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Landscape, Integer> getLandscapeDao() throws SQLException {
        if (landscapeDao == null) {
            landscapeDao = getDao(Landscape.class);
        }
        return landscapeDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Landscape, Integer> getLandscapeDataDao() {
        if (landscapeRuntimeDao == null) {
            landscapeRuntimeDao = getRuntimeExceptionDao(Landscape.class);
        }
        return landscapeRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Attraction, Integer> getAttractionDao() throws SQLException {
        if (attractionDao == null) {
            attractionDao = getDao(Attraction.class);
        }
        return attractionDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Attraction, Integer> getAttractionDataDao() {
        if (attractionRuntimeDao == null) {
            attractionRuntimeDao = getRuntimeExceptionDao(Attraction.class);
        }
        return attractionRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Event, Integer> getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = getDao(Event.class);
        }
        return eventDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Event, Integer> getEventDataDao() {
        if (eventRuntimeDao == null) {
            eventRuntimeDao = getRuntimeExceptionDao(Event.class);
        }
        return eventRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Itinerary, Integer> getItineraryDao() throws SQLException {
        if (itineraryDao == null) {
            itineraryDao = getDao(Itinerary.class);
        }
        return itineraryDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Itinerary, Integer> getItineraryDataDao() {
        if (itineraryRuntimeDao == null) {
            itineraryRuntimeDao = getRuntimeExceptionDao(Itinerary.class);
        }
        return itineraryRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Favorite, Integer> getFavoriteDao() throws SQLException {
        if (favoriteDao == null) {
            favoriteDao = getDao(Favorite.class);
        }
        return favoriteDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Favorite, Integer> getFavoriteDataDao() {
        if (favoriteRuntimeDao == null) {
            favoriteRuntimeDao = getRuntimeExceptionDao(Favorite.class);
        }
        return favoriteRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<CountryLandscape, Integer> getCountryLandscapeDao() throws SQLException {
        if (countryLandscapeDao == null) {
            countryLandscapeDao = getDao(CountryLandscape.class);
        }
        return countryLandscapeDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<CountryLandscape, Integer> getCountryLandscapeDataDao() {
        if (countryLandscapeRuntimeDao == null) {
            countryLandscapeRuntimeDao = getRuntimeExceptionDao(CountryLandscape.class);
        }
        return countryLandscapeRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<AttractionAuthor, Integer> getAttractionAuthorDao() throws SQLException {
        if (attractionAuthorDao == null) {
            attractionAuthorDao = getDao(AttractionAuthor.class);
        }
        return attractionAuthorDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<AttractionAuthor, Integer> getAttractionAuthorDataDao() {
        if (attractionAuthorRuntimeDao == null) {
            attractionAuthorRuntimeDao = getRuntimeExceptionDao(AttractionAuthor.class);
        }
        return attractionAuthorRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<Note, Integer> getNoteDao() throws SQLException {
        if (noteDao == null) {
            noteDao = getDao(Note.class);
        }
        return noteDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<Note, Integer> getNoteDataDao() {
        if (noteRuntimeDao == null) {
            noteRuntimeDao = getRuntimeExceptionDao(Note.class);
        }
        return noteRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<ItineraryItem, Integer> getItineraryItemDao() throws SQLException {
        if (itineraryItemDao == null) {
            itineraryItemDao = getDao(ItineraryItem.class);
        }
        return itineraryItemDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<ItineraryItem, Integer> getItineraryItemDataDao() {
        if (itineraryItemRuntimeDao == null) {
            itineraryItemRuntimeDao = getRuntimeExceptionDao(ItineraryItem.class);
        }
        return itineraryItemRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<News, Integer> getNewsDao() throws SQLException {
        if (newsDao == null) {
            newsDao = getDao(News.class);
        }
        return newsDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<News, Integer> getNewsDataDao() {
        if (newsRuntimeDao == null) {
            newsRuntimeDao = getRuntimeExceptionDao(News.class);
        }
        return newsRuntimeDao;
    }

    /**
     * Returns the Database Dao
     */
    public Dao<PendingComment, Integer> getPendingCommentsDao() throws SQLException {
        if (pendingCommentsDao == null) {
            pendingCommentsDao = getDao(PendingComment.class);
        }
        return pendingCommentsDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<PendingComment, Integer> getPendingCommentsDataDao() {
        if (pendingCommentsRuntimeDao == null) {
            pendingCommentsRuntimeDao = getRuntimeExceptionDao(PendingComment.class);
        }
        return pendingCommentsRuntimeDao;
    }

    /**
     * Returns the cached PendingRating Dao, creating it on first call. It throws SQLException if
     * ORMLite cannot build it.
     */
    public Dao<PendingRating, Integer> getPendingRatingDao() throws SQLException {
        if (pendingRatingDao == null) {
            pendingRatingDao = getDao(PendingRating.class);
        }
        return pendingRatingDao;
    }

    /**
     * Returns the Database RuntimeExceptionDao
     */
    public RuntimeExceptionDao<PendingRating, Integer> getPendingRatingDataDao() {
        if (pendingRatingRuntimeDao == null) {
            pendingRatingRuntimeDao = getRuntimeExceptionDao(PendingRating.class);
        }
        return pendingRatingRuntimeDao;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        // The parent connection is closed first. Clearing the cached DAOs makes the getters fetch
        // new ones after a reopen.
        super.close();
        countryDao = null;
        countryRuntimeDao = null;
        cityDao = null;
        cityRuntimeDao = null;
        authorDao = null;
        authorRuntimeDao = null;
        landscapeDao = null;
        landscapeRuntimeDao = null;
        attractionDao = null;
        attractionRuntimeDao = null;
        eventDao = null;
        eventRuntimeDao = null;
        itineraryDao = null;
        itineraryRuntimeDao = null;
        favoriteDao = null;
        favoriteRuntimeDao = null;
        countryLandscapeDao = null;
        countryLandscapeRuntimeDao = null;
        attractionAuthorDao = null;
        attractionAuthorRuntimeDao = null;
        itineraryItemDao = null;
        itineraryItemRuntimeDao = null;
        newsDao = null;
        newsRuntimeDao = null;
        pendingCommentsDao = null;
        pendingCommentsRuntimeDao = null;
        pendingRatingDao = null;
        pendingRatingRuntimeDao = null;
        noteDao = null;
        noteRuntimeDao = null;
    }

    public void populate(Integer articleId, Article.ArticleType type, String content){
        // Quotes are stripped because content is placed inside a single-quoted SQL literal. Every
        // "null" substring is removed too, even inside words. For example, "Don't" becomes "Don t"
        // and "annulled" becomes "aned".
        content = content.replace("'", " ").replace('"', ' ').replace("null", "");
        // The Attraction DAO is used only to run raw SQL against table_search.
        RuntimeExceptionDao<Attraction, Integer> dao = getAttractionDataDao();
        String queryExists =
                "SELECT COUNT(*) FROM table_search WHERE article_id=" + articleId + " AND type='" + type +"'";
        // FTS3 tables do not enforce keys or uniqueness. One row per (article_id, type) is kept
        // only by this count-then-UPDATE-or-INSERT check.
        Cursor mCount= getReadableDatabase().rawQuery(queryExists, new String[]{});
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        String query = count > 0 ?
            "UPDATE table_search SET content='" + content + "' WHERE article_id=" + articleId + " AND type='" + type +"'"
            : "INSERT INTO table_search (article_id, type, content) VALUES (" + articleId + ",'" + type + "','" +
                    content + "')";
        dao.executeRaw(query);
    }

    public void addNote(Integer articleId, Article.ArticleType type, String note){
        RuntimeExceptionDao<Attraction, Integer> dao = getAttractionDataDao();
        // The note is bound as a parameter, so it needs no quote stripping. This only updates an
        // existing row; if populate has not run for the article, nothing changes.
        String query = "UPDATE table_search SET note=? WHERE article_id=" + articleId + " AND type='" +type +"'";
        dao.executeRaw(query, note);
    }

    public Cursor search(String word){
        // The caller owns the returned cursor and must close it.
        String query = "SELECT * FROM table_search WHERE content MATCH ?";
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query, new String[]{word+"*'"});
    }

    public Cursor executeRaw(String query, String... args){
        SQLiteDatabase db = getReadableDatabase();
        // Runs the query with the given bound arguments. The caller owns the returned cursor and
        // must close it.
        return db.rawQuery(query, args);
    }

    /**
     * Keeps only the listed ids for this type and deletes every other row of that type. For
     * example, [3, 7, 9] builds "(3,7,9)". An empty list builds "()", which SQLite accepts, and
     * then every row of the type is deleted.
     */
    public void remove(List<Integer> toPreserve, Article.ArticleType type){
        StringBuilder wordSet = new StringBuilder();
        wordSet.append('(');
        for(Integer id: toPreserve){
            // Length 1 means only "(" has been written, so no comma goes before the first id.
            if(wordSet.length() > 1){
                wordSet.append(',');
            }
            wordSet.append(id.toString());
        }
        wordSet.append(')');
        String query = "DELETE FROM table_search WHERE type='" + type +"' AND article_id NOT IN " + wordSet.toString();
        getWritableDatabase().execSQL(query);
    }

    /**
     * Search index kept outside ORMLite. FTS3 uses only the column names here; the types, PRIMARY
     * KEY and AUTOINCREMENT are not enforced. type stores the ArticleType string form, as
     * concatenated by the methods above.
     */
    private static final String FTS_TABLE_CREATE =
                   "CREATE VIRTUAL TABLE IF NOT EXISTS table_search USING fts3 (" +
                              "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                              " article_id INTEGER," +
                              " type VARCHAR(20)," +
                              " content TEXT," +
                              " note TEXT NULL" +
                          ")";
}

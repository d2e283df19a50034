package com.ixtator.fadu.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link table in which each row ties one attraction to one of its authors. Both columns hold the
 * linked row's id, because ORMLite stores a foreign object by its id.
 */
@DatabaseTable(tableName = "attractions_authors")
public class AttractionAuthor {

    public static final String ATTRACTION_ID_FIELD_NAME = "attraction_id";
    public static final String AUTHOR_ID_FIELD_NAME = "author_id";

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = ATTRACTION_ID_FIELD_NAME, foreign = true)
    Attraction attraction;

    /**
     * Null when the attraction names an author id that is not stored.
     */
    @DatabaseField(columnName = AUTHOR_ID_FIELD_NAME, foreign = true)
    Author author;

    public AttractionAuthor() {
    }

    public AttractionAuthor(Attraction attraction, Author author) {
        this.attraction = attraction;
        this.author = author;
    }

    public Attraction getAttraction() {
        return attraction;
    }

    public Author getAuthor() {
        return author;
    }
}

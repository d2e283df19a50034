package com.ixtator.fadu.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A rating given offline, kept until it is uploaded. attraction_id is the attraction's id as a
 * plain column, not a foreign object.
 */
@DatabaseTable(tableName = "pending_ratings")
public class PendingRating {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private Integer attraction_id;

    @DatabaseField
    private Date date;

    @DatabaseField
    private Integer rating;

    public PendingRating() {
        // Needed by ORMLite
    }

    public PendingRating(Integer attraction_id, Date date, Integer rating) {
        this.attraction_id = attraction_id;
        this.date = date;
        this.rating = rating;
    }

    public Integer getId() {
        return id;
    }

    public Integer getAttraction_id() {
        return attraction_id;
    }

    public Date getDate() {
        return date;
    }

    public Integer getRating() {
        return rating;
    }
}

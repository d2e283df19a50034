/*
 * Maps a named itinerary in the "itineraries" table with its creation time and the ItineraryItem
 * rows that belong to it. getArticles gives callers a sorted copy, while the live ORMLite
 * collection, reached through getArticlesReference or the package-visible field, is what Event
 * adds items to.
 */
package com.ixtator.fadu.classes;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName="itineraries")
public class Itinerary{
    @DatabaseField(generatedId=true)
    private Integer id;

    @DatabaseField
    private String name;

    @DatabaseField
    private Date created_at;

    /**
     * ORMLite orders the loaded items by their position column.
     */
    @ForeignCollectionField(orderColumnName = "position")
    ForeignCollection<ItineraryItem> articles;

    public Itinerary(){
    }

    /**
     * The id stays null until the database assigns it when the row is created.
     */
    public Itinerary(String name){
        this.name = name;
        this.created_at = new Date();
    }

    public Integer getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }

    public void setName(String name){
        this.name = name;
    }

    public Date getCreated_at(){
        return this.created_at;
    }

    public void setCreated_at(Date created_at){
        this.created_at = created_at;
    }

    /**
     * Copies the collection into a new list sorted by position; the list is detached, so adding or
     * removing here does not change the database.
     */
    public List<ItineraryItem> getArticles(){
        Collection<ItineraryItem> other_list = Collections.unmodifiableCollection(this.articles);
        List<ItineraryItem> list = new ArrayList<>(other_list);
        // Collections.sort is stable, so items that share a position keep their collection order.
        Collections.sort(list, new Comparator<ItineraryItem>() {
            @Override
            public int compare(ItineraryItem i1, ItineraryItem i2) {
                return i1.getPosition().compareTo(i2.getPosition());
            }
        });
        return list;
    }

    /**
     * Returns the live collection, so adding to it inserts rows.
     */
    public ForeignCollection<ItineraryItem> getArticlesReference(){
        return this.articles;
    }

    public void setArticles(ForeignCollection<ItineraryItem> articles){
        this.articles = articles;
    }
}

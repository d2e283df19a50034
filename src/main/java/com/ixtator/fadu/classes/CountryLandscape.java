/*
 * Join table pairing one country with one landscape per row, forming a many-to-many link.
 * Country.getLandscapes uses the column-name constants to query it.
 */
package com.ixtator.fadu.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "countries_landscapes")
public class CountryLandscape {

    /**
     * Despite its name, this column holds the foreign Country's id.
     */
    public static final String COUNTRY_ID_FIELD_NAME = "country_code";
    public static final String LANDSCAPE_ID_FIELD_NAME = "landscape_id";

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = COUNTRY_ID_FIELD_NAME, foreign = true)
    Country country;

    @DatabaseField(columnName = LANDSCAPE_ID_FIELD_NAME, foreign = true)
    Landscape landscape;

    public CountryLandscape() {
    }

    public CountryLandscape(Country country, Landscape landscape) {
        this.country = country;
        this.landscape = landscape;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public void setLandscape(Landscape landscape) {
        this.landscape = landscape;
    }
}

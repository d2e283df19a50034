package com.ixtator.fadu.classes;

/**
 * Holds the article types. Each entity class keeps its own data, so nothing extends this class.
 */
public class Article {

    /**
     * The constant name is what gets stored and sent: ORMLite keeps it as text in the type columns,
     * and it is concatenated into table_search queries, folder names and JSON, so toString must stay
     * the plain name.
     */
    public enum ArticleType {
        COUNTRY,
        CITY,
        AUTHOR,
        ATTRACTION,
        LANDSCAPE,
        EVENT,
        NOTE
    }
}

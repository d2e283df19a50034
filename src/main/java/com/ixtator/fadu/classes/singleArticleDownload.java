/*
 * Holds one country's download progress: a separate map for each article type from a key to its
 * ArticleDownload, and a count of articles reported as finished. A key is looked up only in its
 * own type's map, so the same key under two types does not collide.
 */
package com.ixtator.fadu.classes;

import android.support.v4.util.ArrayMap;

import java.util.concurrent.atomic.AtomicInteger;

public class singleArticleDownload
{
    private ArrayMap<String, ArticleDownload> attractionsDownload;
    private ArrayMap<String, ArticleDownload> citiesDownload;
    private ArrayMap<String, ArticleDownload> authorsDownload;
    private ArrayMap<String, ArticleDownload> eventsDownload;
    private ArrayMap<String, ArticleDownload> landscapesDownload;
    private AtomicInteger current_downloaded;

    public singleArticleDownload()
    {
        attractionsDownload = new ArrayMap<String, ArticleDownload>();
        citiesDownload = new ArrayMap<String, ArticleDownload>();
        authorsDownload = new ArrayMap<String, ArticleDownload>();
        eventsDownload = new ArrayMap<String, ArticleDownload>();
        landscapesDownload = new ArrayMap<String, ArticleDownload>();
        current_downloaded = new AtomicInteger(0);
    }

    /**
     * Adding the same key twice under one type replaces the earlier ArticleDownload; a type
     * without a case here is ignored.
     */
    public void add(Article.ArticleType type, String key, ArticleDownload articleDownload)
    {
        switch (type)
        {
            case CITY:
                citiesDownload.put(key, articleDownload);
                break;
            case AUTHOR:
                authorsDownload.put(key, articleDownload);
                break;
            case LANDSCAPE:
                landscapesDownload.put(key, articleDownload);
                break;
            case EVENT:
                eventsDownload.put(key, articleDownload);
                break;
            case ATTRACTION:
                attractionsDownload.put(key, articleDownload);
                break;
        }
    }

    /**
     * Finds the ArticleDownload for the key under its type and asks it to record one more image.
     * When that call returns true, the article counts as finished and current_downloaded rises by
     * one. An unknown key, or a type without a case, returns false without counting.
     */
    public Boolean addAndCompare(Article.ArticleType type, String key)
    {
        ArticleDownload articleDownload = null;
        switch (type)
        {
            case CITY:
                articleDownload = citiesDownload.get(key);
                break;
            case AUTHOR:
                articleDownload = authorsDownload.get(key);
                break;
            case LANDSCAPE:
                articleDownload = landscapesDownload.get(key);
                break;
            case EVENT:
                articleDownload = eventsDownload.get(key);
                break;
            case ATTRACTION:
                articleDownload = attractionsDownload.get(key);
                break;
        }

        // The null check comes first, so increaseAndCompareDownloaded_images is never called when
        // the lookup found nothing.
        Boolean articleFinnished = articleDownload != null && articleDownload.increaseAndCompareDownloaded_images();
        if (articleFinnished)
        {
            current_downloaded.incrementAndGet();
        }

        return articleFinnished;
    }

    public Integer getCurrentDownloaded()
    {
        return current_downloaded.get();
    }
}

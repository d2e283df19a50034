/*
 * Tracks image downloads per country in one process-wide instance, mapping a country code to a
 * singleArticleDownload that holds that country's progress for each article. add registers an
 * article and creates the country entry on first use. addAndCompare reports one finished image and
 * returns whether that article is now complete. getCurrentDownloaded reads how many articles are
 * complete, and remove drops the country's entry.
 */
package com.ixtator.fadu.classes;

import android.support.v4.util.ArrayMap;

public class Singleton_download
{
    private static Singleton_download ourInstance = new Singleton_download();
    private ArrayMap<String, singleArticleDownload> singleCountryDownload;

    public static Singleton_download getInstance()
    {
        return ourInstance;
    }

    private Singleton_download()
    {
        singleCountryDownload = new ArrayMap<String, singleArticleDownload>();
    }

    public void add(String countryCode, Article.ArticleType type, String key, ArticleDownload articleDownload)
    {
        singleArticleDownload single;
        if (singleCountryDownload.containsKey(countryCode))
        {
            single = singleCountryDownload.get(countryCode);
        }
        else
        {
            single = new singleArticleDownload();
            singleCountryDownload.put(countryCode, single);
        }

        single.add(type, key, articleDownload);
    }

    public void remove(String code)
    {
        if (singleCountryDownload.containsKey(code))
        {
            singleCountryDownload.remove(code);
        }
    }

    //Retorna true si bajo todas las imagenes
    public boolean addAndCompare(String countryCode, Article.ArticleType type, String key)
    {
        // For a country that was never added, or has been removed, nothing is counted and false is
        // returned.
        boolean finished = false;
        singleArticleDownload single;
        if (singleCountryDownload.containsKey(countryCode))
        {
            single = singleCountryDownload.get(countryCode);
            finished = single.addAndCompare(type, key);
        }

        return finished;
    }

    public Integer getCurrentDownloaded(String countryCode)
    {
        // Stays 0 for a country with no entry.
        Integer current = 0;
        singleArticleDownload single;
        if (singleCountryDownload.containsKey(countryCode))
        {
            single = singleCountryDownload.get(countryCode);
            current = single.getCurrentDownloaded();
        }

        return current;
    }
}

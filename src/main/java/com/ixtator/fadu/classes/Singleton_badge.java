/*
 * Keeps two process-wide counters, one for outdated items and one for news, in a single instance
 * created when the class loads. getTotal sums them, so 2 news and 3 outdated give 5. Each increase
 * method returns the new value.
 */
package com.ixtator.fadu.classes;

public class Singleton_badge
{
    private static Singleton_badge ourInstance = new Singleton_badge();
    private Integer count_outdated;
    private Integer count_news;

    public static Singleton_badge getInstance()
    {
        return ourInstance;
    }

    private Singleton_badge()
    {
        count_outdated = 0;
        count_news = 0;
    }

    public Integer getCount_outdated()
    {
        return count_outdated;
    }

    /**
     * Passing null here makes the increase methods and getTotal throw NullPointerException when
     * they unbox the value.
     */
    public void setCount_outdated(Integer count_outdated)
    {
        this.count_outdated = count_outdated;
    }

    public Integer getCount_news()
    {
        return count_news;
    }

    public void setCount_news(Integer count_news)
    {
        this.count_news = count_news;
    }

    public Integer increase_outdated()
    {
        return count_outdated = count_outdated + 1;
    }

    public Integer increase_outdated(Integer outdated)
    {
        count_outdated += outdated;
        return count_outdated;
    }

    public Integer increase_news()
    {
        return count_news = count_news + 1;
    }

    public Integer increase_news(Integer newsCount)
    {
        count_news += newsCount;
        return count_news;
    }

    public Integer getTotal()
    {
        return count_news + count_outdated;
    }
}

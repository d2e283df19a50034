/*
 * Shows News rows in a list and lets the user save an itinerary carried as JSON in a news item's
 * data. getView inflates or reuses a row through a view holder. It binds the title, a relative
 * date and the message, shows the save icon only when the news has data, and bolds the title while
 * the news is unread. The save icon's click listener is attached only when a row is first inflated
 * and reads its News from the icon's tag, so getView must set that tag on every bind. A click
 * parses the JSON and stores an Itinerary, then finds or creates each attraction, event or
 * landscape and links it at its position; on a JSON error it deletes the itinerary, and in every
 * case it dismisses the progress dialog and shows a toast.
 */
package com.ixtator.fadu.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.CountryLandscape;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends ArrayAdapter<News> {
    private RuntimeExceptionDao<News, Integer> newsDao;
    /**
     * Kept for the progress dialog and the toast on click, because the adapter itself is built on
     * the application context.
     */
    private Activity activity;

    public NewsAdapter(Activity activity, List<News> newsList) {
        // The application context goes to the superclass, so getContext() in this adapter returns
        // that context and not the activity.
        super(activity.getApplicationContext(), R.layout.settings_news_list_item, newsList);

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
        newsDao = dbHelper.getNewsDataDao();
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View newsItemView = convertView;
        final News current_news = getItem(position);

        newsHolder holder;
        // A null convertView means a new row: the layout is inflated and its views are looked up
        // once. The click listener is attached only here, and a recycled row keeps its listener.
        if (newsItemView == null) {
            newsItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.settings_news_list_item, parent, false);

            holder = new newsHolder();
            holder.newsTitle = (TextView) newsItemView.findViewById(R.id.settings_news_list_item_title);
            holder.newsContent = (ExpandableTextView) newsItemView.findViewById(R.id.settings_news_list_item_message);
            holder.newsDate = (TextView) newsItemView.findViewById(R.id.settings_news_list_item_date);
            holder.save = (ImageView) newsItemView.findViewById(R.id.settings_news_list_itinerary_save);

            registerItineraryAcceptClick(holder.save);

            newsItemView.setTag(holder);
        } else {
            holder = (newsHolder) newsItemView.getTag();
        }

        holder.newsTitle.setText(current_news.getTitle());

        // Minute resolution with a one-day transition gives relative text within a day: a news
        // item from 3 hours ago reads as hours ago, and one from two days ago shows as a date with
        // a time.
        String date = (String) DateUtils.getRelativeDateTimeString(getContext(),
                current_news.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
        holder.newsDate.setText(date);

        holder.newsContent.setText(current_news.getMessage());

        // The tag is reset on every bind because rows are recycled; the click listener reads the
        // News from this tag at click time.
        holder.save.setTag(current_news);
        // Hidden first, so a recycled row that last showed news with data does not keep the icon
        // for news without it.
        holder.save.setVisibility(View.GONE);
        if (current_news.getData() != null && !current_news.getData().isEmpty())
            holder.save.setVisibility(View.VISIBLE);

        // The typeface is reset to normal before the unread check for the same recycling reason.
        holder.newsTitle.setTypeface(null, Typeface.NORMAL);
        if (!current_news.isReaded())
            holder.newsTitle.setTypeface(null, Typeface.BOLD);


        return newsItemView;
    }


    /**
     * Caches the row's child views in the row's tag, so findViewById runs only when a row is
     * inflated.
     */
    static class newsHolder {
        TextView newsTitle;
        ExpandableTextView newsContent;
        TextView newsDate;
        ImageView save;
    }

    private void registerItineraryAcceptClick(ImageView btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                News current_news = (News) view.getTag();

                String json = current_news.getData();
                String message = "";
                ProgressDialog dialog;
                Itinerary newItinerary = null;
                // The dialog is shown before the try, so the finally block can always dismiss it.
                dialog = MessagesHelper.showProgressDialog(activity ,"Guardando...");
                try {
                    JSONObject downloadedItinerary = new JSONObject(json);
                    // The items value is read as text and parsed as an array; a missing key or bad
                    // text throws JSONException and goes to the cleanup in the catch.
                    JSONArray items = new JSONArray(downloadedItinerary.getString("items"));

                    newItinerary = new Itinerary(downloadedItinerary.getString("name"));

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());

                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao =
                            dbHelper.getItineraryDataDao();
                    RuntimeExceptionDao<News, Integer> newsDao = dbHelper.getNewsDataDao();
                    RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                    RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                    RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                    RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                    RuntimeExceptionDao<CountryLandscape, Integer> countryLandscapesDao =
                            dbHelper.getCountryLandscapeDataDao();

                    // The itinerary is stored before its items, so newItinerary.getId() is
                    // available to each addToItinerary call and to the delete in the catch.
                    itineraryDao.createOrUpdate(newItinerary);

                    for (int i = 0 ; i < items.length() ; i++) {
                        JSONObject itineraryItem = items.getJSONObject(i);
                        String type = itineraryItem.getString("article_type");
                        String name = itineraryItem.getString("article_name");
                        // A missing position defaults to 0; the other keys read with get methods
                        // throw JSONException when absent.
                        Integer positionId = itineraryItem.optInt("article_position",0);
                        String countryCodeShort = itineraryItem.getString("article_country");
                        List<Country> countryList =
                                countryDao.queryForEq("short_name", countryCodeShort);

                        Country country = null;
                        // If no country has this short name, country stays null and the article is
                        // built without one.
                        if (countryList.size() > 0)
                            country = countryList.get(0);

                        Attraction attraction;
                        Event event;
                        Landscape landscape;
                        int id = itineraryItem.getInt("article_id");

                        // A type string that is not an Article.ArticleType constant makes valueOf
                        // throw IllegalArgumentException. The catch below does not handle it, so
                        // only the finally runs and the toast message is still empty.
                        switch(Article.ArticleType.valueOf(type)) {
                            case ATTRACTION:
                                // An article that is already stored is reused as it is, so it is
                                // added to the search index only when it is first created.
                                attraction = attractionDao.queryForId(id);
                                if (attraction == null) {
                                    attraction = new Attraction(id, name, country);
                                    attractionDao.createOrUpdate(attraction);

                                    // Search text is the name and the country short name, wrapped
                                    // in single quotes. The short name comes from the item, as the
                                    // country may not be stored here.
                                    String searchableMatch = "'" + name + " " +
                                            countryCodeShort + "'";

                                    //Populate search index
                                    dbHelper.populate(id, Article.ArticleType.ATTRACTION,
                                            searchableMatch);
                                }
                                // Links the article to the new itinerary at the position read from
                                // the item.
                                attraction.addToItinerary(getContext(), newItinerary.getId(),
                                        positionId);
                                break;

                            case EVENT:
                                event = eventDao.queryForId(id);
                                if (event == null) {
                                    event = new Event(id, name, country);
                                    eventDao.createOrUpdate(event);

                                    String searchableMatch = "'" + name + " " +
                                            countryCodeShort + "'";

                                    //Populate search index
                                    dbHelper.populate(id, Article.ArticleType.EVENT,
                                            searchableMatch);
                                }
                                event.addToItinerary(getContext(), newItinerary.getId(), positionId);
                                break;

                            case LANDSCAPE:
                                landscape = landscapeDao.queryForId(id);
                                if (landscape == null) {
                                    landscape = new Landscape(id, name);

                                    //Populate search index
                                    String searchableMatch = "'" + name + " " +
                                            countryCodeShort + "'";
                                    dbHelper.populate(id, Article.ArticleType.LANDSCAPE,
                                            searchableMatch);

                                    //Create CountryLandscape relationship
                                    try {
                                        // Looks for an existing link between this country and
                                        // landscape, so saving the same landscape again adds no
                                        // second link row.
                                        CountryLandscape countryLandscape =
                                                countryLandscapesDao.queryBuilder()
                                                        .where().eq("landscape_id", landscape).and()
                                                        .eq("country_code", country).queryForFirst();

                                        if (countryLandscape == null) {
                                            countryLandscape =
                                                    new CountryLandscape(country, landscape);
                                            countryLandscapesDao.createOrUpdate(countryLandscape);
                                        }
                                        // The country's landscapes flag is set and stored only
                                        // when it is still false, which avoids a redundant update.
                                        if (!country.hasLandscapes()) {
                                            country.setHasLandscapes(true);
                                            countryDao.update(country);
                                        }

                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                   // Saved even if the relationship query above threw, since that
                                   // exception is only logged; a country not stored here makes it
                                   // throw, and the landscape is saved without a link.
                                   landscapeDao.createOrUpdate(landscape);
                                }
                                // A landscape that is already stored skips the relationship step
                                // and is only linked to the itinerary.
                                landscape.addToItinerary(getContext(), newItinerary.getId(), positionId);
                                break;
                        }
                    }
                    // The news is marked saved only once every item is stored.
                    current_news.setItinerarySaved(true);
                    // Stores the saved flag on the news row.
                    newsDao.createOrUpdate(current_news);
                    message = "Itinerario guardado exitosamente.";
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = "Ocurrió un error al guardar el itinerario.";
                    // A partly filled itinerary is dropped with its items.
                    if (newItinerary != null && newItinerary.getId() != null) {
                        // A fresh DAO is fetched here because the DAOs inside the try are out of
                        // scope in the catch.
                        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = DatabaseHelper.getHelper(getContext()).getItineraryDataDao();
                        // The stored itinerary's article links are cleared before its row is
                        // deleted, so no link rows are left pointing at it.
                        itineraryDao.queryForId(newItinerary.getId()).getArticlesReference().clear();
                        itineraryDao.deleteById(newItinerary.getId());
                    }
                } finally {
                    // Runs after success, after a JSON error and when another exception escapes.
                    // In that last case the message is still empty when the toast is shown.
                    dialog.dismiss();
                    MessagesHelper.toastMainThread(activity, message);
                }


            }
        });
    }
}

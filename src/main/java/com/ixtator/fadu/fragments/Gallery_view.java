/*
 * Builds a swipeable image gallery from a JSON object passed as a string in the fragment
 * arguments, where each entry holds an "image" file name or path and an optional "cite" credit.
 * onCreateView resolves every entry to a file, splits its credit into text and a link, puts the
 * "main" entry first, and hands the list to GalleryAdapter on a ViewPager with a circle page
 * indicator. Any exception while parsing or building is printed, and the inflated layout is
 * returned without pages. Only the four-argument factory stores the country code that getCountry
 * looks up.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.GalleryAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Image;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.StringHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Gallery_view extends Fragment {
    private JSONObject images;
    public FragmentTransaction ft;



    public Gallery_view() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_view, container, false);
        try {
            // Parses the arguments string. An empty or absent value makes this constructor throw,
            // and the catch below turns that into an empty gallery.
            JSONObject images = new JSONObject(getImages());
            if (images.length() > 0) {
                List<Image> imagesList = new ArrayList<Image>();
                Iterator<String> iterImages = images.keys();
                while (iterImages.hasNext()) {
                    String key = iterImages.next();
                    JSONObject singleImage = images.optJSONObject(key);
                    Image img = new Image();
                    File image;
                    // Note images use the path exactly as given. Every other type is resolved
                    // under app storage for the article's country and type, so getCountry must
                    // find a country for those.
                    if (getType()== Article.ArticleType.NOTE) {
                        image = new File(singleImage.optString("image"));
                    }else{
                        image = FileHelper.getStorageFile(getActivity().getApplicationContext(), getCountry(), getType(), singleImage.optString("image"));
                    }

                    img.setUrl(image);
                    // An absent "cite" gives "", so the image is still shown without a credit.
                    String cite = singleImage.optString("cite");
                    cite = cite.trim();
                    String url = "";
                    // Matches http, https, ftp or file links. The last character class leaves out
                    // trailing punctuation such as a final period, comma or colon.
                    Pattern p = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
                    Matcher m = p.matcher(cite);
                    boolean result = m.find();
                    // When the credit contains a link, the "Recuperado de" lead-in is dropped,
                    // with or without a colon. The colon form is removed first so no stray colon
                    // is left behind.
                    if ( result) {
                        cite = cite.replace("Recuperado de:","");
                        cite = cite.replace("Recuperado de","");
                    }
                    // keep the last link found in the cite
                    while (result) {
                        url = m.group();
                        result = m.find();
                    }
                    cite = cite.replace(url, "");
                    if (StringHelper.isNullOrEmpty(cite)) cite = "";
                    img.setCite(cite);
                    img.setLink(url);
                    // The "main" entry is matched case-insensitively and inserted at the front, so
                    // it is the first page. Country galleries show it without a credit or link.
                    if (key.equalsIgnoreCase("main")) {
                        if (getType().equals(Article.ArticleType.COUNTRY)) {
                            img.setCite("");
                            img.setLink("");
                        }
                        imagesList.add(0, img);
                    } else {
                        imagesList.add(img);
                    }
                }

                ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
                PagerAdapter adapter = new GalleryAdapter(getContext(), imagesList);
                viewPager.setAdapter(adapter);
                CirclePageIndicator circleIndicator = (CirclePageIndicator) view.findViewById(R.id.circles);
                circleIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.ixtatorGray));


                // The indicator radius is 8 density-independent pixels converted to pixels, e.g.
                // 16 px at density 2.0.
                final float density = getResources().getDisplayMetrics().density;
                circleIndicator.setRadius(8 * density);
                // This must follow setAdapter, because the indicator rejects a pager that has no
                // adapter.
                circleIndicator.setViewPager(viewPager);
                viewPager.refreshDrawableState();

            }
    } catch (Exception e){
            e.printStackTrace();
        }

        return view;
}

    public String getImages(){
        return getArguments().getString("images","");
    }

    public Article.ArticleType getType(){
        return (Article.ArticleType)getArguments().getSerializable("type");
    }
    public Country getCountry(){

        String code = getArguments().getString("country_code");
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());
        List<Country> countries = dbHelper.getCountryDataDao().queryForEq("code",code);
        // Returns the first country whose code column equals the stored code, or null when none
        // matches.
        return countries.size()>0? countries.get(0): null;
    }
    public Integer getFragmentId(){
        return getArguments().getInt("fragment",-1);
    }
    /**
     * Records the country code, which every type except NOTE needs to resolve its image files.
     */
    public static Gallery_view newInstance(String images, Article.ArticleType type, Country country, Integer fr) {
        Gallery_view gv = new Gallery_view();
        Bundle args = new Bundle();

        args.putString("images", images);
        args.putSerializable("type", type);
        args.putInt("fragment", fr);
        args.putString("country_code", country.getCode());

        gv.setArguments(args);
        return gv;
    }

    /**
     * Stores no country code, which suits NOTE galleries whose image entries are already full
     * paths.
     */
    public static Gallery_view newInstance(String images, Article.ArticleType type, Integer fr) {
        Gallery_view gv = new Gallery_view();
        Bundle args = new Bundle();

        args.putString("images", images);
        args.putSerializable("type", type);
        args.putInt("fragment", fr);

        gv.setArguments(args);
        return gv;
    }


}

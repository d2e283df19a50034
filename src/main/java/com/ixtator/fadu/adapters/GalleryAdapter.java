/*
 * Pages through a list of Image entries in a ViewPager, one inflated gallery_item per page showing
 * a zoomable image, its citation and an optional link. instantiateItem builds each page, adds it
 * to the pager and stores that page's PhotoViewAttacher in the view tag. destroyItem removes the
 * page and cleans up the attacher read from that tag, so each page releases its own even though
 * mAttacher only ever holds the latest one.
 */
package com.ixtator.fadu.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Image;
import com.ixtator.fadu.helpers.StringHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryAdapter extends PagerAdapter {

    Context context;
    List<Image> images;
    LayoutInflater inflater;
    PhotoViewAttacher mAttacher;

    public GalleryAdapter(Context context, List<Image> images) {
        this.images = images;
        this.context=context;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The root of gallery_item must be a LinearLayout, because both this method and
        // destroyItem cast the page object to one.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Image current = images.get(position);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.gallery_item, container, false);

        // Citas y referencias
        TextView cite = (TextView)itemView.findViewById(R.id.gallery_item_cite);
        cite.setText(current.getCite());


        // Asignar y mostrar la imagen
        ImageView img = (ImageView) itemView.findViewById(R.id.gallery_item_image);
        Picasso.with(context).cancelRequest(img);
        Picasso.with(context).load(current.getUrl()).placeholder(R.drawable.no_foto).into(img);
        // The attacher wraps the ImageView that Picasso is filling, and update is called once the
        // page is attached to the pager so the attacher works with the view in place.
        mAttacher = new PhotoViewAttacher(img);
        // The page keeps its own attacher, so destroyItem can clean it up.
        itemView.setTag(mAttacher);
        ((ViewPager) container).addView(itemView);
        mAttacher.update();

        // Asignar y mostrar el link
        TextView link = (TextView)itemView.findViewById(R.id.gallery_item_link);
        // A null or empty link hides the link view entirely.
        if( StringHelper.isNullOrEmpty( current.getLink())) {
            link.setVisibility(View.GONE);
        } else {
            // The link is wrapped in an anchor labelled Link, and LinkMovementMethod makes it
            // tappable.
            link.setText(Html.fromHtml("<a href='" + current.getLink() + "'>Link</a>" ));
            link.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return itemView;
    }

    /**
     * Relies on instantiateItem having stored the attacher in the page's tag; the page is removed
     * first and its attacher is cleaned up afterwards.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
        ((PhotoViewAttacher) ((LinearLayout) object).getTag()).cleanup();
    }
}

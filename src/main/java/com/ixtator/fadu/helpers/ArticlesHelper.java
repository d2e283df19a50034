/*
 * Shows short-lived visual feedback above the current screen by adding views to the window's root
 * FrameLayout. showFavIcon fades a centered drawable in and removes it shortly afterwards.
 * showOverlay covers the screen with a translucent white layer that holds caller-supplied content.
 */
package com.ixtator.fadu.helpers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ArticlesHelper {

    /**
     * Adds a centered image that fades in over 100 ms, then removes it 800 ms after the removal
     * task is posted. The image is found again by the generated id it was given.
     */
    public static void showFavIcon(final Activity activity, final View view, Integer drawable){

        // The root view must be a FrameLayout; any other root type makes this cast throw
        // ClassCastException.
        final FrameLayout c_box = (FrameLayout) view.getRootView();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(params);

        final ImageView favImg = new ImageView(activity.getApplicationContext());
        favImg.setScaleType(ImageView.ScaleType.CENTER);
        favImg.setImageResource(drawable);
        favImg.setLayoutParams(mlp);

        // generateViewId gives an id unused by other generated ids, so the delayed task finds this
        // image even if several are on screen at once.
        final Integer favImgId = View.generateViewId();
        favImg.setId(favImgId);

        Animation fadeAppear = new AlphaAnimation(0.0f,1.0f);
        fadeAppear.setDuration(100);

        favImg.setAnimation(fadeAppear);
        c_box.addView(favImg);

        c_box.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation fadeDisappear = new AlphaAnimation(1.0f,0.0f);
                fadeDisappear.setDuration(100);

                // Removal goes through findViewById on the root, so the image must still be
                // attached when the task runs.
                ImageView favImg = (ImageView) c_box.findViewById(favImgId);

                favImg.setAnimation(fadeDisappear);
                c_box.removeView(favImg);
            }
        },800);
    }

    /**
     * Wraps content in a vertical, full-size LinearLayout that centers it, and adds that layout on
     * top of the root FrameLayout.
     */
    public static void showOverlay(Activity activity, View view, View content){

        final FrameLayout root = (FrameLayout)view.getRootView();

        LinearLayout c_box = new LinearLayout(activity.getApplicationContext());
        c_box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        c_box.setLayoutParams(params);
        c_box.setGravity(Gravity.CENTER);
        // Alpha 100 of 255 gives white at about 39% opacity, so the screen stays dimly visible
        // behind the content.
        c_box.setBackgroundColor(Color.argb(100,255,255,255));

        c_box.addView(content);
        root.addView(c_box);

        // A clickable overlay consumes touches, so views underneath don't react while it is shown.
        c_box.setClickable(true);

    }

}

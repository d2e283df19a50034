package com.ixtator.fadu.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtator.fadu.R;

/**
 * A row of five stars rated in whole stars. Tapping star n sets the rating to n and tells the
 * listener every time, also when n was already the rating, so a caller can treat a second tap on
 * the same star as its own gesture. setRating does not call the listener.
 */
public class CustomRatingBar extends LinearLayout {

    private static final int NUM_STARS = 5;

    private final ImageView[] stars = new ImageView[NUM_STARS];
    private float rating = 0f;
    private OnRatingChangeListener onRatingChangeListener;

    public interface OnRatingChangeListener {
        void onRatingChanged(View v, float oldValue, float newValue);
    }

    public CustomRatingBar(Context context) {
        super(context);
        init(context);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < NUM_STARS; i++) {
            final float value = i + 1;
            ImageView star = new ImageView(context);
            star.setPadding(padding, padding, padding, padding);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    float oldValue = rating;
                    setRating(value);
                    if (onRatingChangeListener != null) {
                        onRatingChangeListener.onRatingChanged(CustomRatingBar.this, oldValue, value);
                    }
                }
            });
            stars[i] = star;
            addView(star);
        }
        showRating();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.onRatingChangeListener = listener;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
        showRating();
    }

    private void showRating() {
        for (int i = 0; i < NUM_STARS; i++) {
            stars[i].setImageResource(i + 1 <= rating ? R.drawable.star_active : R.drawable.star);
        }
    }
}

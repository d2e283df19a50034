package com.ixtator.fadu.classes;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtator.fadu.R;

/**
 * A TabLayout whose tabs show an icon and a count badge (layout tab_badge). with(position) returns
 * that tab's builder, which keeps the tab's state between calls: build() shows the last icon and
 * badge set on it, so a call that sets only the icon keeps the badge and one that sets only the
 * badge keeps the icon. A count of 0 or less shows no badge.
 */
public class BadgeTabLayout extends TabLayout {

    private final SparseArray<Builder> builders = new SparseArray<>();

    public BadgeTabLayout(Context context) {
        super(context);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Builder with(int position) {
        Builder builder = builders.get(position);
        if (builder == null) {
            builder = new Builder(this, position);
            builders.put(position, builder);
        }
        return builder;
    }

    public static final class Builder {
        private final BadgeTabLayout tabLayout;
        private final int position;
        private boolean hasBadge = false;
        private int badgeCount = 0;
        @DrawableRes
        private int iconRes = 0;

        private Builder(BadgeTabLayout tabLayout, int position) {
            this.tabLayout = tabLayout;
            this.position = position;
        }

        public Builder noBadge() {
            hasBadge = false;
            return this;
        }

        public Builder hasBadge() {
            hasBadge = true;
            return this;
        }

        public Builder badgeCount(int count) {
            badgeCount = count;
            return this;
        }

        public Builder icon(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /**
         * Applies the state to the tab at this position, giving it the icon-and-badge view first
         * if it has none yet. Does nothing while the tab does not exist.
         */
        public void build() {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab == null) {
                return;
            }
            View view = tab.getCustomView();
            if (view == null) {
                view = LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.tab_badge, null);
                tab.setCustomView(view);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.tab_badge_icon);
            if (iconRes != 0) {
                icon.setImageResource(iconRes);
            }

            TextView badge = (TextView) view.findViewById(R.id.tab_badge_count);
            if (hasBadge && badgeCount > 0) {
                badge.setText(String.valueOf(badgeCount));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }
}

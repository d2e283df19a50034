/*
 * Binds comments to rows that show the user, a formatted date and the text; rows are recycled
 * through a holder kept in the view's tag, and the report label is hidden on every bind.
 */
package com.ixtator.fadu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Comment;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    public CommentsAdapter(Context context, List<Comment> items) {
        super(context, R.layout.comments_list, items);
    }

    /**
     * One formatter per adapter, reused for every row; its pattern gives a two-digit day and month
     * and a four-digit year, separated by slashes.
     */
    private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        View commentItemView = convertView;
        ItemHolder holder;

        // The four text views are inflated and cached only when there is no row to recycle.
        if (commentItemView == null) {

            commentItemView = LayoutInflater.from(getContext()).inflate(R.layout.comments_list, parent, false);

            holder = new ItemHolder();
            holder.user = (TextView) commentItemView.findViewById(R.id.comments_list_user);
            holder.date = (TextView) commentItemView.findViewById(R.id.comments_list_date);
            holder.text = (TextView) commentItemView.findViewById(R.id.comments_list_text);
            holder.report = (TextView) commentItemView.findViewById(R.id.comments_list_report);

            commentItemView.setTag(holder);

        } else {
            holder = (ItemHolder) commentItemView.getTag();
        }

        Comment currentItem = getItem(position);

        holder.user.setText(currentItem.getUser());
        holder.date.setText(this.format.format(currentItem.getDate()));
        holder.text.setText(currentItem.getText());

        // Hidden on every bind, so no row ever shows the report label, recycled or not.
        holder.report.setVisibility(View.GONE);
        return commentItemView;
    }

    //      HELPER CLASS

    static class ItemHolder {
        /**
         * Cached views of one comment row, stored as its tag.
         */
        TextView user;
        TextView date;
        TextView text;
        TextView report;
    }

}

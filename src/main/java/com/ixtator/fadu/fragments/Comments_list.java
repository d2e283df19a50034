/*
 * Lists the comments passed in its arguments. For users whose is_traveller preference is set, it
 * also offers a button that opens the add-comment screen for the same article in the same
 * container. newInstance packs the arguments: a COUNTRY article is keyed by a country code and any
 * other type by an integer article id. The getters read these back with defaults of null and -1.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.CommentsAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Comment;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class Comments_list extends Fragment {

    public FragmentTransaction ft;

    public Comments_list() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_comments_list, container, false);

        ListView comments = (ListView) view.findViewById(R.id.fragment_comments_list_listview);
        // The adapter gets the list exactly as it is stored under "comments" in the arguments.
        List<Comment> items = getComments();
        CommentsAdapter adapter = new CommentsAdapter(getContext(), items);
        comments.setAdapter(adapter);

        // The ListView shows this view instead of rows when the adapter has no items.
        TextView empty = (TextView) view.findViewById(R.id.empty);
        comments.setEmptyView(empty);

        ImageView addCommentBtn = (ImageView) view.findViewById(R.id.fragment_comments_list_add_commnt);

        // The add button is shown and wired only when is_traveller is true; the preference
        // defaults to false when it was never stored.
        Boolean is_traveller = SharedPreferenceHelper.getSharedPreferenceBoolean(getContext(), "is_traveller", false);

        if (is_traveller){

            addCommentBtn.setVisibility(View.VISIBLE);
            registerAddCommentClick(addCommentBtn);

        } else {

            addCommentBtn.setVisibility(View.GONE);

        }

        return view;

    }

    public ArrayList<Comment> getComments(){

        return getArguments().getParcelableArrayList("comments");

    }

    public Integer getFragmentId(){

        return getArguments().getInt("fragment", -1);

    }

    public Integer getArticleId(){

        return getArguments().getInt("articleId", -1);

    }

    public String getCountryCode(){

        return getArguments().getString("countryCode");

    }

    public Article.ArticleType getType(){

        return (Article.ArticleType) getArguments().getSerializable("type");

    }

    public static Comments_list newInstance(ArrayList<Comment> comments, Integer fr, Integer articleId, String countryCode, Article.ArticleType type){

        Comments_list cv = new Comments_list();
        Bundle args = new Bundle();

        // Only one key is stored: countryCode for COUNTRY, articleId otherwise, matching how the
        // click handler reads them back.
        if (type == Article.ArticleType.COUNTRY) {

            args.putString("countryCode", countryCode);

        } else {

            args.putInt("articleId", articleId);

        }

        args.putSerializable("type", type);
        args.putParcelableArrayList("comments", comments);
        // The fragment key holds the container id that the add-comment screen will replace.
        args.putInt("fragment", fr);
        cv.setArguments(args);
        return cv;

    }

    private void registerAddCommentClick(ImageView addCommentBtn) {
        addCommentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only the key that matches the type is read, so the other stays null and
                // Add_comment receives exactly one of the id or the code.
                Article.ArticleType type = getType();
                String countryCode = null;
                Integer articleId = null;

                if (type == Article.ArticleType.COUNTRY) {

                    countryCode = getCountryCode();

                } else {

                    articleId = getArticleId();

                }

                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                Add_comment ac = (Add_comment) fm.findFragmentById(R.id.fragment_add_comment);

                // An add-comment screen already in the manager is reused as is; otherwise a new
                // one is built for this article.
                if (ac == null) {

                    if (type == Article.ArticleType.COUNTRY) {

                        ac = Add_comment.newInstance(null, countryCode, getType(), getFragmentId());

                    } else {

                        ac = Add_comment.newInstance(articleId, null, getType(), getFragmentId());

                    }

                }

                // Replaces the shared container and adds a back stack entry, so Back returns to
                // this list.
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), ac);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();

            }
        });
    }

}

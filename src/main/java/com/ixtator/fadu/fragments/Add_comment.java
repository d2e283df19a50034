/*
 * A form for writing a comment on an article or a country and saving it. The save button calls
 * saveComment, which checks connectivity first. When online, it posts a JSON payload holding one
 * pending entry, and pending_comments_response shows the outcome and pops the form off the back
 * stack. When offline, it stores a PendingComment row through the ORMLite DAO, shows a toast and
 * pops the form at once. Every getter reads the arguments bundle, so the fragment needs the
 * arguments that newInstance stores before any getter or save runs.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article.ArticleType;
import com.ixtator.fadu.classes.PendingComment;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DeviceHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;

import java.io.IOException;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Add_comment extends Fragment {

    /**
     * Set in onCreateView and read by saveComment, so a save depends on the view having been
     * created.
     */
    EditText editText;
    public FragmentTransaction ft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_add_comment, container,
                false);

        ImageButton saveBtn = v.findViewById(R.id.fragment_add_comment_save);
        editText = v.findViewById(R.id.fragment_add_comment_text);

        //add click event
        registerSaveCommentClick(saveBtn);

        // Moves the cursor to the end of any text already in the field.
        editText.setSelection(editText.getText().length());

        return v;
    }

    /**
     * Gives -1 when no article id was stored, which happens when newInstance received a null
     * article_id.
     */
    public Integer getArticleId() {
        return this.getArguments().getInt("article_id", -1);
    }
    public String getCountryCode() {
        // Null when newInstance received an article id, because the bundle then holds only the id.
        return this.getArguments().getString("country_code");
    }
    public ArticleType getType() {
        return (ArticleType) this.getArguments().getSerializable("type");
    }
    public Integer getFragmentId() {
        return this.getArguments().getInt("fragment", -1);
    }

    /**
     * The bundle holds either article_id or country_code, never both: a non-null article_id wins.
     * saveComment does not check which one is present; it chooses by type. Because fragment is
     * unboxed into putInt, a null fragment throws NullPointerException.
     */
    public static Add_comment newInstance(Integer article_id, String country_code, ArticleType type, Integer fragment) {

        Add_comment fragmentInstance = new Add_comment();

        Bundle args = new Bundle();
        if(article_id != null){
            args.putInt("article_id", article_id);
        }else{
            args.putString("country_code", country_code);
        }
        args.putSerializable("type", type);
        args.putInt("fragment", fragment);

        fragmentInstance.setArguments(args);
        return fragmentInstance;
    }

    private void registerSaveCommentClick(ImageButton saveBtn){

        saveBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                saveComment();

            }

        });

    }

    /**
     * Handles the server's reply to the online save. Toasts go through toastMainThread, and the
     * back-stack pop runs on the UI thread through runOnUiThread.
     */
    private Callback pending_comments_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
            // The form stays open with its text, so the user can send it again.
            if (getActivity() != null)
                MessagesHelper.toastMainThread(getActivity(), "Ocurrió un error al guardar el comentario");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A form left meanwhile has no screen to tell or to leave.
            if (getActivity() == null) {
                response.close();
                return;
            }
            try {
                // The body is expected to be a JSON array whose elements each carry a code field.
                // Only a code of 200 counts as success.
                String json = response.body().string();
                Log.d("response pending", json);

                JSONArray data = new JSONArray(json);
                Integer length = data.length();

                // Shows one toast for each returned element, so a reply array of two elements
                // produces two toasts.
                for (int x = 0; x < length; x++) {
                    int code = data.getJSONObject(x).getInt("code");
                    if (code == 200) {
                        MessagesHelper.toastMainThread(Add_comment.this.getActivity(), "Comentario guardado correctamente");
                    } else {
                        MessagesHelper.toastMainThread(Add_comment.this.getActivity(), "Ocurrió un error al guardar el comentario");
                    }
                }
            } catch (SocketException ex) {
                // Socket errors while reading the body end here. JSON parse errors and any other
                // exception fall to the general catch below.
                ex.printStackTrace();
                Log.d("process_notifications: ", ex.getMessage());
                MessagesHelper.toastMainThread(Add_comment.this.getActivity(), "Ocurrió un error al guardar el comentario");
            } catch (Exception e) {
                e.printStackTrace();
                MessagesHelper.toastMainThread(Add_comment.this.getActivity(), "Ocurrió un error al guardar el comentario");

            }finally {
                // The finally block runs whether the reply was a success, an error code or a parse
                // failure, so the form closes after any reply that reaches onResponse. After
                // onFailure, by contrast, the form stays open.
                response.body().close();
                Add_comment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        FragmentManager fm = getFragmentManager();
                        // Pops this form, back to the screen it was opened from.
                        fm.popBackStackImmediate();
                    }
                });
            }
        }};


    /**
     * Either sends the comment now or queues it locally, depending on connectivity. Any exception
     * in either branch goes to the outer catch, and the form stays open.
     */
    private void saveComment(){

        try {

            //check if there's connectivity
            if (NetworkUtil.getConnectivityStatus(this.getContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {

                // Reads the stored user. The user's id becomes created_by in the payload.
                String usr_str = SharedPreferenceHelper.getSharedPreferenceString(
                        this.getContext(), "user", "");

                //init
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The stored user is a JSON string. With no stored user, the empty default fails
                // to parse, the outer catch tells the user, and nothing is sent.
                JSONObject user = new JSONObject(usr_str);
                JSONObject json = new JSONObject();

                JSONArray json_array = new JSONArray();

                JSONObject json_inner = new JSONObject();
                // The array carries only one entry, so this fixed pending_id is the only id in the
                // request.
                json_inner.put("pending_id", 1);
                json_inner.put("created_by", user.getString("id"));
                json_inner.put("date", dateFormat.format(new Date()));
                json_inner.put("article_type", this.getType());
                json_inner.put("type", "comment");
                json_inner.put("text", editText.getText().toString());
                // COUNTRY comments carry country_code; every other type carries article_id. Only
                // one of the two keys is sent.
                if (this.getType() == ArticleType.COUNTRY) {
                    json_inner.put("country_code", this.getCountryCode());
                } else
                    json_inner.put("article_id", this.getArticleId());

                json_array.put(json_inner);
                json.put("pending", json_array);

                //send to http connection
                HttpHelper.post(this.getString(R.string.save_pending), json.toString(), "save_pending", pending_comments_response);
            }
            else {

                //save comment on pending_comments table
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                // Offline branch: the comment is kept in the pending comments table for a later
                // sync instead of being sent.
                RuntimeExceptionDao<PendingComment, Integer> pendingCommentsDao = dbHelper.getPendingCommentsDataDao();

                //article type
                ArticleType type = this.getType();

                //init comment
                PendingComment comment = new PendingComment();
                comment.setText(editText.getText().toString());
                comment.setDate(new Date());
                comment.setType(type);
                // A missing type argument makes type null, so this call throws, and the outer
                // catch reports the error.
                if (type.equals(ArticleType.COUNTRY))
                    comment.setCountry_code(this.getCountryCode());
                else
                    comment.setArticle_id(this.getArticleId());

                //store in db
                pendingCommentsDao.create(comment);

                // Unlike the online branch, which pops the form only in the HTTP callback, this
                // branch confirms and pops the form right away.
                MessagesHelper.toastMainThread(getActivity(), "Comentario guardado correctamente, se sincronizará cuando exista conexión a internet");

                FragmentManager fm = getFragmentManager();
                fm.popBackStackImmediate();
            }

            //hide keyboard
            DeviceHelper.hideKeyboard(getActivity());

        } catch (Exception e) {
            // Covers a stored user that fails to parse, a JSON build error and a DAO failure
            // alike. The typed text remains in the form.
            e.printStackTrace();
            MessagesHelper.toastMainThread(getActivity(), "Ocurrió un error al guardar el comentario");
        }

    }

}

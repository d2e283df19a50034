/*
 * Edits the note attached to one article, which the "type" argument picks from country, city,
 * landscape, author, attraction or event, together with a set of photos. onCreateView loads the
 * note's text into editText and its JSON map of photo names to file paths into images, then draws
 * one thumbnail per entry. A camera capture is copied to app storage and added to that map in
 * onActivityResult, but it reaches the database only when saveNote writes the text and the map
 * back through the article's addNote. Tapping a thumbnail saves first and then swaps a
 * Gallery_view into the container named by the "fragment" argument.
 */
package com.ixtator.fadu.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DeviceHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Note_view extends Fragment {
    EditText editText;
    /**
     * Holds the most recent transaction built by openImageGallery.
     */
    public FragmentTransaction ft;
    /**
     * Points at the file the camera writes into. The photo button sets it and onActivityResult
     * reads it back.
     */
    public Uri outputFileUri;
    /**
     * Maps a capture name (whole seconds since the epoch, as a string) to the absolute path of its
     * JPEG. A stored note replaces it on load, each capture adds to it, and saveNote serializes it
     * whole.
     */
    JSONObject images = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this process; the file it writes to is kept across recreation.
        if (savedInstanceState != null)
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_note_view, container, false);

        ImageButton saveBtn = (ImageButton) view.findViewById(R.id.note_view_save);
        ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.note_view_delete);
        ImageButton photo = (ImageButton) view.findViewById(R.id.takePhoto);
        editText = (EditText) view.findViewById(R.id.note_view_text);

        // initText stays empty when the article has no note or when loading fails.
        String initText = "";
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
            RuntimeExceptionDao<Note,Integer> noteDao = dbHelper.getNoteDataDao();
            Integer id = getArticleId();
            Article.ArticleType type = getType();

            String imgs;
            // Each case does the same work on a different DAO: it fetches the article by id and,
            // if the article has a note, refreshes that note from the database before reading its
            // text and images. A null type makes the switch throw NullPointerException, which the
            // catch below absorbs.
            switch (type) {
                case COUNTRY:
                    RuntimeExceptionDao<Country,Integer> countryDao = dbHelper.getCountryDataDao();
                    Country country = countryDao.queryForId(id);
                    if(country.getNote() != null) {
                        noteDao.refresh(country.getNote());
                        initText = country.getNote().getText();
                        imgs = country.getNote().getImages();
                        // The text is read before the JSON is parsed, so a note whose images
                        // string is malformed still shows its text while images keeps its earlier
                        // value.
                        images = new JSONObject(imgs);
                    }
                    break;
                case CITY:
                    RuntimeExceptionDao<City,Integer> cityDao = dbHelper.getCityDataDao();
                    City city = cityDao.queryForId(id);
                    if(city.getNote() != null) {
                        noteDao.refresh(city.getNote());
                        initText = city.getNote().getText();
                        imgs = city.getNote().getImages();
                        images = new JSONObject(imgs);
                    }
                    break;
                case LANDSCAPE:
                    RuntimeExceptionDao<Landscape,Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                    Landscape landscape = landscapeDao.queryForId(id);
                    if(landscape.getNote() != null) {
                        noteDao.refresh(landscape.getNote());
                        initText = landscape.getNote().getText();
                        imgs = landscape.getNote().getImages();
                        images = new JSONObject(imgs);
                    }
                    break;
                case AUTHOR:
                    RuntimeExceptionDao<Author,Integer> authorDao = dbHelper.getAuthorDataDao();
                    Author author = authorDao.queryForId(id);
                    if(author.getNote() != null) {
                        noteDao.refresh(author.getNote());
                        initText = author.getNote().getText();
                        imgs = author.getNote().getImages();
                        images = new JSONObject(imgs);
                    }
                    break;
                case ATTRACTION:
                    RuntimeExceptionDao<Attraction,Integer> attractionDao = dbHelper.getAttractionDataDao();
                    Attraction attraction = attractionDao.queryForId(id);
                    if(attraction.getNote() != null) {
                        noteDao.refresh(attraction.getNote());
                        initText = attraction.getNote().getText();
                        imgs = attraction.getNote().getImages();
                        images = new JSONObject(imgs);
                    }
                    break;
                case EVENT:
                    RuntimeExceptionDao<Event,Integer> eventDao = dbHelper.getEventDataDao();
                    Event event = eventDao.queryForId(id);
                    if(event.getNote() != null) {
                        noteDao.refresh(event.getNote());
                        initText = event.getNote().getText();
                        imgs = event.getNote().getImages();
                        images = new JSONObject(imgs);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerSaveNoteClick(saveBtn);
        registerRemoveNoteClick(deleteBtn);
        registerPhotoClick(photo);

        editText.setText(initText);
        // Puts the cursor after the last character of the loaded text.
        editText.setSelection(editText.getText().length());

        // Runs after the load, so the thumbnails reflect the stored map.
        populateGallery(view);

        return view;
    }

    /**
     * Each map entry becomes one thumbnail built from its stored path. Every thumbnail opens the
     * gallery with the whole map, not only its own image.
     */
    private void populateGallery(View view) {
        LinearLayout container = (LinearLayout) view.findViewById(R.id.note_images_container);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.LEFT;

        Iterator<String> iter = images.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = images.get(key);

                Uri uri = Uri.parse(value.toString());
                final ImageView imageView = new ImageView(getContext());
                imageView.setImageURI(uri);
                container.addView(imageView);
                imageView.setPadding(0,0,2,0);
                imageView.setAdjustViewBounds(true);
                imageView.setLayoutParams(layoutParams);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openImageGallery(images);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing id falls back to -1, and getType returns null when no type was stored.
     */
    public Integer getArticleId()
    {
        return getArguments().getInt("article_id",-1);
    }
    public Article.ArticleType getType()
    {
        return (Article.ArticleType)getArguments().getSerializable("type");
    }
    public Integer getFragmentId()
    {
        return getArguments().getInt("fragment",-1);
    }

    /**
     * Stores the article id, its type as a Serializable enum and the id of the container that the
     * gallery later replaces.
     */
    public static Note_view newInstance(Integer id, Article.ArticleType type, Integer fr) {
        Note_view ev = new Note_view();
        Bundle args = new Bundle();
        args.putInt("article_id", id);
        args.putSerializable("type",type);
        args.putInt("fragment", fr);
        ev.setArguments(args);
        return ev;
    }

    private void registerSaveNoteClick(ImageButton saveBtn) {
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveNote catches and prints its own failures; on one the user is told and the
                // note stays open with its text.
                if (!saveNote()) {
                    MessagesHelper.toastMainThread(getActivity(), getString(R.string.generic_error));
                    return;
                }
                // After a successful save the back stack is popped, so the user returns to the
                // screen that opened the note.
                MessagesHelper.toastMainThread(getActivity(), "Nota guardada correctamente");
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * Writes the current text and the whole images map, as a JSON string, to the article's note.
     * The keyboard is hidden only when no exception occurs first. Returns whether the note was
     * saved.
     */
    private boolean saveNote() {
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

            Integer id = getArticleId();
            Article.ArticleType type = getType();

            // Each case loads the article and passes the live text and the serialized map, shaped
            // like {"1234":"/…/1234.jpg"}, to that article's addNote.
            switch (type) {
                case COUNTRY:
                    RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                    Country country = countryDao.queryForId(id);
                    country.addNote(getActivity().getApplicationContext(), editText.getText().toString(), images.toString());
                    break;
                case CITY:
                    RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
                    City city = cityDao.queryForId(id);
                    city.addNote(getActivity().getApplicationContext(), editText.getText().toString(), images.toString());
                    break;
                case LANDSCAPE:
                    RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                    Landscape landscape = landscapeDao.queryForId(id);
                    landscape.addNote(getActivity().getApplicationContext(), editText.getText().toString(), images.toString());
                    break;
                case AUTHOR:
                    RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
                    Author author = authorDao.queryForId(id);
                    author.addNote(getActivity().getApplicationContext(), editText.getText().toString(), images.toString());
                    break;
                case ATTRACTION:
                    RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                    Attraction attraction = attractionDao.queryForId(id);
                    attraction.addNote(getActivity().getApplicationContext(), editText.getText().toString(), images.toString());
                    break;
                case EVENT:
                    RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                    Event event = eventDao.queryForId(id);
                    event.addNote(getActivity().getApplicationContext(), editText.getText().toString(), images.toString());
                    break;
            }
            // This line runs only when the switch finished without throwing. If queryForId yields
            // null, the addNote call throws and control goes to the catch.
            DeviceHelper.hideKeyboard(getActivity());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    private void registerPhotoClick(ImageButton photo) {
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every capture goes to the same tmp.png in the shared Pictures directory, so a
                // new capture overwrites the one before it. mkdirs makes sure the directory exists
                // before the camera writes to it.
                File _path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File file = new File(_path,"tmp.png");
                _path.mkdirs();
                // Kept in the field, and saved across recreation, so that onActivityResult can
                // read the file back.
                outputFileUri = Uri.fromFile(file);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                // Request code 100 is the only one onActivityResult handles.
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 100:
                // Cancelled or failed captures are ignored.
                if(resultCode == Activity.RESULT_OK){
                    getActivity().getContentResolver().notifyChange(outputFileUri,null);
                    ContentResolver cr = getActivity().getContentResolver();
                    Bitmap bitmap;
                    try {
                        // The full-size bitmap is read back from tmp.png, shown as a new thumbnail
                        // and then recompressed into app storage.
                        bitmap = MediaStore.Images.Media.getBitmap(cr, outputFileUri);

                        LinearLayout container = (LinearLayout) getView().findViewById(R.id.note_images_container);


                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, 0);
                        layoutParams.gravity = Gravity.LEFT;


                        final ImageView imageView = new ImageView(getContext());
                        imageView.setImageBitmap(bitmap);
                        imageView.setPadding(0,0,0,0);
                        imageView.setAdjustViewBounds(true);
                        container.addView(imageView);
                        imageView.setLayoutParams(layoutParams);
                        imageView.invalidate();


                        FileOutputStream fos = null;

                        //GUARDAR ARCHIVO EN MEMORIA
                        Long tsLong = System.currentTimeMillis()/1000;
                        // The name is the capture time in whole seconds, so 1234567 ms gives
                        // "1234" and the file 1234.jpg. Two captures in the same second share a
                        // name, and the later one overwrites both the file and the map entry.
                        String name = tsLong.toString();
                        // The file goes under the storage area that FileHelper keys by the NOTE
                        // type.
                        File file = FileHelper.getStorageFile(getContext(), Article.ArticleType.NOTE.toString(),name+".jpg");

                        try {
                            fos = new FileOutputStream(file);
                            // The JPEG is written at quality 80. The entry is added only when the
                            // file was written; it reaches the database only when saveNote runs.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos))
                                images.put(name, file.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if(fos != null)
                                    fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        //NOTIFICAR AL ESCANER DE MEDIOS
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The scan is requested even when compressing failed, because it sits
                        // outside that inner try.
                        Uri contentUri = Uri.fromFile(file);
                        mediaScanIntent.setData(contentUri);
                        getContext().sendBroadcast(mediaScanIntent);

                    } catch (Exception e) {
                        // Any failure while reading the capture or building the thumbnail shows
                        // this toast and skips storing the image.
                        Toast.makeText(getActivity(), "Failed to load", Toast.LENGTH_SHORT).show();
                        Log.e("Camera", e.toString());
                    }

                }
                break;
        }
    }

    /**
     * Finds the article the same way saveNote does and hands the activity and this fragment to its
     * removeNote. Errors are printed and this screen stays as it is.
     */
    private void registerRemoveNoteClick(ImageButton deleteBtn) {
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

                    Integer id = getArticleId();
                    Article.ArticleType type = getType();

                    switch (type) {
                        case COUNTRY:
                            RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                            Country country = countryDao.queryForId(id);
                            country.removeNote(getActivity(), Note_view.this);
                            break;
                        case CITY:
                            RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
                            City city = cityDao.queryForId(id);
                            city.removeNote(getActivity(), Note_view.this);
                            break;
                        case LANDSCAPE:
                            RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                            Landscape landscape = landscapeDao.queryForId(id);
                            landscape.removeNote(getActivity(), Note_view.this);
                            break;
                        case AUTHOR:
                            RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
                            Author author = authorDao.queryForId(id);
                            author.removeNote(getActivity(), Note_view.this);
                            break;
                        case ATTRACTION:
                            RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                            Attraction attraction = attractionDao.queryForId(id);
                            attraction.removeNote(getActivity(), Note_view.this);
                            break;
                        case EVENT:
                            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                            Event event = eventDao.queryForId(id);
                            event.removeNote(getActivity(), Note_view.this);
                            break;
                    }
                    DeviceHelper.hideKeyboard(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openImageGallery(JSONObject images) {
        // Saving first stores the current text and any new captures before the gallery replaces
        // this view.
        saveNote(); //PARA GUARDAR LA NOTA

        //JSON CON CITA
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        JSONObject imageWithCites = new JSONObject();

        try {
            Iterator<String> iterImages = images.keys();
            while (iterImages.hasNext()) {
                String tsKey = iterImages.next();
                String url = images.optString(tsKey);

                // Keys are parsed back as seconds, so key "1234" becomes a Date of 1,234,000 ms,
                // formatted in the device's default locale and time zone. A non-numeric key throws
                // NumberFormatException, which is not a JSONException, so it escapes to the click
                // handler in populateGallery.
                Long time = Long.valueOf(tsKey);
                Date date = new Date((long)time * 1000);
                JSONObject singleImage = new JSONObject();
                singleImage.put("cite", "Fecha de captura: " + df.format(date));
                singleImage.put("image",url);

                // Each output entry keeps the original key and holds a caption with the capture
                // time and the image path.
                imageWithCites.put(tsKey, singleImage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Gallery_view gv = (Gallery_view) getFragmentManager().findFragmentById(R.id.fragment_gallery_view);
        // A Gallery_view already registered under R.id.fragment_gallery_view whose images are
        // non-empty is reused as it is, with the images it already holds. Otherwise a new one is
        // built from the captioned map.
        if (gv == null || StringHelper.isNullOrEmpty(gv.getImages())) {
            gv = Gallery_view.newInstance(imageWithCites.toString(), Article.ArticleType.NOTE, getFragmentId());
        }

        // The gallery goes into the container from the "fragment" argument with a back-stack
        // entry, so Back returns to this note.
        ft = getFragmentManager().beginTransaction();
        ft.replace(getFragmentId(), gv);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }
}

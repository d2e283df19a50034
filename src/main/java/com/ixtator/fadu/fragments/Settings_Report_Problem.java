/*
 * Collects a problem description and an optional problem type, then posts them as JSON with the
 * stored user name to the issue URL. The type is picked from a spinner that a separate button
 * opens. That button's label shows the current choice and is later sent as the type. A progress
 * dialog covers the request, and only a successful HTTP status hides the keyboard and pops the
 * back stack.
 */
package com.ixtator.fadu.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixtator.fadu.R;
import com.ixtator.fadu.helpers.DeviceHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class Settings_Report_Problem extends Fragment {

    /**
     * Kept as a field so both the button's listener and the send handler can reach it.
     */
    private Spinner spinner;
    /**
     * Stays true until the first selection callback, which the spinner fires on its own after its
     * adapter is set. That first call leaves the button's label alone.
     */
    private boolean firstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_report_problem, container, false);

        spinner = (Spinner) view.findViewById(R.id.report_problem_types_spinner);
        // Entries come from the problem_types array resource. Position 0 is treated below as no
        // type chosen.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.problem_types, android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final Button types = (Button) view.findViewById(R.id.report_problem_types);
        types.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stands in for the spinner: clicking it opens the spinner's dropdown.
                spinner.performClick();
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The initial selection made by the spinner itself does not change the label
                if(!firstTime)
                    types.setText(parent.getItemAtPosition(position).toString());
                // Cleared on every callback, so from the second callback onward the button shows
                // the chosen entry's text.
                firstTime = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final EditText descripcion = (EditText) view.findViewById(R.id.report_problem_description);

        Button send = (Button) view.findViewById(R.id.report_problem_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    String mail_desc = descripcion.getText().toString();
                    String mail_type = types.getText().toString();

                    // Only the description is required. A blank one shows a toast and sends
                    // nothing, while an unchosen type is allowed.
                    if(mail_desc.trim().isEmpty())
                        MessagesHelper.toastMainThread(getActivity(), "Por favor ingrese una descripción");
                    else {
                        JSONObject data = new JSONObject();
                        // Position 0 sends an empty type, so the button's label is sent only once
                        // a later entry is selected. For example, choosing position 3 sends that
                        // entry's text as shown on the button.
                        if(spinner.getSelectedItemPosition() > 0)
                            data.put("type", mail_type);
                        else
                            data.put("type", "");
                        data.put("user", SharedPreferenceHelper.getSharedPreferenceString(getContext(), "user", ""));
                        data.put("description", mail_desc);

                        // Shown before the request starts and dismissed first in either callback.
                        final ProgressDialog progressDialog = MessagesHelper.showProgressDialog(getActivity(), "Enviando...");

                        HttpHelper.post(getActivity().getResources().getString(R.string.issue_url), data.toString(), "Issue", new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                progressDialog.dismiss();
                                // A screen left meanwhile has no activity to tell.
                                if (getActivity() != null)
                                    MessagesHelper.toastMainThread(getActivity(), "Algo ha fallado, por favor inténtelo mas tarde");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is never read. Closing it first releases the
                                // connection, and the status checked below stays available after
                                // closing.
                                response.close();
                                progressDialog.dismiss();
                                if (getActivity() == null)
                                    return;
                                // An error status means the server did not take it: the form stays.
                                if (!response.isSuccessful()) {
                                    MessagesHelper.toastMainThread(getActivity(), "Algo ha fallado, por favor inténtelo mas tarde");
                                    return;
                                }
                                MessagesHelper.toastMainThread(getActivity(), "¡Gracias! tu mensaje fue enviado");
                                DeviceHelper.hideKeyboard(getActivity());
                                // Returns to the previous settings screen once the server took it.
                                getFragmentManager().popBackStack();
                            }
                        });
                    }



                } catch (Exception e){
                    // A JSONException or any other failure while building or posting the request
                    // is only logged, with no message shown.
                    e.printStackTrace();
                }
            }
        });

        return view;
    }
}

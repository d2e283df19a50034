/*
 * Collects a subject and a message. When both hold non-blank text, it posts them as JSON with the
 * stored user name to the contact URL. A progress dialog stays up while the request runs, and each
 * of the two callbacks dismisses it. Only a successful HTTP status hides the keyboard and pops the
 * back stack. A failure or an error status leaves the form filled, so it can be sent again.
 */
package com.ixtator.fadu.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

/**
 * Contact form that posts a subject and message to the contact URL, then leaves this screen once
 * the server accepts it.
 */
public class Settings_Contact extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_settings_contact, container, false);

        // Final so the click listener can read both fields each time it runs.
        final EditText subject = (EditText) view.findViewById(R.id.contact_subject);
        final EditText content = (EditText) view.findViewById(R.id.contact_content);
        Button send = (Button) view.findViewById(R.id.contact_send_btn);


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String mail_subject = subject.getText().toString();
                    String mail_content = content.getText().toString();

                    // Whitespace-only text counts as empty. A subject of "  " with any message
                    // falls to the else branch, which only shows a toast and sends nothing.
                    if(!mail_content.trim().isEmpty() && !mail_subject.trim().isEmpty()) {
                        JSONObject data = new JSONObject();
                        // The user value comes from shared preferences, with an empty string when
                        // none is stored.
                        data.put("user", SharedPreferenceHelper.getSharedPreferenceString(getContext(), "user", ""));
                        data.put("subject", mail_subject);
                        data.put("content", mail_content);

                        // Shown before the request starts and dismissed at the top of either
                        // callback.
                        final ProgressDialog progressDialog = MessagesHelper.showProgressDialog(getActivity(), "Enviando...");

                        HttpHelper.post(getActivity().getResources().getString(R.string.contact_url), data.toString(), "Contact", new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                progressDialog.dismiss();
                                // A screen left meanwhile has no activity to tell.
                                if (getActivity() != null)
                                    MessagesHelper.toastMainThread(getActivity(), "Algo ha fallado, por favor inténtelo mas tarde");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is never read, so closing it at once releases the
                                // connection. isSuccessful only looks at the status code, which
                                // stays readable after closing.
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
                    } else
                        MessagesHelper.toastMainThread(getActivity(), "Por favor ingrese todos los campos");
                } catch (Exception e) {
                    // Any exception while building or posting the request, such as a JSONException
                    // from put, is only logged. The keyboard is hidden, but no message is shown.
                    e.printStackTrace();
                    DeviceHelper.hideKeyboard(getActivity());
                }
            }
        });

        return view;
    }
}

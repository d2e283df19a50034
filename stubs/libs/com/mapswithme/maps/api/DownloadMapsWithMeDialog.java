// Stand-in for com.mapswithme.maps.api.DownloadMapsWithMeDialog of the MAPS.ME maps app's API library (not served by
// any registry here): asks the user to install the maps app and opens its store page. Its views are built in code.
package com.mapswithme.maps.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class DownloadMapsWithMeDialog extends AlertDialog {

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.mapswithme.maps.pro";

    public DownloadMapsWithMeDialog(final Activity activity) {
        super(activity);
        setTitle("MAPS.ME");
        setMessage("Para ver los lugares en el mapa necesitas la aplicación de mapas MAPS.ME. ¿Quieres instalarla?");
        setButton(BUTTON_POSITIVE, "Descargar", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)));
            }
        });
        setButton(BUTTON_NEGATIVE, "Ahora no", (OnClickListener) null);
    }
}

/*
 * Activity that sets no content view; when created it only writes a fixed debug log message.
 */
package com.ixtator.fadu.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class Search extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("VISTA", "VISTA");
    }
}

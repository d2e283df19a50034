/*
 * One shared, eagerly created map from string keys to Fragment instances, reached through
 * getInstance.
 */
package com.ixtator.fadu.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

public class CountryFragmentsHelper extends ArrayMap<String, Fragment> {

    private static CountryFragmentsHelper ourInstance = new CountryFragmentsHelper();

    public static CountryFragmentsHelper getInstance() {
        return ourInstance;
    }

}

/*
 * Startup screen that first sets up Crashlytics through Fabric and then asks for camera, storage
 * write, network state and internet permissions in one request. When the result is granted and a
 * connection exists, `DownloadsHelper.initialDownload` runs; with no connection it goes straight
 * to Home. When the result is refused, `alertView` lets the user quit or retry. Retrying launches
 * a new Splash, which asks for the permissions again. `showResult` repeats the same branching as
 * the subscription callback.
 */
package com.ixtator.fadu.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.solvaria.rxpermissions.RxPermission;
import com.ixtator.fadu.R;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.NetworkUtil;

import io.fabric.sdk.android.Fabric;

import rx.functions.Action1;

public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up before anything else, so the permission and download steps that
        // follow run with it active.
        Fabric.with(this, new Crashlytics());

        // The callback receives a single Boolean for the whole four-permission request.
        RxPermission.with(getFragmentManager()).request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean isGranted) {
                if( isGranted ){
                    // Any connectivity type other than not connected counts as online.
                    if( NetworkUtil.getConnectivityStatus( getApplicationContext() ) != NetworkUtil.TYPE_NOT_CONNECTED ){
                        DownloadsHelper downloadsHelper = new DownloadsHelper(Splash.this);
                        // This branch starts no activity and does not finish Splash; moving on
                        // from this screen is left to `DownloadsHelper`.
                        downloadsHelper.initialDownload();
                    } else {
                        Intent intent;
                        // Offline, the download is skipped and Home opens by action name, then
                        // Splash finishes.
                        intent = new Intent("com.ixtator.fadu.activities.Home");
                        startActivity(intent);
                        finish();
                    }
                } else {
                    alertView();
                }
            }
        });
    }

    /**
     * Takes a permission result and applies the same online, offline and refused branches as the
     * callback in `onCreate`.
     */
    private void showResult(View v, Boolean isGranted) {
        if( isGranted ){
            if( NetworkUtil.getConnectivityStatus( getApplicationContext() ) != NetworkUtil.TYPE_NOT_CONNECTED ){
                DownloadsHelper downloadsHelper = new DownloadsHelper(Splash.this);
                downloadsHelper.initialDownload();
            }  else {
                Intent intent;
                intent = new Intent("com.ixtator.fadu.activities.Home");
                startActivity(intent);
                finish();
            }
        } else {
            alertView();
        }
    }

    /**
     * Dialog shown when the permissions are refused. Its negative button closes Splash, and its
     * positive button relaunches it.
     */
    private void alertView(){
        new AlertDialog.Builder(this, R.style.IxtatorTheme)
            .setTitle("Permisos no aceptados")
            .setInverseBackgroundForced(true)
            .setMessage("Sin estos permisos no podrás hacer uso de Nómada correctamente. ¿Está seguro que desea negar estos permisos?")
            .setNegativeButton("Estoy seguro",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                        finish();
                    }
                })
            .setPositiveButton("Reintentar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                        Intent intent;
                        // Relaunching creates a fresh Splash whose `onCreate` sets up Crashlytics
                        // and requests the permissions again; finishing this one keeps only one
                        // Splash on the stack.
                        intent = new Intent( Splash.this, Splash.class);
                        startActivity(intent);
                        finish();
                    }
                })
            .show();
    }
}

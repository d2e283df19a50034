package com.solvaria.rxpermissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Asks the user for runtime permissions through a headless fragment and gives the answer as an
 * Observable, emitted on the main thread.
 */
public class RxPermission {

    private static final String FRAGMENT_TAG = "RxPermission";

    private final FragmentManager fragmentManager;

    private RxPermission(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public static RxPermission with(FragmentManager fragmentManager) {
        return new RxPermission(fragmentManager);
    }

    /**
     * Emits once, true only when every permission is granted, then completes. Permissions already
     * granted are not asked again; when all are, the answer comes without asking.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getFragment().request(permissions, new PermissionFragment.Listener() {
                            @Override
                            public void onResult(List<Permission> results) {
                                boolean allGranted = true;
                                for (Permission permission : results)
                                    allGranted = allGranted && permission.isGranted;

                                subscriber.onNext(allGranted);
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
            }
        });
    }

    // Must run on the main thread; the fragment is attached when this returns
    private PermissionFragment getFragment() {
        PermissionFragment fragment = (PermissionFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * Headless fragment that makes the system request and receives its result.
     */
    public static class PermissionFragment extends Fragment {

        private static final int REQUEST_CODE = 42;

        interface Listener {
            void onResult(List<Permission> results);
        }

        private String[] requested;
        private Listener listener;

        public PermissionFragment() {
        }

        void request(String[] permissions, Listener listener) {
            // Before Android 6 every permission is granted at install time
            List<String> missing = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String name : permissions) {
                    if (getActivity().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED)
                        missing.add(name);
                }
            }

            if (missing.isEmpty()) {
                List<Permission> results = new ArrayList<>();
                for (String name : permissions)
                    results.add(new Permission(name, true));
                listener.onResult(results);
                return;
            }

            this.requested = missing.toArray(new String[missing.size()]);
            this.listener = listener;
            requestPermissions(requested, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || listener == null)
                return;

            // An interrupted request comes back with no results: none of them is granted then
            List<Permission> results = new ArrayList<>();
            for (int i = 0; i < requested.length; i++) {
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                results.add(new Permission(requested[i], granted));
            }

            Listener done = listener;
            listener = null;
            requested = null;
            done.onResult(results);
        }
    }
}

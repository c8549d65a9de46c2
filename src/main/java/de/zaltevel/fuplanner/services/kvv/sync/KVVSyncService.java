/*
 * Hands the sync manager the binder of a KVVSyncAdapter, built once in onCreate.
 */
package de.zaltevel.fuplanner.services.kvv.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync manager the binder of the service's KVVSyncAdapter.
 */
public class KVVSyncService extends Service {
    private KVVSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, so every bind gets the same adapter's binder; the
        // application context keeps the service itself out of it.
        mSyncAdapter = new KVVSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}

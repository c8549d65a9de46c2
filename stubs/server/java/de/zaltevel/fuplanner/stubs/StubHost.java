package de.zaltevel.fuplanner.stubs;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import de.zaltevel.fuplanner.services.kvv.KVV;
import de.zaltevel.fuplanner.services.kvv.sync.KVVContentProvider;
import de.zaltevel.fuplanner.services.kvv.sync.KVVSyncService;
import de.zaltevel.fuplanner.tools.network.HTTPNetwork;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the parts of Android's host that Robolectric leaves out (STANDINS.md, last
 * section), for the tests and the start command to call before MainActivity starts: it starts the
 * stand-in servers and the network route to them, creates the app's bound services KVV and
 * HTTPNetwork once (as Android does per process) and hands their binders to every bindService for
 * them, and starts a sync through the sync service's binder as the sync manager would. Accounts
 * are routed to the app's authenticator by StubAccountManager.
 */
public final class StubHost {
    public static final String ACCOUNT_TYPE = "de.zaltevel.fuplanner.fuauth";
    private static Application sApplication;
    private static ISyncAdapter sSyncAdapter;

    private StubHost() {}

    /** Starts the servers and the route to them, and registers the app's bound services. */
    public static void setUp() {
        StubServer.start();
        StubNetwork.install();
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(application);
        // as on Android, unbinding does not report a lost connection (Robolectric would by default)
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        bind(shadow, application, KVV.class);
        bind(shadow, application, HTTPNetwork.class);
    }

    /** Idles the main looper until the stand-in servers have been quiet for half a second (at most 30 s). */
    public static void idleUntilQuiet() {
        int quiet = 0;
        int seen = -1;
        for (int i = 0; i < 600 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = StubServer.requestCount() == seen ? quiet + 1 : 0;
            seen = StubServer.requestCount();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void bind(ShadowApplication shadow, Application application, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(application, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Starts a sync of the app's modules for the account, through the binder the sync service
     * hands out (created once per application). The sync runs on the adapter's own thread and
     * goes on through the main looper, which the caller idles.
     */
    public static void requestSync(Account account) throws RemoteException {
        Application application = RuntimeEnvironment.getApplication();
        if (sApplication != application) {
            sApplication = application;
            sSyncAdapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(KVVSyncService.class).create().get()
                    .onBind(new Intent("android.content.SyncAdapter")));
        }
        // the adapter takes calls from the system's sync manager only
        ShadowBinder.CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.SYSTEM_UID).setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build());
        try {
            sSyncAdapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {}

                @Override
                public void onFinished(SyncResult result) {}
            }, KVVContentProvider.PROVIDER_NAME, account, new Bundle());
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(caller);
        }
    }
}

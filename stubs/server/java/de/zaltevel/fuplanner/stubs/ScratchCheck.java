package de.zaltevel.fuplanner.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.fulogin.FUAuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScratchCheck {
    static void idle(long ms) throws Exception {
        int quiet = 0, seen = -1;
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && quiet < 20) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = StubServer.requestCount() == seen ? quiet + 1 : 0;
            seen = StubServer.requestCount();
            Thread.sleep(50);
        }
    }
    static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
    static String texts(Activity a) { StringBuilder sb = new StringBuilder(); texts(a.findViewById(android.R.id.content), sb); return sb.toString(); }

    FUAuthenticatorActivity login(MainActivity main, String user, String pw) throws Exception {
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("CHECK started: " + next);
        FUAuthenticatorActivity auth = Robolectric.buildActivity(FUAuthenticatorActivity.class, next).setup().get();
        ((EditText) auth.findViewById(R.id.username)).setText(user);
        ((EditText) auth.findViewById(R.id.password)).setText(pw);
        auth.findViewById(R.id.sign_in_button).performClick();
        idle(15000);
        return auth;
    }

    @org.junit.Ignore @Test
    public void wrongPassword() throws Exception {
        StubHost.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5000);
        FUAuthenticatorActivity auth = login(main, "anna", "bad");
        System.out.println("CHECK wrong pw error: " + ((EditText) auth.findViewById(R.id.password)).getError() + " / " + ((TextView) auth.findViewById(R.id.login_error)).getText());
    }

    @Test
    public void signInAndSync() throws Exception {
        StubHost.setUp();
        System.out.println("CHECK same AM: " + (AccountManager.get(RuntimeEnvironment.getApplication()) == null));
        org.robolectric.android.controller.ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ctl.get();
        idle(5000);
        System.out.println("CHECK same AM activity/app: " + (AccountManager.get(main) == AccountManager.get(RuntimeEnvironment.getApplication())));
        FUAuthenticatorActivity auth = login(main, "anna", "anna-pw");
        System.out.println("CHECK auth finishing: " + auth.isFinishing() + " err=" + ((TextView) auth.findViewById(R.id.login_error)).getText());
        Account[] accounts = AccountManager.get(main).getAccountsByType(StubHost.ACCOUNT_TYPE);
        System.out.println("CHECK accounts: " + accounts.length);
        ctl.pause().resume();
        idle(20000);
        System.out.println("CHECK main texts: " + texts(main));
        android.view.MenuItem mi = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_schedule);
        main.onNavigationItemSelected(mi);
        idle(20000);
        System.out.println("CHECK schedule texts: " + texts(main));
        View root = main.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.OutputStream out = new java.io.FileOutputStream("/tmp/st/schedule.png")) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("CHECK KVV token: " + AccountManager.get(main).peekAuthToken(accounts[0], "KVV"));
        System.out.println("CHECK requests so far: " + StubServer.requestCount());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("CHECK provider: " + main.getContentResolver().acquireContentProviderClient(StubHost.AUTHORITY));
        StubServer.expireSessions();
        StubHost.requestSync(accounts[0]);
        System.out.println("CHECK startSync returned");
        idle(20000);
        System.out.println("CHECK after sync requests: " + StubServer.requestCount());
        System.out.println("CHECK notifications: " + shadowOf((android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }
}

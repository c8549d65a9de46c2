/*
 * Hosts one fragment container and a navigation drawer, and switches between numbered pages on the
 * user's choice, notification intents, saved state and login events. Work that needs the KVV
 * background service goes through getKVV, which runs a callback at once when the service is bound
 * and otherwise holds it in mCallbacks until onServiceConnected. onCreate picks a starting page,
 * shows the startup page and restores the online login before showing it; login and logout events
 * from the service rebuild the drawer through updateNavigation. changeFragment records the current
 * page id and data string, which back handling, saved state and drawer highlighting all read.
 */
package de.zaltevel.fuplanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.arch.core.util.Function;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.google.android.material.navigation.NavigationView;

import de.zaltevel.fuplanner.fragments.CanteensFragment;
import de.zaltevel.fuplanner.fragments.ModulesFragment;
import de.zaltevel.fuplanner.fragments.NewsFragment;
import de.zaltevel.fuplanner.fragments.PrefsFragment;
import de.zaltevel.fuplanner.fragments.ScheduleFragment;
import de.zaltevel.fuplanner.fragments.StartupFragment;
import de.zaltevel.fuplanner.fragments.canteen.DaySwitcherFragment;
import de.zaltevel.fuplanner.fragments.moddetails.ModDetailFragment;
import de.zaltevel.fuplanner.services.canteen.CanteenBrowser;
import de.zaltevel.fuplanner.services.canteen.types.Canteen;
import de.zaltevel.fuplanner.services.canteen.types.CanteenListener;
import de.zaltevel.fuplanner.services.kvv.KVV;
import de.zaltevel.fuplanner.services.kvv.KVVListener;
import de.zaltevel.fuplanner.services.kvv.Login;
import de.zaltevel.fuplanner.services.kvv.sync.KVVContentProvider;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenBB;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenKVV;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.news.NewsManager;
import de.zaltevel.fuplanner.tools.CustomAccountManager;
import de.zaltevel.fuplanner.tools.CustomNotificationManager;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.NewAsyncQueue;
import de.zaltevel.fuplanner.tools.Preferences;
import de.zaltevel.fuplanner.tools.Regex;
import de.zaltevel.fuplanner.tools.RequestPermissionsResultListener;
import de.zaltevel.fuplanner.tools.logging.Logger;
import de.zaltevel.fuplanner.tools.types.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Serves as the listener for the KVV service, the canteen browser, the drawer and the module and
 * canteen list fragments, so every page change ends up in changeFragment here.
 */
public class MainActivity extends AppCompatActivity
        implements MainActivityListener, KVVListener,
        CanteenListener, NavigationView.OnNavigationItemSelectedListener,
        ModulesFragment.OnModulesFragmentInteractionListener,
        CanteensFragment.OnCanteensFragmentInteractionListener {

    // Logger
    private final Logger log = new Logger(this);

    /**
     * Built in onCreate; used to check for an account, to request a Blackboard token from the
     * login button and with no account, and to find the account that registerSync sets up.
     */
    private CustomAccountManager mAccountManager;
    /**
     * Guards bindService so that onCreate and the onStart that follows it bind only once; onStop
     * clears it so the next onStart binds again.
     */
    private boolean mAlreadyCreated = false;

    // Fragment Manager
    private FragmentManager mFragmentManager;
    /**
     * Page ids are also the fragment tags (String.valueOf(page)), the saved instance state value
     * and the page extra of navigation notifications, so changing a number changes all of these
     * together.
     */
    public static final int FRAGMENT_NONE = -1;
    public static final int FRAGMENT_STARTUP = 0;
    public static final int FRAGMENT_MODULES = 1;
    public static final int FRAGMENT_MODULES_DETAILS = 2;
    public static final int FRAGMENT_SCHEDULE = 4;
    public static final int FRAGMENT_CANTEENS = 5;
    public static final int FRAGMENT_CANTEENS_DETAILS = 6;
    private static final String ARG_FRAGMENT_PAGE = "fragment_page";
    private static final String ARG_FRAGMENT_STATUS = "fragment_status";
    public static final int FRAGMENT_PREFERENCES = 7;
    public static final int FRAGMENT_NEWS = 8;

    // Navigation
    private NavigationView mNavigationView;

    // KVV
    private KVV mKVV;
    /**
     * Callbacks passed to getKVV while no service is bound; they run in the order they were added
     * once the binding arrives.
     */
    private ArrayList<KVVCallback> mCallbacks = new ArrayList<>();
    /**
     * Set only while a binding is live; onStop calls unbindService only when it is true.
     */
    boolean mBound = false;
    /**
     * Delivers the KVV service instance; on connection, the held callbacks run and the list is
     * emptied.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast assumes the binder is KVV's own LocalBinder, which holds when the service
            // runs in this process.
            KVV.LocalBinder binder = (KVV.LocalBinder) service;
            mKVV = binder.getService();
            // The fixed key "mainactivity" is the same one onServiceDisconnected and onStop use to
            // remove this listener again.
            mKVV.addListener("mainactivity", MainActivity.this);
            // mKVV is assigned before this loop, so a callback that calls getKVV again runs
            // directly instead of being added to the list being iterated.
            for(MainActivity.KVVCallback callback : mCallbacks)
                callback.get(mKVV);
            // each waiting callback runs once, not again on the next binding after onStart
            mCallbacks.clear();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // service disconnected
            mKVV.removeListener("mainactivity");
            mBound = false;
            mKVV = null;
        }
    };

    private CanteenBrowser mCanteenBrowser;
    private NewsManager mNewsManager;

    // Fragment Pages
    private int mFragmentPage = FRAGMENT_NONE;
    /**
     * Data string of the current page, such as a module or canteen id, possibly followed by a dot
     * and a part number as in "17.2"; empty for pages without data.
     */
    private String mFragmentData = "";

    // Permissions
    private final HashMap<String, RequestPermissionsResultListener> permissionListeners = new HashMap<>();


    // Async Menu Inflate
    private final NewAsyncQueue mQueue = new NewAsyncQueue();
    /**
     * A second back press within 2000 ms of the exit toast leaves the activity.
     */
    private static final int DOUBLE_CLICK_TO_EXIT_MILLIS = 2000;
    /**
     * Starts at 0, so the first back press can never meet the double-press window.
     */
    private long mLastBackPressMillis = 0;
    /**
     * Set by ModulesFragment through onModulesFragmentListUpdate and fed by
     * onModuleListPartiallyUpdated; stays null until a fragment registers.
     */
    private Function<Modules, Void> mModuleListUpdateFunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountManager = new CustomAccountManager(AccountManager.get(this), () -> MainActivity.this);
        // Resource value that differs by layout; when true no drawer toggle is attached and the
        // drawer is never closed from code.
        isDrawerFixed = getResources().getBoolean(R.bool.isDrawerFixed);

        // default page
        int defaultPage = getDefaultFragmentAfterLogin();

        // read intent extra / savedInstanceState
        String data = "";
        // If the notification has no data extra, data becomes null here rather than the empty
        // string.
        Intent intent = getIntent();
        // A notification's navigation target wins over saved instance state. The startup and none
        // pages map to the default page after login.
        if(intent != null && CustomNotificationManager.NOTIFICATION_TYPE_NAVIGATE.equals(intent.getStringExtra(CustomNotificationManager.NOTIFICATION_INTENT))) {
            defaultPage = intent.getIntExtra(CustomNotificationManager.NOTIFICATION_PAGE, FRAGMENT_STARTUP);
            defaultPage = defaultPage == FRAGMENT_STARTUP || defaultPage == FRAGMENT_NONE ? getDefaultFragmentAfterLogin() : defaultPage;
            data = intent.getStringExtra(CustomNotificationManager.NOTIFICATION_DATA);
        } else if (savedInstanceState != null) {
            // Saved state only holds real pages, because onSaveInstanceState skips the startup and
            // none pages.
            defaultPage = savedInstanceState.getInt(ARG_FRAGMENT_PAGE, defaultPage);
            data = savedInstanceState.getString(ARG_FRAGMENT_STATUS, data);
        }

        // Inititalize Layout
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only a drawer that can slide shut gets the toolbar toggle.
        if(!isDrawerFixed) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Initialize Fragment Manager
        mFragmentManager = getSupportFragmentManager();

        // without an account, ask the account manager for a login
        if(!mAccountManager.hasAccounts("de.zaltevel.fuplanner.fuauth")){
            // With no account, the canteen page is shown right away, without the startup page.
            int fragmentPage = getDefaultFragmentAfterLogout();
            mAccountManager.getTokenByType("de.zaltevel.fuplanner.fuauth", "Blackboard", null, null);
            updateNavigation();
            changeFragment(fragmentPage);
        } else {
            // KVV Login
            updateNavigation();
            // The startup page hides the app bar until restoreOnlineLogin reports back.
            changeFragment(FRAGMENT_STARTUP);
            // Effectively final copies so the lambda can capture the page and data chosen above.
            int fFragmentPage = defaultPage;
            String fData = data;
            getKVV(kvv ->
                    kvv.account().restoreOnlineLogin((stat) -> {
                        updateNavigation();
                        // Every status except an invalid password opens the requested page, so a
                        // restore that fails for another reason still shows it.
                        if (stat != Login.RESTORE_STATUS_INVALID_PASSWORD)
                            changeFragment(fFragmentPage, fData);
                        else
                            changeFragment(getDefaultFragmentAfterLogout());
                    }));
        }


        // bind to background service
        if(!mAlreadyCreated)
            bindService(new Intent(this, KVV.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set here so that the onStart right after onCreate does not bind a second time.
        mAlreadyCreated = true;

        // (periodic) sync with the accountmanager
        if(!Preferences.getBoolean(this, R.string.pref_set_auto_sync_on_startup)) {
            // First run only: the preference flag records that automatic sync was enabled once;
            // later starts only refresh the period from the current preference.
            registerSync(true); // this sets up everything
            Preferences.setBoolean(this, R.string.pref_set_auto_sync_on_startup, true);
        } else
            registerSync(false); // only change the duration to sync

        CustomNotificationManager.createNotificationChannel(this);
    }

    /**
     * Rebinds after onStop reset the flag, e.g. when the activity comes back from the background.
     */
    @Override protected void onStart() {
        super.onStart();
        if(!mAlreadyCreated) bindService(new Intent(this, KVV.class), mConnection, Context.BIND_AUTO_CREATE);
        mAlreadyCreated = true;
    }

    /**
     * Drops the service reference, so getKVV calls made while stopped wait in mCallbacks until
     * onStart binds again.
     */
    @Override protected void onStop(){
        super.onStop();
        if(mKVV != null) mKVV.removeListener("mainactivity");
        if(mBound) unbindService(mConnection);
        mKVV = null;
        mBound = false;
        mAlreadyCreated = false;
    }

    /**
     * Same page mapping as onCreate for a notification tap while the activity already exists, but
     * the page is shown at once, without a login restore.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(CustomNotificationManager.NOTIFICATION_TYPE_NAVIGATE.equals(intent.getStringExtra(CustomNotificationManager.NOTIFICATION_INTENT))) {
            int page = intent.getIntExtra(CustomNotificationManager.NOTIFICATION_PAGE, FRAGMENT_STARTUP);
            String data = intent.getStringExtra(CustomNotificationManager.NOTIFICATION_DATA);

            page = page == FRAGMENT_STARTUP || page == FRAGMENT_NONE ? getDefaultFragmentAfterLogin() : page;
            changeFragment(page, data);
        }
    }

    /**
     * Together these compare the login state from before a pause with the state after resuming.
     */
    private boolean isPaused = false;
    private boolean isLoggedInBeforePause = false;
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // If the service is not bound yet, this snapshot is queued ahead of the check in onResume,
        // and queued callbacks run in order, so it is still taken first.
        getKVV(kvv -> isLoggedInBeforePause = kvv.account().isLoggedIn());
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume after onCreate, which already restores the login itself.
        if(isPaused) {
            getKVV(kvv -> {
                kvv.account().restoreOnlineLogin((stat) -> {
                    updateNavigation();
                    // The user logged in while the activity was paused, so the page moves to the
                    // default page and sync is set up as on first run.
                    if (stat == Login.RESTORE_STATUS_SUCCESS && !isLoggedInBeforePause) {
                        changeFragment(getDefaultFragmentAfterLogin());
                        registerSync(true);
                    } else if (stat == Login.RESTORE_STATUS_INVALID_PASSWORD && isLoggedInBeforePause) {
                        kvv.account().logout(false);
                        changeFragment(getDefaultFragmentAfterLogout());
                    }
                });
                // Runs after every resume that follows a pause, whatever the restore status turns
                // out to be.
                kvv.modules().list().reloadIfOutdated();
            });
        }
        isPaused = false;
    }

    /**
     * Order of checks: a second press within the window exits; an open sliding drawer closes;
     * detail pages step back to their first part or to their list; a logged-in user on another
     * page returns to the default page; otherwise the exit window starts with a toast.
     */
    @Override
    public void onBackPressed() {
        if(mLastBackPressMillis + DOUBLE_CLICK_TO_EXIT_MILLIS > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START) && !isDrawerFixed) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            getKVV(kvv -> {
                if(mFragmentPage == FRAGMENT_MODULES_DETAILS) {
                    // Detail data with a dot and a non-zero part number, such as "42.3", goes back
                    // to part 0 of the same item; data like "42" leaves for the module list.
                    ModDetailFragment frag = (ModDetailFragment) mFragmentManager.findFragmentByTag(String.valueOf(FRAGMENT_MODULES_DETAILS));
                    if(frag != null && frag.isVisible() && Regex.has("\\.[1-9][0-9]*", frag.getData()))
                        frag.gotoFragmentPart(0, -1);
                    else {
                        changeFragment(FRAGMENT_MODULES);
                    }
                } else if(mFragmentPage == FRAGMENT_CANTEENS_DETAILS) {
                    DaySwitcherFragment frag = (DaySwitcherFragment) mFragmentManager.findFragmentByTag(String.valueOf(FRAGMENT_CANTEENS_DETAILS));
                    if(frag != null && frag.isVisible() && Regex.has("\\.[1-9][0-9]*", frag.getData()))
                        frag.gotoFragmentPart(0);
                    else {
                        changeFragment(FRAGMENT_CANTEENS);
                    }
                }
                else if(kvv.account().isLoggedIn() && mFragmentPage != getDefaultFragmentAfterLogin())
                    changeFragment(getDefaultFragmentAfterLogin());
                else {
                    mLastBackPressMillis = System.currentTimeMillis();
                    showToast(R.string.back_to_exit);
                }
            });
        }
    }

    /**
     * Only the schedule page has options; changeFragment calls invalidateOptionsMenu so this runs
     * again after each page change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mFragmentPage == FRAGMENT_SCHEDULE) {
            getMenuInflater().inflate(R.menu.options_schedule, menu);
            return true;
        } return false;
    }

    /**
     * Both schedule actions act only if the schedule fragment is found by its tag and is visible,
     * but the item counts as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            ScheduleFragment frag = (ScheduleFragment) mFragmentManager.findFragmentByTag(String.valueOf(FRAGMENT_SCHEDULE));
            if(frag != null && frag.isVisible()) {
                frag.invalidate(true);
            }
            return true;
        } else if (id == R.id.go_to_today) {
            ScheduleFragment frag = (ScheduleFragment) mFragmentManager.findFragmentByTag(String.valueOf(FRAGMENT_SCHEDULE));
            if(frag != null && frag.isVisible()) {
                frag.goToToday();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.nav_schedule:
                changeFragment(FRAGMENT_SCHEDULE);
                break;
            case R.id.nav_modules:
                changeFragment(FRAGMENT_MODULES);
                break;
            case R.id.nav_canteens:
                changeFragment(FRAGMENT_CANTEENS);
                break;
            case R.id.nav_news:
                changeFragment(FRAGMENT_NEWS);
                break;
            case R.id.nav_logout:
                getKVV(kvv -> {
                    // Logs out and deletes the stored module list; both wait for the service if it
                    // is not bound.
                    kvv.account().logout(true);
                    kvv.modules().list().delete();
                });
                // the rebuilt logged-out menu marks the canteen page; the tapped entry is gone from it
                if(!isDrawerFixed)
                    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return false;
            case R.id.nav_settings:
                changeFragment(FRAGMENT_PREFERENCES);
                break;
            case R.id.nav_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_intent, getResources().getString(R.string.app_url)));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
        }

        if(!isDrawerFixed)
            ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

        // Clears the check on every other entry, including the added module and canteen entries,
        // so only the tapped item stays marked.
        final int size = mNavigationView.getMenu().size();
        for (int i = 0; i < size; i++) mNavigationView.getMenu().getItem(i).setChecked(mNavigationView.getMenu().getItem(i) == item);
        item.setChecked(true);
        return true;
    }

    /**
     * The startup and none pages are not saved, so a recreated activity falls back to the default
     * page.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(    mFragmentPage != FRAGMENT_STARTUP
            && mFragmentPage != FRAGMENT_NONE) {
            Fragment frag = mFragmentManager.findFragmentByTag(String.valueOf(mFragmentPage));
            outState.putInt(ARG_FRAGMENT_PAGE, mFragmentPage);

            // Detail fragments report their own current data, which may name another part than the
            // data they were opened with.
            if(frag instanceof ModDetailFragment)
                outState.putString(ARG_FRAGMENT_STATUS, ((ModDetailFragment)frag).getData());
            else if(frag instanceof DaySwitcherFragment)
                outState.putString(ARG_FRAGMENT_STATUS, ((DaySwitcherFragment)frag).getData());
            else
                outState.putString(ARG_FRAGMENT_STATUS, mFragmentData);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Every registered listener gets every result; the id passed at registration only serves to
     * remove the listener later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for(RequestPermissionsResultListener listener : permissionListeners.values())
            listener.callback(requestCode, permissions, grantResults);
    }

    @Override
    public NewsManager getNewsManager() {
        if(mNewsManager == null)
            mNewsManager = new NewsManager(this);
        return mNewsManager;
    }

    /**
     * The callback may run now or later, so callers cannot rely on it having run when getKVV
     * returns.
     */
    @Override
    public void getKVV(MainActivity.KVVCallback callback) {
        if(mKVV == null)
            mCallbacks.add(callback);
        else
            callback.get(mKVV);
    }

    public interface KVVCallback {
        void get(KVV kvv);
    }


    @Override
    public CanteenBrowser getCanteenBrowser() {
        if(mCanteenBrowser == null)
            mCanteenBrowser = new CanteenBrowser(this);
        return mCanteenBrowser;
    }




    /**
     * Declared here but assigned from resources in onCreate before any use.
     */
    private boolean isDrawerFixed = false;

    /**
     * Hides the network banner, rebuilds the drawer and shows the canteen page.
     */
    private void toLogoutState() {
        setRefreshFailedBanner(false);
        updateNavigation();
        changeFragment(getDefaultFragmentAfterLogout());
        // the menu may have been rebuilt already, while the old page was still set
        setNavigationSelection();
    }

    /**
     * Name and mail are written straight into the header; the queued drawer rebuild later sets
     * which header views are visible.
     */
    private void toLoginState(String fullname, String email, int fragmentpage) {
        updateNavigation();

        View nav_header = mNavigationView.getHeaderView(0);
        ((TextView)nav_header.findViewById(R.id.login_name)).setText(fullname);
        ((TextView)nav_header.findViewById(R.id.login_mail)).setText(email);
        changeFragment(fragmentpage);
    }

    /**
     * When onceADay is true, automatic sync is switched on for the provider; the periodic sync is
     * added in both cases, and nothing happens without an account of this type.
     */
    private void registerSync(boolean onceADay) {
        Account account = mAccountManager.getAccountByType("de.zaltevel.fuplanner.fuauth");
        if(account != null) {
            if(onceADay) {
                ContentResolver.setSyncAutomatically(account, KVVContentProvider.PROVIDER_NAME, true);
            }
            // The preference holds hours and the period is given in seconds, e.g. "24" gives 24 *
            // 60 * 60 = 86400.
            ContentResolver.addPeriodicSync(
                    account,
                    KVVContentProvider.PROVIDER_NAME,
                    Bundle.EMPTY,
                    Long.parseLong(Preferences.getStringArray(this, R.array.pref_sync_frequency)) * 60 * 60
            );
        }
    }

    /**
     * Pages without data get the empty string, which the detail pages treat as "open the list
     * instead".
     */
    private void changeFragment(int page) {
        changeFragment(page, "");
    }

    private void changeFragment(int page, String data) {
        // After state is saved a commit would fail, so the request is dropped and mFragmentPage
        // and mFragmentData keep their old values.
        if (mFragmentManager.isStateSaved()) return;
        // Detail pages without data fall back to their list, e.g. (6, "") becomes page 5.
        page = page == FRAGMENT_CANTEENS_DETAILS && data.equals("") ? FRAGMENT_CANTEENS : page;
        page = page == FRAGMENT_MODULES_DETAILS && data.equals("") ? FRAGMENT_MODULES : page;

        // Resets the title to the app name; the new fragment can set its own through
        // onTitleTextChange.
        onTitleTextChange(R.string.app_name);

        Fragment frag;
        switch(page) {
            case FRAGMENT_MODULES: {
                frag = ModulesFragment.newInstance();
                break;
            }
            case FRAGMENT_MODULES_DETAILS: {
                frag = ModDetailFragment.newInstance(data);
                break;
            }
            case FRAGMENT_SCHEDULE: {
                frag = ScheduleFragment.newInstance();
                break;
            }
            case FRAGMENT_CANTEENS: {
                frag = CanteensFragment.newInstance();
                break;
            }
            case FRAGMENT_CANTEENS_DETAILS: {
                frag = DaySwitcherFragment.newInstance(data);
                break;
            }
            case FRAGMENT_PREFERENCES: {
                frag = PrefsFragment.newInstance();
                break;
            }
            case FRAGMENT_NEWS: {
                // Storing the visit time before rebuilding the drawer makes the unread count start
                // from now, which removes the badge.
                Preferences.setLong(this, R.string.pref_last_visited_news, System.currentTimeMillis());
                updateNavigation();
                frag = NewsFragment.newInstance();
                break;
            }
            // Unknown ids, FRAGMENT_NONE included, show the startup fragment, while mFragmentPage
            // still records the id that was passed.
            case FRAGMENT_STARTUP:
            default:
                frag = StartupFragment.newInstance();
                break;
        }


        FragmentTransaction ft = mFragmentManager.beginTransaction();
            // The tag is the page number as text, which findFragmentByTag elsewhere relies on.
            ft.replace(R.id.fragcontainer, frag, String.valueOf(page));
        ft.commit();

        // Only the startup page hides the app bar.
        if(page == FRAGMENT_STARTUP)
            findViewById(R.id.app_bar_include).setVisibility(View.GONE);
        else
            findViewById(R.id.app_bar_include).setVisibility(View.VISIBLE);
        this.mFragmentPage = page;
        this.mFragmentData = data;

        invalidateOptionsMenu();
    }


    private void setRefreshFailedBanner(boolean afterNetworkError) {
        View msg = findViewById(R.id.no_connection_msg);
        if(afterNetworkError) {
            msg.setVisibility(View.VISIBLE);
        } else {
            msg.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the drawer entry for the current page; module and canteen detail pages look up their
     * entry by title once the data has loaded, so the mark appears later.
     */
    private void setNavigationSelection() {
        // The id is the data before the first dot, e.g. "17.2" gives "17" and "17" stays "17".
        String id = mFragmentData.indexOf(".") == -1 ? mFragmentData : mFragmentData.substring(0, mFragmentData.indexOf("."));
        MenuItem item = null;
        switch(mFragmentPage) {
            case FRAGMENT_MODULES_DETAILS: {
                getKVV(kvv -> kvv.modules().list().find(id, mod -> {
                    String title = mod == null ? null : mod.title;
                    final int size = mNavigationView.getMenu().size();
                    for (int i = 0; i < size; i++) {
                        MenuItem mitem = mNavigationView.getMenu().getItem(i);
                        // Entries are matched by title text, so the first entry whose title equals
                        // the module title is marked, and a missing module (null title) marks
                        // none.
                        if(mitem.getTitle().equals(title)) {
                            mitem.setChecked(true);
                            break;
                        }
                    }
                }, log::e));
                return;
            }
            case FRAGMENT_SCHEDULE: {
                item = mNavigationView.getMenu().findItem(R.id.nav_schedule);
                break;
            }
            case FRAGMENT_MODULES: {
                item = mNavigationView.getMenu().findItem(R.id.nav_modules);
                break;
            }
            case FRAGMENT_CANTEENS: {
                item = mNavigationView.getMenu().findItem(R.id.nav_canteens);
                break;
            }
            case FRAGMENT_PREFERENCES: {
                item = mNavigationView.getMenu().findItem(R.id.nav_settings);
                break;
            } case FRAGMENT_NEWS: {
                item = mNavigationView.getMenu().findItem(R.id.nav_news);
                break;
            }
            case FRAGMENT_CANTEENS_DETAILS: {
                getCanteenBrowser().getCanteens((canteens) -> {
                    final int size = mNavigationView.getMenu().size();
                    try {
                        // The canteen id is parsed as a number. Non-numeric data is only
                        // logged, and nothing gets highlighted.
                        Canteen canteen = canteens.getCanteen(Integer.parseInt(id));
                        String title = canteen == null ? null : canteen.getName();
                        for (int i = 0; i < size; i++) {
                            MenuItem mitem = mNavigationView.getMenu().getItem(i);
                            if(mitem.getTitle().equals(title)) {
                                mitem.setChecked(true);
                                break;
                            }
                        }
                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                }, log::e);
                return;
            }
        }

        if(item != null)
            item.setChecked(true);
    }

    /**
     * Runs on every drawer rebuild: name and mail show when logged in, the login button otherwise,
     * and the button's click handler is attached only once.
     */
    private void setNavigationHeader(boolean isLoggedIn) {
        View nav_header = mNavigationView.getHeaderView(0);

        View login_name = nav_header.findViewById(R.id.login_name);
        login_name.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        View login_mail = nav_header.findViewById(R.id.login_mail);
        login_mail.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        View login_page = nav_header.findViewById(R.id.btn_login_page);
        login_page.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        if(!login_page.hasOnClickListeners())
            login_page.setOnClickListener((e) -> {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START) && !isDrawerFixed) drawer.closeDrawer(GravityCompat.START);
                mAccountManager.getTokenByType("de.zaltevel.fuplanner.fuauth", "Blackboard", null, null);
            });
    }

    /**
     * Adds the module entries (logged in only), canteen entries and the news badge, and calls
     * runnable when all loads have reported, each either by success or by error.
     */
    private void afterAnyMenuInflate(boolean isLoggedIn, Runnable runnable) {
        // Number of loads to wait for: modules, canteens and news when logged in, canteens and
        // news otherwise.
        int waitFor = isLoggedIn ? 3 : 2;
        // A one-element array lets the lambdas increment a shared counter that Java would not
        // allow as a captured local.
        int[] resumed = new int[]{0};
        if (isLoggedIn) // Check the Longest First
        getKVV(kvv -> kvv.modules().list().recv(mods -> {
            // Only modules of the latest semester get drawer entries.
            Iterator<Modules.Module> iter = mods.latestSemesterIterator();
            int i = 0;
            while (iter.hasNext()) {
                final Modules.Module mod = iter.next();
                // Order values from 101 keep modules together, e.g. the third module gets 103, and
                // ahead of canteens, which start at 201.
                MenuItem item = mNavigationView.getMenu().add(Menu.NONE, Menu.NONE, i + 101, mod.title);
                item.setOnMenuItemClickListener(e -> {
                    onModulesFragmentInteraction(mod.getID());
                    return false;
                });
                i++;
            }
            // Each load bumps the counter once, in success and error callbacks alike, so a failed
            // load still lets the rebuild finish.
            if(++resumed[0] == waitFor)
                runnable.run();
        }, e -> {
            if(++resumed[0] == waitFor)
                runnable.run();
            log.e(e);
        }));

        getCanteenBrowser().getCanteens((canteens) -> {
            int i = 0;
            for (final Canteen canteen : canteens) {
                // Tapping an entry opens that canteen's detail page; returning false lets the
                // drawer's own selection handling run too.
                MenuItem item = mNavigationView.getMenu().add(Menu.NONE, Menu.NONE, i + 201, canteen.getName());
                item.setOnMenuItemClickListener(e -> {
                    onCanteensFragmentInteraction(canteen.getId());
                    return false;
                });
                i++;
            }
            if(++resumed[0] == waitFor)
                runnable.run();
        }, e -> {
            if(++resumed[0] == waitFor)
                runnable.run();
            log.e(e);
        });


        // Counts news dated after the last visit to the news page.
        getNewsManager().recv((entries) -> {
            long last = Preferences.getLong(this, R.string.pref_last_visited_news);
            int count = 0;
            // only news the news page shows (dated before now) count as unread
            for (News n : entries)
                if (n.getDate() > last && n.getDate() < System.currentTimeMillis()) count++;
            // With no unread news, the entry keeps the icon from the freshly inflated menu.
            if(count > 0) {
                MenuItem item = mNavigationView.getMenu().findItem(R.id.nav_news);
                item.setIcon(R.drawable.ic_sms_failed);
                View actionView = View.inflate(this, R.layout.action_icon_number, null);
                TextView number = actionView.findViewById(R.id.number);
                number.setText(String.format(Locale.getDefault(), "%d", count));
                item.setActionView(actionView);

            }
            if(++resumed[0] == waitFor)
                runnable.run();
        }, e -> {
            if(++resumed[0] == waitFor)
                runnable.run();
            log.e(e);
        });
    }


    /**
     * Each rebuild is queued on mQueue; mQueue.next() is called only from the completion runnable,
     * after every load has reported.
     */
    private void updateNavigation() {
        mQueue.add(() ->
            getKVV(kvv -> {
                boolean isLoggedIn = kvv.account().isLoggedIn();
                setNavigationHeader(isLoggedIn);
                // Clearing removes the dynamic entries and the badge of the previous rebuild
                // before the menu for the current login state is inflated.
                mNavigationView.getMenu().clear();
                if (isLoggedIn)
                    mNavigationView.inflateMenu(R.menu.activity_main_drawer_login);
                else
                    mNavigationView.inflateMenu(R.menu.activity_main_drawer);

                // Selection waits until the dynamic entries exist, because detail pages are marked
                // through those entries.
                afterAnyMenuInflate(isLoggedIn, () -> {
                    // the added module and canteen entries join the single-choice group, so they show as checked
                    mNavigationView.getMenu().setGroupCheckable(Menu.NONE, true, true);
                    setNavigationSelection();
                    mQueue.next();
                });

            })
        );
    }

    @Override
    public void onModulesFragmentInteraction(String modID) {
        changeFragment(FRAGMENT_MODULES_DETAILS, modID);
        setNavigationSelection();
    }

    @Override
    public void onModulesFragmentListUpdate(Function<Modules, Void> refreshData) {
        mModuleListUpdateFunction = refreshData;
    }

    @Override
    public void onCanteensFragmentInteraction(int canteenId) {
        changeFragment(FRAGMENT_CANTEENS_DETAILS, String.valueOf(canteenId));
        setNavigationSelection();
    }

    @Override
    public void onTitleTextChange(String title) {
        setTitle(title);
    }

    @Override
    public void onTitleTextChange(int stringID) {
        setTitle(stringID);
    }

    @Override
    public void onCanteenRefreshCompleted(boolean refreshFailed) {
        setRefreshFailedBanner(refreshFailed);
    }

    @Override
    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener, String id) {
        permissionListeners.put(id, listener);
    }

    @Override
    public void removeRequestPermissionsResultListener(String id) {
        permissionListeners.remove(id);
    }

    @Override
    public void showToast(int stringID) {
        showToast(getString(stringID));
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The name comes from the KVV token, else the Blackboard username, else stays empty; the mail
     * comes from the KVV token unless it is empty or the text "null", else it is the username with
     * a fixed mail domain appended.
     */
    @Override
    public void onLogin(LoginTokenKVV kvv_token, LoginTokenBB bb_token, boolean fromStorage) {
        String fullname = kvv_token != null && !TextUtils.isEmpty(kvv_token.getFullName()) ?  kvv_token.getFullName() :
                (bb_token != null && !TextUtils.isEmpty(bb_token.getUsername()) ? bb_token.getUsername() : "");
        String email = kvv_token != null && !TextUtils.isEmpty(kvv_token.getEmail()) && !"null".equals(kvv_token.getEmail()) ?  kvv_token.getEmail() :
                (bb_token != null && !TextUtils.isEmpty(bb_token.getUsername()) ? bb_token.getUsername() + "@zedat.fu-berlin.de" : "");

        // Each login, restored from storage or not, moves to the default page after login.
        toLoginState(fullname, email, getDefaultFragmentAfterLogin());
    }


    @Override
    public void onLogout() {
        toLogoutState();
    }

    @Override
    public void onModuleListChange() {
        updateNavigation();
    }

    @Override
    public void onKVVNetworkResponse(NetworkResponse response) {
        // A non-null response shows the no-connection banner, a null one hides it.
        setRefreshFailedBanner(response != null);
    }


    @Override
    public CustomAccountManager getAccountManager() {
        return mAccountManager;
    }

    @Override
    public void onModuleListPartiallyUpdated(Modules modules) {
        // Partial module list updates are dropped until a modules fragment has registered its
        // refresh function.
        if(mModuleListUpdateFunction != null)
            mModuleListUpdateFunction.apply(modules);
    }

    /**
     * Modules page after login, canteen page after logout; onCreate, onResume, back handling and
     * login events use these defaults.
     */
    private int getDefaultFragmentAfterLogin() {
        return FRAGMENT_MODULES;
    }
    private int getDefaultFragmentAfterLogout() {
        return FRAGMENT_CANTEENS;
    }
}

/*
 * Drives the settings page of a signed-in or signed-out MainActivity through Robolectric and
 * checks what choosing a list entry changes: the sync frequency re-registers the account's
 * periodic sync, and the price group changes the canteen prices shown. Both tests go through pick,
 * which opens the page, taps the preference, clicks a dialog row and idles until the stub servers
 * are quiet.
 */
package de.zaltevel.fuplanner;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.PeriodicSync;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import de.zaltevel.fuplanner.services.kvv.sync.KVVContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings, taps the list preference and picks the entry at the index; returns the preference. */
    private static ListPreference pick(MainActivity activity, String key, int index) {
        TestSupport.select(activity, R.id.nav_settings);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) TestSupport.page(activity);
        ListPreference preference = settings.findPreference(key);
        // Idling after the click lets the preference's dialog be shown, so getLatestDialog returns
        // this dialog and not an older one.
        preference.performClick();
        TestSupport.idleUntilQuiet();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both the index and no row view is passed.
        dialog.getListView().performItemClick(null, index, index);
        // Idles again so the work of the change listener finishes before the caller asserts.
        TestSupport.idleUntilQuiet();
        return preference;
    }

    private static List<Long> periods(Account account) {
        List<Long> periods = new ArrayList<>();
        // Collects every registration for the provider, so a comparison with a one-element list
        // also fails on a leftover duplicate.
        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, KVVContentProvider.PROVIDER_NAME))
            periods.add(sync.period);
        return periods;
    }

    @Test
    public void syncFrequencyReRegistersThePeriodicSyncInSeconds() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        Account account = TestSupport.accounts(activity)[0];
        // Before any change there is exactly one periodic sync, every 24 h, which is 86400 s.
        assertEquals(Collections.singletonList(24 * 3600L), periods(account));

        ListPreference frequency = pick(activity, "pref_sync_frequency", 1);

        assertEquals("Every 6 hours", frequency.getSummary().toString());
        // Index 1 gives 6 h, so 21600 s, and the 24 h entry is gone because the list holds only
        // this one.
        assertEquals(Collections.singletonList(6 * 3600L), periods(account));
        assertTrue(ContentResolver.getSyncAutomatically(account, KVVContentProvider.PROVIDER_NAME));
    }

    @Test
    public void priceGroupChangesTheShownPrices() {
        MainActivity activity = TestSupport.launch().get();

        assertEquals("Employees", pick(activity, "pref_price_group", 1).getSummary().toString());

        TestSupport.openCanteen(activity, "Mensa FU II");
        // The price is the employees' price of this meal.
        assertTrue(TestSupport.meals(activity).contains("Petersilienkartoffeln | 0.95 € |  - vegan\n - Bio | vegan | organic"));
    }
}

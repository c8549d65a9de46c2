package de.zaltevel.fuplanner.fragments;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.sync.KVVContentProvider;
import de.zaltevel.fuplanner.tools.CustomAccountManager;
import de.zaltevel.fuplanner.tools.Preferences;

/**
 * Settings screen. List preferences show their selected entry as the summary, and every change
 * re-applies the sync schedule.
 */
public class PrefsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static PrefsFragment newInstance() {
        PrefsFragment fragment = new PrefsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the change handler once for each stored key, so summaries are filled at start. Keys
     * that were never stored get no summary here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Initialize all preferences
        for (String key : getPreferenceScreen().getSharedPreferences().getAll().keySet()) {
            onSharedPreferenceChanged(getPreferenceScreen().getSharedPreferences(), key);
        }
    }

    @Override
    public void onResume() {
        // Registered in onResume and unregistered in onPause, so changes are handled only while
        // the screen is in front. Both calls must stay paired.
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference preference = getPreferenceScreen().findPreference(key);
        if (preference instanceof ListPreference) {
            // Shows the label of the selected entry rather than its stored value.
            preference.setSummary(((ListPreference) preference).getEntry());
        }

        // Runs for any changed key, not only the sync frequency. Nothing is scheduled outside
        // MainActivity, or when there is no account manager or account.
        if (this.getActivity() != null && this.getActivity() instanceof MainActivity) {
            CustomAccountManager accountManager = ((MainActivity) this.getActivity()).getAccountManager();
            if (accountManager != null) {
                Account account = accountManager.getAccountByType("de.zaltevel.fuplanner.fuauth");
                if (account != null) {
                    ContentResolver.setSyncAutomatically(account, KVVContentProvider.PROVIDER_NAME, true);
                    // The frequency must parse as a long, or Long.parseLong throws. The hours are
                    // turned into the seconds the period is given in. Adding a periodic sync again with the same account, authority
                    // and extras updates its period instead of adding a second one.
                    ContentResolver.addPeriodicSync(account, KVVContentProvider.PROVIDER_NAME, Bundle.EMPTY,
                            Long.parseLong(Preferences.getStringArray(this.getActivity(), R.array.pref_sync_frequency)) * 60 * 60);
                }
            }

        }
    }
}

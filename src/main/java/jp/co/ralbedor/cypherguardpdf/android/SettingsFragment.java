/*
 * Builds the settings screen from R.xml.preferences and wires its items. The "special" preference
 * starts removed from the root screen and is added back once the version preference reports its
 * tap limit. specialEnabled records that state and is saved in the instance state, so a recreated
 * fragment shows the special preference again. The license-clear and credentials-clear items each
 * open a confirmation dialog.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.viewer.AndroidUtils;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {
    protected PreferenceScreen screen;
    protected Preference specialPreference;
    protected VersionPreference versionPreference;
    protected Preference licenseClearPreference;
    protected Preference credentialsClearPreference;
    protected Preference crashReportPreference;
    protected boolean specialEnabled;

    /**
     * The preference is removed first and the tap listener then registered; reaching the limit
     * adds it back and sets the flag.
     */
    private void hideSpecialPreference() {
        screen.removePreference(specialPreference);
        versionPreference.setTapListener(new VersionPreference.TapListener() {
            @Override
            public void onTapLimitReached() {
                showSpecialPreference();
            }
        });
    }

    private void showSpecialPreference() {
        screen.addPreference(specialPreference);
        specialEnabled = true;
    }

    private void showClearCredentialsDialog() {
        new ClearCredentialsDialog().show(getFragmentManager(), "clearCredentials");
    }

    private void showClearLicensesDialog() {
        new ClearLicensesDialog().show(getFragmentManager(), "clearLicenses");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        screen = (PreferenceScreen)findPreference("root");
        specialPreference = findPreference("special");
        versionPreference = (VersionPreference)findPreference("version");
        licenseClearPreference = findPreference("licenseClear");
        credentialsClearPreference = findPreference("credentialsClear");
        crashReportPreference = findPreference("crashreport");
        // This key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            specialEnabled = savedInstanceState.getBoolean("jp.co.ralbedor.cypherguardpdf.android.SettingsFragment.special-preferences-enabled");
        }
        if (!specialEnabled) {
            hideSpecialPreference();
        }
        // Locale.ENGLISH fixes the formatting whatever the device locale is; the version label and
        // the version name are joined by one space.
        versionPreference.setSummary(String.format(Locale.ENGLISH, "%s %s", getString(R.string.about_version_number), AndroidUtils.getVersionName(getActivity())));
        licenseClearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The item stays disabled for 1000 ms after a tap, so a quick second tap cannot
                // open a second dialog; the Handler re-enables it on the thread that created it.
                licenseClearPreference.setEnabled(false);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        licenseClearPreference.setEnabled(true);
                    }
                }, 1000);
                showClearLicensesDialog();
                return true;
            }
        });
        credentialsClearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The same one-second lock as the license item, for the credentials dialog.
                credentialsClearPreference.setEnabled(false);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        credentialsClearPreference.setEnabled(true);
                    }
                }, 1000);
                showClearCredentialsDialog();
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this flag back to decide whether the special preference stays hidden.
        outState.putBoolean("jp.co.ralbedor.cypherguardpdf.android.SettingsFragment.special-preferences-enabled", specialEnabled);
    }
}

/*
 * Starts the view model's preference listening before the fragment exists, then shows the
 * pref_settings screen, whose per-app list is filled from the installed packages.
 */
package com.draratra.proxy.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.preference.MultiSelectListPreference
import androidx.preference.PreferenceFragmentCompat
import com.draratra.proxy.R
import com.draratra.proxy.viewmodel.SettingsViewModel

/**
 * The V2Ray settings; each change is mirrored into the MMKV "SETTING" store.
 */
class SettingsActivity : AppCompatActivity() {
    private val settingsViewModel by lazy { ViewModelProviders.of(this).get(SettingsViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsViewModel.startListenPreferenceChange()
        // After recreation the fragment manager restores its fragment, so adding one again is
        // skipped.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    override fun onBackPressed() {
        // super finishes this screen; Home is then started anew.
        super.onBackPressed()
        startActivity(Intent(this, HomeActivity::class.java))
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_settings, rootKey)
            // entries and entryValues come from the same sorted list, so label i belongs to
            // package i.
            val apps = requireContext().packageManager.getInstalledApplications(0).sortedBy { it.packageName }
            // When no preference has that key, the list is left unset.
            findPreference<MultiSelectListPreference>("pref_per_app_proxy_set")?.apply {
                entries = apps.map { it.loadLabel(requireContext().packageManager) }.toTypedArray()
                entryValues = apps.map { it.packageName }.toTypedArray()
            }
        }
    }
}

package at.ralravex.constructiondiary;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows and edits the settings that MobileCubesSettings.Load reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}

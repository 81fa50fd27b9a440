/*
 * Reads the app's settings from the default shared preferences into a plain object. Load builds a
 * new object on each call, so values changed on the settings screen show up at the next Load.
 * Flags that were never set read as false, and both server addresses fall back to the same
 * default_server string.
 */
package at.ralravex.constructiondiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from the default shared preferences that SettingsActivity edits under
 * the same keys.
 */
public class MobileCubesSettings {

    public boolean ShowProjectInsteadOfConstructionDiary;
    public boolean SkipEnvironment;
    public boolean SkipVisitors;
    public boolean SelectEmployees;
    /**
     * The MobileCubes servers that MobileCubesClientApiHandler.GetSendBlobUrl selects from.
     */
    public String ServerAddress1;
    public String ServerAddress2;

    public static MobileCubesSettings Load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultServer = context.getString(R.string.default_server);

        MobileCubesSettings settings = new MobileCubesSettings();
        // The key string differs from the field name; the settings screen and the tests write this
        // exact key, so changing it loses stored values.
        settings.ShowProjectInsteadOfConstructionDiary = preferences.getBoolean("ShowProjectInsteadOfConstructionDairy", false);
        settings.SkipEnvironment = preferences.getBoolean("SkipEnvironment", false);
        settings.SkipVisitors = preferences.getBoolean("SkipVisitors", false);
        settings.SelectEmployees = preferences.getBoolean("SelectEmployees", false);
        settings.ServerAddress1 = preferences.getString("ServerAddress1", defaultServer);
        settings.ServerAddress2 = preferences.getString("ServerAddress2", defaultServer);
        return settings;
    }
}

/*
 * Robolectric tests of the start screen, its menu, the settings screen and a project diary entry,
 * run against a local server that stores each received report as a file in a temporary folder.
 * startServer also points ServerAddress2 at that server, and stopServer shuts it down after each
 * test. Wizard drives MainActivity and the screens it starts, and waitFor polls until the server
 * holds the reports to check.
 */
package at.ralravex.constructiondiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;

import mobilecubes.MobileCubesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder reports = new TemporaryFolder();
    private MobileCubesServer server;

    @Before
    public void startServer() throws IOException {
        server = Wizard.startServer(reports.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherStartsMainActivityWithStartButtonAndMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so this checks that MainActivity is the
        // launch entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonStart).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBarMain).getVisibility());
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        assertEquals("Einstellungen", menu.findItem(R.id.action_settings).getTitle().toString());
        assertEquals("Katalog aktualisieren", menu.findItem(R.id.action_refreshcatalog).getTitle().toString());
        assertEquals("Über", menu.findItem(R.id.action_about).getTitle().toString());
    }

    @Test
    public void aboutShowsTheManifestsVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals("Bautagebuch - Version 1.0 (Build: 1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChangedOnTheScreenRouteTheNextEntry() {
        Wizard wizard = new Wizard();
        // Choosing the settings item must start SettingsActivity, which open checks and then
        // builds.
        shadowOf(wizard.main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = wizard.open(SettingsActivity.class);
        // Each click toggles a boolean preference from its unset value false to true; clicking one
        // that is already on would turn it off.
        clickPreference(settings, "SkipEnvironment");
        clickPreference(settings, "SkipVisitors");
        clickPreference(settings, "SelectEmployees");
        // Clicking an EditTextPreference only opens its dialog; the text is stored once the
        // positive button is pressed below.
        EditTextPreference server1 = (EditTextPreference) clickPreference(settings, "ServerAddress1");
        server1.getEditText().setText("http://localhost:9999");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog click before the preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Load reads the preferences anew, so it sees what the screen just stored.
        MobileCubesSettings loaded = MobileCubesSettings.Load(wizard.main);
        assertTrue(loaded.SkipEnvironment && loaded.SkipVisitors && loaded.SelectEmployees);
        assertEquals(false, loaded.ShowProjectInsteadOfConstructionDiary);
        assertEquals("http://localhost:9999", loaded.ServerAddress1);

        // Back on the start screen, the same entry skips environment, crafts and visitors.
        wizard.controller.pause().resume();
        wizard.pickDiary(wizard.startToPicker(), 0);
        // open fails unless the next screen MainActivity started is CameraActivity.
        wizard.open(CameraActivity.class);
    }

    /**
     * Finds the preference row by key and clicks it as a user would; a key not in the list fails
     * the test with an AssertionError.
     */
    private static Preference clickPreference(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            if (key.equals(preference.getKey())) {
                list.performItemClick(null, i, i);
                return preference;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void projectDiaryIsTitledAndSentAsProject() throws IOException {
        // The settings are written before new Wizard because its field initializer already creates
        // and resumes MainActivity.
        Wizard.setting("ShowProjectInsteadOfConstructionDairy", true);
        Wizard.setting("SkipEnvironment", true);
        Wizard.setting("SkipVisitors", true);
        Wizard wizard = new Wizard();
        assertEquals("Projekttagebuch", wizard.main.getSupportActionBar().getTitle());

        DiariesActivity picker = wizard.startToPicker();
        assertEquals("Projekttagebuch", ((TextView) picker.findViewById(R.id.textViewCustomTitle)).getText().toString());
        // Position 1 is the diary whose project id, 4712, the report must carry.
        wizard.pickDiary(picker, 1);
        // "next" without a picture adds no medium.
        wizard.navigate(wizard.open(CameraActivity.class), R.id.navigation_next);
        FinishActivity finish = wizard.open(FinishActivity.class);
        // With SelectEmployees unset, the receiver choice stays hidden.
        assertEquals(View.GONE, finish.findViewById(R.id.linearLayoutSelectReceiver).getVisibility());
        finish.findViewById(R.id.btnFinish).performClick();
        // back checks that the finish screen closed itself and passes its result to MainActivity.
        wizard.back(finish);

        // The report arrives asynchronously, so the test polls until the server has stored exactly
        // one.
        Wizard.waitFor(() -> server.getReports().size() == 1);
        String report = new String(Files.readAllBytes(server.getReports().get(0).toPath()), "UTF-8");
        assertTrue(report, report.contains("<diary type=\"project\"><projectid>4712</projectid>"));
        assertTrue(report, !report.contains("<media>") && !report.contains("<receiverid>"));
    }
}

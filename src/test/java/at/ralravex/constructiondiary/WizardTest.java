/*
 * End-to-end and unit tests of the diary wizard. Each test gets a fresh local server that writes
 * received reports into the temporary folder. The default time zone is pinned to Europe/Vienna so
 * that local start and end times convert to fixed UTC values, and the earlier zone is restored
 * afterward. The wizard tests go through Wizard, and report waits until the server holds the
 * wanted report, then reads it as UTF-8. Two tests check DiaryCatalog.Diary's XML and ImageParcel
 * on their own.
 */
package at.ralravex.constructiondiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MobileCubesServer server;
    private Wizard myWizard;
    /**
     * This is saved when the test instance is created, before startServer changes the zone, so
     * stopServer can restore it for later tests in the same JVM.
     */
    private final TimeZone myTimeZone = TimeZone.getDefault();

    @Before
    public void startServer() throws IOException {
        server = Wizard.startServer(folder.getRoot());
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(myTimeZone);
    }

    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private static void type(Activity screen, int viewId, String text) {
        ((EditText) screen.findViewById(viewId)).setText(text);
    }

    /**
     * report(0) waits for at least one stored report, report(1) for at least two.
     */
    private String report(int index) throws IOException {
        Wizard.waitFor(() -> server.getReports().size() > index);
        return new String(Files.readAllBytes(server.getReports().get(index).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startAndMenuRefreshTheCatalogAndOpenThePicker() throws IOException {
        Wizard wizard = new Wizard();
        wizard.main.findViewById(R.id.buttonStart).performClick();
        // Right after the click the fetch is still running, so the progress bar shows.
        assertEquals(View.VISIBLE, wizard.main.findViewById(R.id.progressBarMain).getVisibility());
        DiariesActivity picker = wizard.startToPicker();
        assertEquals(View.INVISIBLE, wizard.main.findViewById(R.id.progressBarMain).getVisibility());
        // The catalog the server sent is stored byte for byte in the app's private
        // DIARYCATALOGFILE.
        assertArrayEquals(Files.readAllBytes(new File("stubs/diarycatalog.xml").toPath()),
                Files.readAllBytes(new File(wizard.main.getFilesDir(), MainActivity.DIARYCATALOGFILE).toPath()));

        assertEquals("Musterbau GmbH", text(picker, R.id.textViewHeadline));
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("P-2026-014", ((TextView) second.findViewById(R.id.textViewProjectCode)).getText().toString());
        assertEquals("Schule Bergstraße", ((TextView) second.findViewById(R.id.textViewProjectLabel)).getText().toString());
        // The row at position 0 gets a different background color from the white one at position
        // 1.
        assertEquals(0xFFB4D5FE, ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) second.getBackground()).getColor());

        // The refresh item in the menu fetches again and also ends in the picker.
        shadowOf(wizard.main).clickMenuItem(R.id.action_refreshcatalog);
        Wizard.waitFor(() -> shadowOf(wizard.main).peekNextStartedActivity() != null);
        wizard.open(DiariesActivity.class);
    }

    @Test
    public void withoutTheServerTheStoredCatalogIsUsed() throws IOException {
        // With the server down and no catalog stored, start hides the progress bar again and opens
        // no picker.
        server.stop();
        Wizard wizard = new Wizard();
        wizard.main.findViewById(R.id.buttonStart).performClick();
        Wizard.waitFor(() -> wizard.main.findViewById(R.id.progressBarMain).getVisibility() == View.INVISIBLE);
        assertNull(shadowOf(wizard.main).getNextStartedActivity());

        // Once a catalog file exists locally, start opens the picker with it even though the
        // server stays unreachable.
        try (FileOutputStream fos = wizard.main.openFileOutput(MainActivity.DIARYCATALOGFILE, Context.MODE_PRIVATE)) {
            fos.write(Files.readAllBytes(new File("stubs/diarycatalog.xml").toPath()));
        }
        DiariesActivity picker = wizard.startToPicker();
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void pickerWithoutCatalogIsEmpty() {
        // Built without MainActivity or a catalog file, the picker shows an empty list and the
        // placeholder headline.
        DiariesActivity picker = Robolectric.buildActivity(DiariesActivity.class).setup().get();
        assertEquals(0, ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("nicht geladen", text(picker, R.id.textViewHeadline));
    }

    @Test
    public void wholeEntryIsSentToTheServer() throws IOException {
        Wizard wizard = new Wizard();
        wizard.pickDiary(wizard.startToPicker(), 0);
        // Diary 0's label becomes the headline that setupStep shows on every later step.
        assertEquals("Wohnanlage Lindenweg", MainActivity.getCurrentHeadline());

        EnvironmentActivity environment = wizard.open(EnvironmentActivity.class);
        // The date field starts with today's date in yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(environment, R.id.editTextDate));
        type(environment, R.id.editTextDate, "2026-12-17");
        type(environment, R.id.editTextBegin, "07:30");
        type(environment, R.id.editTextEnd, "16:00");
        ((Spinner) environment.findViewById(R.id.spinnerTemperature)).setSelection(3);
        ((Spinner) environment.findViewById(R.id.spinnerWeather)).setSelection(2);
        // The spinner positions 3 and 2 chosen above appear in the report as temperature 20 and
        // weather Wolkig.
        wizard.navigate(environment, R.id.navigation_next);

        // "another" returns to the crafts list for the second craft; "next" after it goes on to
        // visitors.
        addWorkers(wizard, 0, "1", "4", "2", "Schalung", R.id.navigation_another);
        addWorkers(wizard, 1, "0", "2", "0", "Leitungen", R.id.navigation_next);

        VisitorsActivity visitors = wizard.open(VisitorsActivity.class);
        visitors.findViewById(R.id.checkBoxBauherr).performClick();
        visitors.findViewById(R.id.checkBoxOeba).performClick();
        type(visitors, R.id.editTextOthers, "Statiker & Prüfer");
        wizard.navigate(visitors, R.id.navigation_next);

        CameraActivity camera = wizard.open(CameraActivity.class);
        camera.findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera's target URI ends in the file name that CameraActivity made, so the test can
        // write the photo where a camera app would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(new File(camera.getFilesDir(), "images"), output.getLastPathSegment());
        Files.write(photo.toPath(), "photo bytes".getBytes(StandardCharsets.UTF_8));
        // A camera app given EXTRA_OUTPUT replies without data, so CameraActivity has to take the
        // path from its own file.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        type(camera, R.id.editTextComment, "Fundament");
        // "another image" makes MainActivity start CameraActivity again for the second picture.
        wizard.navigate(camera, R.id.navigation_another);

        camera = wizard.open(CameraActivity.class);
        camera.findViewById(R.id.btnChooseImage).performClick();
        Intent choose = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        File picture = folder.newFile("lieferschein.jpg");
        Files.write(picture.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        // The chosen image comes back as a file URI whose last segment, lieferschein.jpg, becomes
        // the file name.
        shadowOf(camera).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        type(camera, R.id.editTextComment, "Lieferschein");
        wizard.navigate(camera, R.id.navigation_next);

        FinishActivity finish = wizard.open(FinishActivity.class);
        finish.findViewById(R.id.btnFinish).performClick();
        wizard.back(finish);
        // Once it receives the finish screen's result, MainActivity finishes itself.
        assertTrue(wizard.main.isFinishing());

        String report = report(0);
        assertTrue(report, report.contains("<name>RalraVex.Data.Construction.CreateDiaryReport</name>"));
        // With Vienna's offset of UTC+1, 07:30 and 16:00 local become 06:30Z and 15:00Z. The "&"
        // in the typed text is escaped as &amp;, and Bauherr and Oeba are the two ticked boxes.
        assertTrue(report, report.contains("<diary type=\"construction\"><projectid>4711</projectid>"
                + "<from>2026-12-17T06:30:00Z</from><to>2026-12-17T15:00:00Z</to>"
                + "<weather>Wolkig</weather><temperature>20</temperature>"
                + "<visitors><visitor>Bauherr</visitor><visitor>Oeba</visitor></visitors>"
                + "<otherspresent>Statiker &amp; Prüfer</otherspresent><media><medium>"));
        // Craft ids 11 and 12 belong to list positions 0 and 1, in the order the crafts were
        // added.
        assertTrue(report, report.contains("<crafts>"
                + "<craft><id>11</id><foremen>1</foremen><skilledworkers>4</skilledworkers><unskilledworkers>2</unskilledworkers><comment>Schalung</comment></craft>"
                + "<craft><id>12</id><foremen>0</foremen><skilledworkers>2</skilledworkers><unskilledworkers>0</unskilledworkers><comment>Leitungen</comment></craft>"
                + "</crafts>"));
        assertFalse(report, report.contains("<receiverid>"));

        // The pattern captures each medium's description, file name and Base64 data; find walks
        // through the media in the order they were added.
        Matcher media = Pattern.compile("<medium><description>([^<]*)</description><filename>([^<]*)</filename><data>([^<]*)</data></medium>").matcher(report);
        assertTrue(media.find());
        assertEquals("Fundament", media.group(1));
        assertEquals(photo.getName(), media.group(2));
        // The MIME decoder is used because it accepts line breaks inside the Base64 text.
        assertEquals("photo bytes", new String(Base64.getMimeDecoder().decode(media.group(3)), StandardCharsets.UTF_8));
        assertTrue(media.find());
        assertEquals("Lieferschein", media.group(1));
        assertEquals("lieferschein.jpg", media.group(2));
        assertEquals("picture bytes", new String(Base64.getMimeDecoder().decode(media.group(3)), StandardCharsets.UTF_8));
    }

    /**
     * Picks the craft at the given list position, fills in the worker screen and leaves it with
     * navigationItem.
     */
    private static void addWorkers(Wizard wizard, int craft, String foremen, String skilled, String unskilled, String comment, int navigationItem) {
        wizard.pickCraft(craft);
        WorkerActivity worker = wizard.open(WorkerActivity.class);
        type(worker, R.id.editTextForeman, foremen);
        type(worker, R.id.editTextSkilledWorker, skilled);
        type(worker, R.id.editTextUnskilledWorker, unskilled);
        type(worker, R.id.editTextComment, comment);
        wizard.navigate(worker, navigationItem);
    }

    @Test
    public void diaryXmlEscapesWeatherAndVisitorsAndWritesNoNullComment() {
        DiaryCatalog.Diary diary = new DiaryCatalog.Diary();
        diary.setWeather("Sonne & Wind");
        diary.getVisitors().add("Huber <Statik>");
        // The null comment must come out as an empty comment element rather than as the text null.
        diary.UpdateCraft(11, 1, 0, 0, null);
        StringBuilder xml = new StringBuilder();
        diary.ToXml(RuntimeEnvironment.getApplication(), xml);
        assertTrue(xml.toString(), xml.toString().contains("<weather>Sonne &amp; Wind</weather>"));
        assertTrue(xml.toString(), xml.toString().contains("<visitor>Huber &lt;Statik&gt;</visitor>"));
        assertTrue(xml.toString(), xml.toString().contains("<comment></comment>"));
    }

    @Test
    public void imageParcelReadsWhatItWrote() {
        Parcel parcel = Parcel.obtain();
        new ImageParcel(new byte[] {1, 2, 3}).writeToParcel(parcel, 0);
        // The parcel has to be rewound to position 0 before the data just written can be read
        // back.
        parcel.setDataPosition(0);
        ImageParcel read = new ImageParcel();
        read.readFromParcel(parcel);
        assertArrayEquals(new byte[] {1, 2, 3}, read.getData());
    }

    @Test
    public void invalidDateAndCountShowAToastAndStay() {
        Wizard wizard = new Wizard();
        wizard.pickDiary(wizard.startToPicker(), 0);
        EnvironmentActivity environment = wizard.open(EnvironmentActivity.class);
        type(environment, R.id.editTextDate, "2026-13-xx");
        ((BottomNavigationView) environment.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_next);
        assertEquals("Ungültiges Datum", ShadowToast.getTextOfLatestToast());
        assertFalse(environment.isFinishing());
        type(environment, R.id.editTextDate, "2026-12-17");
        wizard.navigate(environment, R.id.navigation_next);

        // Position 2 is the craft labeled Dachdecker in the catalog the server sends.
        wizard.pickCraft(2);
        WorkerActivity worker = wizard.open(WorkerActivity.class);
        assertEquals("Dachdecker", text(worker, R.id.textViewCraft));
        type(worker, R.id.editTextForeman, "x");
        type(worker, R.id.editTextSkilledWorker, "1");
        type(worker, R.id.editTextUnskilledWorker, "1");
        ((BottomNavigationView) worker.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_another);
        assertEquals("Ungültige Anzahl", ShadowToast.getTextOfLatestToast());
        assertFalse(worker.isFinishing());
        // A failed count sets no result at all, not even for the valid fields.
        assertNull(shadowOf(worker).getResultIntent());
    }

    @Test
    public void prevGoesBackToTheStepBefore() {
        Wizard wizard = new Wizard();
        wizard.pickDiary(wizard.startToPicker(), 0);
        wizard.navigate(wizard.open(EnvironmentActivity.class), R.id.navigation_next);
        // "prev" on crafts reopens the environment step, and "prev" there reopens the picker,
        // where another diary can be chosen.
        wizard.navigate(wizard.open(CraftsActivity.class), R.id.navigation_prev);
        wizard.navigate(wizard.open(EnvironmentActivity.class), R.id.navigation_prev);
        wizard.pickDiary(wizard.open(DiariesActivity.class), 1);
        wizard.navigate(wizard.open(EnvironmentActivity.class), R.id.navigation_next);

        wizard.pickCraft(0);
        // "prev" on the worker screen returns to the crafts list, and "prev" on visitors returns
        // there as well.
        wizard.navigate(wizard.open(WorkerActivity.class), R.id.navigation_prev);
        wizard.navigate(wizard.open(CraftsActivity.class), R.id.navigation_next);
        wizard.navigate(wizard.open(VisitorsActivity.class), R.id.navigation_prev);
        wizard.navigate(wizard.open(CraftsActivity.class), R.id.navigation_next);
        wizard.navigate(wizard.open(VisitorsActivity.class), R.id.navigation_next);
        // "prev" on the picture step reopens visitors.
        wizard.navigate(wizard.open(CameraActivity.class), R.id.navigation_prev);
        wizard.open(VisitorsActivity.class);
    }

    @Test
    public void chosenReceiverIsSentAndPreselectedNextTime() throws IOException {
        // Environment and visitors are skipped, and the receiver choice is shown.
        Wizard.setting("SkipEnvironment", true);
        Wizard.setting("SkipVisitors", true);
        Wizard.setting("SelectEmployees", true);
        FinishActivity finish = finishScreen();
        assertEquals(View.VISIBLE, finish.findViewById(R.id.linearLayoutSelectReceiver).getVisibility());
        Spinner users = (Spinner) finish.findViewById(R.id.spinnerUsers);
        finish.findViewById(R.id.btnRefreshFavorites).performClick();
        // The refresh fills the spinner from the server with three entries; the last one is empty
        // and is selected at first.
        Wizard.waitFor(() -> users.getCount() == 3);
        assertEquals("Anna Berger", users.getItemAtPosition(0));
        assertEquals("", users.getSelectedItem());
        // Position 1 is the user whose id, 202, the report must carry.
        users.setSelection(1);
        finish.findViewById(R.id.btnFinish).performClick();
        myWizard.back(finish);
        assertTrue(report(0).contains("<diary type=\"construction\"><receiverid>202</receiverid>"));

        // The next entry preselects that receiver; the empty entry sends none and keeps it saved.
        finish = finishScreen();
        Spinner nextUsers = (Spinner) finish.findViewById(R.id.spinnerUsers);
        assertEquals("Markus Huber", nextUsers.getSelectedItem());
        nextUsers.setSelection(2);
        finish.findViewById(R.id.btnFinish).performClick();
        myWizard.back(finish);
        // Choosing the empty entry sends no receiver id.
        assertFalse(report(1).contains("<receiverid>"));

        finish = finishScreen();
        assertEquals("Markus Huber", ((Spinner) finish.findViewById(R.id.spinnerUsers)).getSelectedItem());
    }

    /** With SkipEnvironment and SkipVisitors: picker, images, finish screen. */
    private FinishActivity finishScreen() {
        // Each entry gets a fresh Wizard; myWizard is kept so the caller's back goes through the
        // same one.
        myWizard = new Wizard();
        myWizard.pickDiary(myWizard.startToPicker(), 0);
        myWizard.navigate(myWizard.open(CameraActivity.class), R.id.navigation_next);
        return myWizard.open(FinishActivity.class);
    }
}

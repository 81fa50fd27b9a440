/*
 * Drives the diary-entry wizard. It launches one screen at a time with startActivityForResult, and
 * onActivityResult copies each screen's extras into the static current diary before choosing the
 * next or previous screen, depending on the skip settings. The start button and the refresh menu
 * item send an encrypted XML catalog request through UploadBlobTask. OnResult saves the response
 * to a private file and opens the diary picker. The finish step serializes the diary to XML and
 * uploads it the same way, then closes this activity.
 */
package at.ralravex.constructiondiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, IUploadBlobResultHandler {

    public static final String DIARYCATALOGFILE = "DiaryCatalog";
    /**
     * Static so other screens can read the current diary's label through getCurrentHeadline; it is
     * replaced with a fresh Diary each time onCreate runs.
     */
    private static DiaryCatalog.Diary myCurrentDiary;
    private DiaryCatalog myDiaryCatalog;
    private ProgressBar progressBar;

    /**
     * Request codes tell onActivityResult which wizard screen is returning.
     */
    public final static int PICK_DIARY_REQUEST       = 101;
    public final static int EDIT_ENVIRONMENT_REQUEST = 102;
    public final static int PICK_CRAFT_REQUEST       = 103;
    public final static int ADD_WORKERS_REQUEST      = 104;
    public final static int EDIT_VISITORS_REQUEST    = 105;
    public final static int ADD_IMAGES_REQUEST       = 106;
    public final static int FINISH_REQUEST          = 107;

    /**
     * Custom result codes beyond RESULT_OK and RESULT_CANCELED; they ask this activity to loop
     * back for another craft or image.
     */
    public final static int RESULT_ADD_ANOTHER_CRAFT = 10001;
    public final static int RESULT_ADD_ANOTHER_IMAGE = 10002;

    private MobileCubesSettings mySettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each new activity instance starts a blank diary, so an entry never carries data from an
        // earlier instance.
        myCurrentDiary = new DiaryCatalog.Diary();

        mySettings = MobileCubesSettings.Load(this);
        if(mySettings.ShowProjectInsteadOfConstructionDiary) {
            android.support.v7.app.ActionBar bar = getSupportActionBar();
            bar.setTitle("Projekttagebuch");
            myCurrentDiary.setProjectDiary(true);
        }

        progressBar = findViewById(R.id.progressBarMain);

        Button buttonStart = findViewById(R.id.buttonStart);
        if(buttonStart != null)
            buttonStart.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings changed on the settings screen are in force once the user is back here.
        mySettings = MobileCubesSettings.Load(this);
    }

    /**
     * Falls back to "Bautagebuch" only while no diary object exists.
     */
    public static String getCurrentHeadline() {
        if(myCurrentDiary != null)
            return myCurrentDiary.getLabel();

        return "Bautagebuch";
    }

    private void EditSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                EditSettings();
                break;
            case R.id.action_refreshcatalog:
                RefreshCatalog();
                break;
            case R.id.action_about:
                DisplayAbout(getApplicationContext());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows a toast such as "Bautagebuch - Version 1.2 (Build: 12)"; if the package lookup fails,
     * "<unknown>" stays in place of the version.
     */
    static void DisplayAbout(Context context) {
        String label = "<unknown>";
        try
        {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            if (pinfo != null)
                label = pinfo.versionName + " (Build: " + pinfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Toast.makeText(context, "Bautagebuch - Version " + label, Toast.LENGTH_LONG).show();
    }

    /**
     * Each request code is checked in its own if, and each branch either advances to the next
     * screen, loops, or steps back. A cancel from the diary picker matches no branch, so the user
     * stays on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_DIARY_REQUEST && resultCode == Activity.RESULT_OK) {
            long id = data.getLongExtra("id", 0);
            String label = data.getStringExtra("label");

            myCurrentDiary.setID(id);
            myCurrentDiary.setLabel(label);

            // Both skip flags set jumps straight to images; only SkipEnvironment set goes to the
            // craft picker.
            if(mySettings.SkipEnvironment) {
                if(mySettings.SkipVisitors)
                    AddImages();
                else
                    PickCraft();
            } else
                EditEnvironment();
        }
        if (requestCode == EDIT_ENVIRONMENT_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {

                Date from = new Date();
                from.setTime(data.getLongExtra("from", 0));
                myCurrentDiary.setFromDate(from);

                Date to = new Date();
                to.setTime(data.getLongExtra("to", 0));
                myCurrentDiary.setToDate(to);

                // A missing temperature extra is stored as -1000; a missing from or to extra
                // becomes time 0.
                myCurrentDiary.setTemperature(data.getIntExtra("temperature", -1000));
                myCurrentDiary.setWeather(data.getStringExtra("weather"));

                // SkipVisitors bypasses both the craft and visitor screens here, not only
                // visitors.
                if(mySettings.SkipVisitors)
                    AddImages();
                else
                    PickCraft();
            } else {
                // Cancelling the environment screen returns to the diary picker.
                PickDiary();
            }
        }
        if (requestCode == PICK_CRAFT_REQUEST) {
            if(resultCode == Activity.RESULT_OK)
                EditVisitors();
            else if(resultCode == RESULT_ADD_ANOTHER_CRAFT)
                AddWorker(data.getLongExtra("id", 0), data.getStringExtra("label"));
            else {
                // Cancelling the craft picker steps back to the previous screen, either
                // environment or diary picker depending on SkipEnvironment.
                if(mySettings.SkipEnvironment)
                    PickDiary();
                else
                    EditEnvironment();
            }
        }
        if (requestCode == ADD_WORKERS_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                // The worker counts are stored before moving on; a cancel returns to the craft
                // picker without storing them.
                UpdateCraft(data);
                EditVisitors();
            } else if(resultCode == RESULT_ADD_ANOTHER_CRAFT) {
                UpdateCraft(data);
                PickCraft();
            } else {
                PickCraft();
            }
        }
        if (requestCode == EDIT_VISITORS_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                boolean bauherr = data.getBooleanExtra("bauherr", false);
                boolean gu = data.getBooleanExtra("gu", false);
                boolean architekt = data.getBooleanExtra("architekt", false);
                boolean oeba = data.getBooleanExtra("oeba", false);
                String others = data.getStringExtra("others");

                if(myCurrentDiary != null) {
                    myCurrentDiary.UpdateVisitors(others, bauherr, gu, architekt, oeba);
                }

                AddImages();
            } else {
                PickCraft();
            }
        }
        // Images loop while the camera screen returns RESULT_ADD_ANOTHER_IMAGE, and each returned
        // medium is stored first.
        if (requestCode == ADD_IMAGES_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                UpdateMedium(data);
                Finish();
            } else if(resultCode == RESULT_ADD_ANOTHER_IMAGE) {
                UpdateMedium(data);
                AddImages();
            } else {
                // Cancel walks back through the same route the skip flags take forward: visitors,
                // else environment, else the diary picker.
                if(mySettings.SkipVisitors) {
                    if (mySettings.SkipEnvironment)
                        PickDiary();
                    else
                        EditEnvironment();
                }else
                    EditVisitors();
            }
        }
        if (requestCode == FINISH_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                // 0 is used only when the extra is absent; FinishActivity itself sends -1 when no
                // receiver was chosen.
                long receiver = 0;
                if(data != null && data.hasExtra("receiver")) {
                    receiver = data.getLongExtra("receiver", 0);
                }
                myCurrentDiary.setReceiver(receiver);
                // The upload starts before finish(), so the diary is serialized while this
                // activity still exists.
                SendDiaryEntryToServer();
                finish();   // Activity zerstören
            } else {
                AddImages();
            }
        }
    }

    private void PickDiary() {
        // send user back to the picker
        Intent intent = new Intent(this, DiariesActivity.class);
        startActivityForResult(intent, PICK_DIARY_REQUEST);
    }

    private void EditEnvironment() {
        // send user to enter environment-details
        Intent intent = new Intent(this, EnvironmentActivity.class);
        startActivityForResult(intent, EDIT_ENVIRONMENT_REQUEST);
    }

    private void PickCraft() {
        // send user to enter crafts
        Intent intent = new Intent(this, CraftsActivity.class);
        intent.putExtra("id", myCurrentDiary.getID());
        startActivityForResult(intent, PICK_CRAFT_REQUEST);
    }

    private void AddWorker(long craftId, String craftLabel) {
        // send user to add info about worker activity
        Intent intent = new Intent(this, WorkerActivity.class);
        intent.putExtra("id", craftId);
        intent.putExtra("label", craftLabel);
        startActivityForResult(intent, ADD_WORKERS_REQUEST);
    }

    private void EditVisitors() {
        // send user to enter visitors
        Intent intent = new Intent(this, VisitorsActivity.class);
        startActivityForResult(intent, EDIT_VISITORS_REQUEST);
    }

    private void AddImages() {
        // send user to add images
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, ADD_IMAGES_REQUEST);
    }

    private void Finish() {
        // send user to finish the entry
        Intent intent = new Intent(this, FinishActivity.class);
        startActivityForResult(intent, FINISH_REQUEST);
    }

    /**
     * Missing worker counts arrive as -1 and are passed through as -1.
     */
    private void UpdateCraft(Intent data) {
        if(data == null)
            return;

        // Get data out of data-parameter and update objects accordingly
        long craftId = data.getLongExtra("id", 0);
        int foremen = data.getIntExtra("foreman", -1);
        int skilledworkers = data.getIntExtra("skilledworker", -1);
        int unskilledworkers = data.getIntExtra("unskilledworker", -1);
        String comment = data.getStringExtra("comment");

        if(myCurrentDiary != null) {
            myCurrentDiary.UpdateCraft(craftId, foremen, skilledworkers, unskilledworkers, comment);
        }
    }

    private void UpdateMedium(Intent data) {
        if(data == null)
            return;

        // Get data out of data-parameter and update objects accordingly
        String comment = data.getStringExtra("comment");
        String medium_Filename = data.getStringExtra("filename");
        String medium_Filepath = data.getStringExtra("filepath");
        String medium_Imageuri = data.getStringExtra("imageuri");

        if(myCurrentDiary != null) {
            myCurrentDiary.UpdateMedium(medium_Filename, medium_Filepath, medium_Imageuri, comment);
        }
    }

    /**
     * Only buttonStart registers this listener, so any click here requests the catalog.
     */
    @Override
    public void onClick(View v) {
        RefreshCatalog();
    }

    /**
     * Converts the XML text to UTF-8 bytes and encrypts them with EncryptBlob; UTF-8 is a charset
     * every Java platform must support, so the catch is not expected to run.
     */
    private byte[] CreateBlob(String sourcedata) {
        byte[] data = null;
        try {
            data = sourcedata.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        data = MobileCubesClientApiHandler.EncryptBlob(data);
        return data;
    }

    /**
     * The URL comes from GetSendBlobUrl for activeServer, and eventId becomes the task ID that
     * OnResult later receives.
     */
    private void SendBlob(byte[] data, int activeServer, int eventId) {
        // Abort if there is nothing to do
        if(data == null || data.length == 0)
            return;

        String url = MobileCubesClientApiHandler.GetSendBlobUrl(this, activeServer);
        Log.d("Sol-IT", "SendBlob: Url = " + url);
        UploadBlobTask task = new UploadBlobTask(this, eventId);
        task.setBlob(data);
        task.execute(url);
    }

    /**
     * The progress bar shown here is hidden again in OnResult.
     */
    private void RefreshCatalog() {
        progressBar.setVisibility(View.VISIBLE);
        String strData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        strData += "<croco version=\"1\">";
            strData += "<command>";
                strData += "<name>RalraVex.Data.Construction.RequestFavoriteProjects</name>";
            strData += "</command>";
        strData += "</croco>";
        // TASK_CHECK_CONNECTION, which equals TASK_SEND_DIARYREPORT (2), is passed as the
        // activeServer argument; TASK_REQUEST_CATALOG selects the result handling.
        SendBlob(CreateBlob(strData), IUploadBlobResultHandler.TASK_CHECK_CONNECTION, IUploadBlobResultHandler.TASK_REQUEST_CATALOG);
    }

    /**
     * The project-diary flag is taken from the current settings right before serializing, so a
     * change made during the wizard is honoured.
     */
    private void SendDiaryEntryToServer() {
        // Send the current "Diary" to MobileCubes-Server
        if(myCurrentDiary == null) {
            Log.d("Sol-IT", "SendDiaryEntryToServer failed: diary is emtpy");
            return;
        }

        // Use setting ShowProjectInsteadOfConstructionDiary for saving data in xml
        if(mySettings != null)
            myCurrentDiary.setProjectDiary(mySettings.ShowProjectInsteadOfConstructionDiary);

        StringBuilder data = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        data.append("<croco version=\"1\">");
            data.append("<command>");
                data.append("<name>RalraVex.Data.Construction.CreateDiaryReport</name>");

                // ToXml appends the diary into this same builder, so its output sits inside the
                // property element.
                data.append("<properties>");
                    data.append("<property>");
                        // Add diary
                        myCurrentDiary.ToXml(getApplicationContext(), data);
                    data.append("</property>");
                data.append("</properties>");

            data.append("</command>");
        data.append("</croco>");

        SendBlob(CreateBlob(data.toString()), IUploadBlobResultHandler.TASK_CHECK_CONNECTION, IUploadBlobResultHandler.TASK_SEND_DIARYREPORT);
    }

    /**
     * The progress bar is hidden for every task, but only the catalog request gets further
     * handling; the diary-report result is otherwise ignored.
     */
    @Override
    public void OnResult(int nTaskId, byte[] result) {
        progressBar.setVisibility(View.INVISIBLE);

        if(nTaskId == TASK_REQUEST_CATALOG) {
            // An empty response falls back to a catalog saved earlier, if there is one.
            if(result == null || result.length == 0) {
                PickDiaryIfCatalogFileExists();
                return;
            }

            // Log result for debugging
            String sResult = null;
            try {
                sResult = new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(sResult == null || sResult.length() == 0) {
                PickDiaryIfCatalogFileExists();
                return;
            }
            // The decoded text is used only for logging and the empty check; the raw bytes are
            // what gets stored.
            Log.d("Sol-IT", sResult);

            // Store result to file
            try {
                // MODE_PRIVATE overwrites any earlier catalog with the new response.
                FileOutputStream fos = getBaseContext().openFileOutput(DIARYCATALOGFILE, Context.MODE_PRIVATE);
                fos.write(result);
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The diary picker opens even if the write above failed.
            PickDiary();
        }
    }

    /**
     * Without a catalog saved earlier, the user stays on this screen.
     */
    private void PickDiaryIfCatalogFileExists() {
        // the catalog is stored in the app's private files directory
        File diaryCatalogFile = new File(getFilesDir(), DIARYCATALOGFILE);
        if(diaryCatalogFile.exists())
            PickDiary();
    }

    /**
     * Returning true keeps the options menu shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

}

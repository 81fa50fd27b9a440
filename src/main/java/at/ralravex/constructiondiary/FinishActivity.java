/*
 * Final wizard screen that ends a diary entry and returns the chosen receiver's user ID to its
 * caller as the "receiver" extra. When the SelectEmployees setting is on, it shows a spinner of
 * buffered users and preselects the user ID remembered in shared preferences. The finish button
 * reads the spinner back to an ID through GetSelectedID and stores a valid choice for next time.
 * It then closes with RESULT_OK. The refresh button starts a RefreshReceiversTask.
 */
package at.ralravex.constructiondiary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class FinishActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Name of the private preferences file that holds the remembered receiver; the key below
     * stores it as a long.
     */
    public static final String SHAREDPREFERENCESNAME = "cdfinishsettings";
    public static final String PREFVALUE_PRESELECTEDUSERID = "lastuserid";

    Button btnFinish;
    Button btnRefreshFavorites;
    /**
     * Users behind the spinner's labels; GetSelectedID scans this list to turn the selected text
     * back into an ID, so it must stay in step with the adapter.
     */
    private List<DataObjectInfo> myUsers = null;
    /**
     * -1 means no receiver; it stays -1 when the selection list is hidden, because
     * loadLastSelectedIDs only runs when the list is shown.
     */
    long myLastUserID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        setCustomTitle("Abschließen");
        setHeadline(MainActivity.getCurrentHeadline());

        btnFinish = findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(this);

        MobileCubesSettings settings = MobileCubesSettings.Load(this);
        // The receiver list, the refresh button and the preference lookup are only set up when the
        // setting is on; otherwise btnRefreshFavorites stays null.
        if(settings.SelectEmployees) {
            LinearLayout linearLayoutSelectReceiver = findViewById(R.id.linearLayoutSelectReceiver);
            if (linearLayoutSelectReceiver != null) {
                linearLayoutSelectReceiver.setVisibility(View.VISIBLE);

                btnRefreshFavorites = findViewById(R.id.btnRefreshFavorites);
                if (btnRefreshFavorites != null) {
                    btnRefreshFavorites.setOnClickListener(this);
                }

                // The remembered ID must be loaded before the spinner is filled, so
                // RefreshUserControl can preselect it.
                loadLastSelectedIDs();
                RefreshUserControl();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btnFinish) {
            // A non-null refresh button means the list was set up in onCreate, so there is a
            // selection to read.
            if(btnRefreshFavorites != null) {
                // Liste wird angezeigt -> speichern
                myLastUserID = GetSelectedUserID();
                if (myLastUserID != -1)
                    saveLastSelectedIDs();
            }

            Intent returnIntent = new Intent();
            // When the selection maps to no user, -1 is returned here, but the stored preference
            // keeps its older value because only valid IDs are saved.
            returnIntent.putExtra("receiver", myLastUserID);
            setResult(RESULT_OK,returnIntent);
            finish();
        }else if(v == btnRefreshFavorites) {
            RefreshUsers();
        }
    }

    private void RefreshUsers() {
        RefreshReceiversTask task = new RefreshReceiversTask(this);
        task.execute();
    }

    /**
     * Rebuilds the spinner from the buffered user collection; on a null collection, an exception
     * or an empty list it returns early and leaves the spinner as it was, with myUsers null or
     * empty.
     */
    void RefreshUserControl() {
        myUsers = null;

        // User-Control füllen
        try {
            DataObjectInfoCollection coll = MobileCubesClientApiHandler.GetCubeUsersFromBuffer(this);
            if(coll == null) {
                Log.d("Sol-IT", "CubeUser-Collection is null");
                return;
            }

            myUsers = coll.getItems();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // An empty user list returns before the spinner is touched, so no blank-only adapter is
        // ever set.
        if(myUsers == null || myUsers.size() == 0) {
            Log.d("Sol-IT", "User-Items = null or length = 0");
            return;
        }

        Spinner spinnerUser = findViewById(R.id.spinnerUsers);
        if(spinnerUser != null) {
            // The index is taken as list.size() before each add, so it matches the label's
            // position even when null users are skipped; users [A id 5, null, B id 7] with last ID
            // 7 give labels [A, B] and index 1.
            int nLastSelectedItemIdx = -1;

            List<String> list = new ArrayList<String>();
            for (DataObjectInfo oi : myUsers) {
                if(oi != null) {
                    if (myLastUserID == oi.getID())
                        nLastSelectedItemIdx = list.size();

                    list.add(oi.getLabel());
                }
            }
            // A trailing empty entry is always appended after the user labels.
            list.add("");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, list);
            spinnerUser.setAdapter(dataAdapter);

            // If the remembered ID is not in the list, the selection falls back to the last entry,
            // the empty one; with 2 labels the count is 3 and index 2 is selected.
            if(nLastSelectedItemIdx >= 0) {
                spinnerUser.setSelection(nLastSelectedItemIdx);
            } else if(spinnerUser.getCount() > 0) {
                spinnerUser.setSelection(spinnerUser.getCount() - 1);
            }
        }
    }

    private void loadLastSelectedIDs() {
        // Reset first so a failing preference read leaves -1, which is also the default when the
        // key is absent.
        myLastUserID = -1;

        try {
            SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCESNAME, MODE_PRIVATE);
            myLastUserID = settings.getLong(PREFVALUE_PRESELECTEDUSERID, -1);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    private void saveLastSelectedIDs() {
        try {
            SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCESNAME, MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong(PREFVALUE_PRESELECTEDUSERID, myLastUserID);
                // commit writes synchronously, so the value is stored before finish() closes the
                // screen.
                editor.commit();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private long GetSelectedUserID() {
        return GetSelectedID(findViewById(R.id.spinnerUsers), myUsers);
    }

    /**
     * Maps the spinner's selected text back to a user ID and returns -1 for an empty list, a
     * missing view, no selection or no matching label; a view that is not a Spinner makes the cast
     * throw.
     */
    public static long GetSelectedID(View view, List<DataObjectInfo> receivers) {
        if(receivers == null || receivers.size() <= 0)
            return -1;

        Spinner spinner = (Spinner)view;
        if(spinner == null)
            return -1;

        Object selectedItem = spinner.getSelectedItem();
        if(selectedItem == null)
            return -1;

        String label = selectedItem.toString();

        // Receivers are scanned in list order and the first match wins, so duplicate labels
        // resolve to the earliest user.
        for (DataObjectInfo receiver : receivers) {
            if(receiver.getLabel() == label) {
                return receiver.getID();
            }
        }
        return -1;
    }
}

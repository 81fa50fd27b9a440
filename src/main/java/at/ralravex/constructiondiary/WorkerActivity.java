/*
 * Collects the worker counts for one craft. onCreate keeps the craft id and shows its label.
 * onNavigate parses the three count fields and only sets a result and finishes when all three
 * parse; otherwise it shows a toast, returns false and leaves the screen open with no result.
 */
package at.ralravex.constructiondiary;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Takes the number of foremen, skilled and unskilled workers and a comment for the craft whose
 * "id" and "label" come as extras. "next" returns RESULT_OK, "another craft"
 * RESULT_ADD_ANOTHER_CRAFT, both with the values as extras.
 */
public class WorkerActivity extends BaseActivity {

    private long myCraftId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker);
        setupStep("Arbeitskräfte");

        // Without an "id" extra the craft id is 0.
        myCraftId = getIntent().getLongExtra("id", 0);
        TextView textViewCraft = findViewById(R.id.textViewCraft);
        textViewCraft.setText(getIntent().getStringExtra("label"));
    }

    @Override
    protected boolean onNavigate(int itemId) {
        Intent intent = new Intent();
        intent.putExtra("id", myCraftId);
        try {
            intent.putExtra("foreman", ReadCount(R.id.editTextForeman));
            intent.putExtra("skilledworker", ReadCount(R.id.editTextSkilledWorker));
            intent.putExtra("unskilledworker", ReadCount(R.id.editTextUnskilledWorker));
        } catch (NumberFormatException ex) {
            Toast.makeText(getBaseContext(), "Ungültige Anzahl", Toast.LENGTH_LONG).show();
            return false;
        }
        intent.putExtra("comment", ((EditText) findViewById(R.id.editTextComment)).getText().toString());

        // "another craft" gives RESULT_ADD_ANOTHER_CRAFT so that the crafts list can be opened
        // again; every other item gives RESULT_OK.
        setResult(itemId == R.id.navigation_another ? MainActivity.RESULT_ADD_ANOTHER_CRAFT : RESULT_OK, intent);
        finish();
        return true;
    }

    /**
     * Surrounding spaces are trimmed, so " 4 " reads as 4; an empty or non-numeric field such as
     * "x" throws NumberFormatException, while a sign as in "-1" parses.
     */
    private int ReadCount(int viewId) {
        return Integer.parseInt(((EditText) findViewById(viewId)).getText().toString().trim());
    }
}

/*
 * Collects who was present on site and returns it when the step is left forward.
 */
package at.ralravex.constructiondiary;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Takes the roles present (Bauherr, GU, Architekt, ÖBA) and a text of others present; "next"
 * returns them as extras with RESULT_OK.
 */
public class VisitorsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors);
        setupStep("Besucher");
    }

    @Override
    protected boolean onNavigate(int itemId) {
        // Every item other than "prev" reaches this method, so any of them returns RESULT_OK with
        // four boolean flags and the free text; unticked boxes give false and an empty field gives
        // "".
        Intent intent = new Intent();
        intent.putExtra("bauherr", ((CheckBox) findViewById(R.id.checkBoxBauherr)).isChecked());
        intent.putExtra("gu", ((CheckBox) findViewById(R.id.checkBoxGU)).isChecked());
        intent.putExtra("architekt", ((CheckBox) findViewById(R.id.checkBoxArchitekt)).isChecked());
        intent.putExtra("oeba", ((CheckBox) findViewById(R.id.checkBoxOeba)).isChecked());
        intent.putExtra("others", ((EditText) findViewById(R.id.editTextOthers)).getText().toString());
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }
}

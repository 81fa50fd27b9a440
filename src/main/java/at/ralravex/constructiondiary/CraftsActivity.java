/*
 * Shows one diary's crafts as a tappable list and returns either the tapped craft or a plain
 * "next". onCreate reads the stored catalog through ReadCrafts first and then builds the labels in
 * the order of myCrafts. As a result, a list position is also the index into myCrafts that
 * onItemClick uses.
 */
package at.ralravex.constructiondiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the crafts of the diary whose id comes as extra "id", from the stored catalog. Tapping a
 * craft returns RESULT_ADD_ANOTHER_CRAFT with its "id" and "label"; "next" returns RESULT_OK.
 */
public class CraftsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private List<DiaryCatalog.Craft> myCrafts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crafts);
        setupStep("Gewerke");

        // Without an "id" extra, id 0 is looked up.
        ReadCrafts(getIntent().getLongExtra("id", 0));
        List<String> labels = new ArrayList<>();
        for (DiaryCatalog.Craft craft : myCrafts)
            labels.add(craft.getLabel());

        ListView listView = findViewById(R.id.listViewCrafts);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(this);
    }

    private void ReadCrafts(long diaryId) {
        // Without a readable catalog the list stays empty.
        DiaryCatalog catalog = null;
        try {
            // openFileInput throws FileNotFoundException, an IOException, when no catalog has been
            // stored yet.
            catalog = DiaryCatalog.Parse(openFileInput(MainActivity.DIARYCATALOGFILE));
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        if (catalog == null)
            return;

        for (DiaryCatalog.Diary diary : catalog.getDiaries()) {
            // The loop does not stop at a match, so if several diaries share the id, the last
            // one's crafts are shown.
            if (diary.getID() == diaryId)
                myCrafts = diary.getCrafts();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DiaryCatalog.Craft craft = myCrafts.get(position);
        Intent intent = new Intent();
        intent.putExtra("id", craft.getID());
        intent.putExtra("label", craft.getLabel());
        setResult(MainActivity.RESULT_ADD_ANOTHER_CRAFT, intent);
        finish();
    }

    @Override
    protected boolean onNavigate(int itemId) {
        // Every item other than "prev", which BaseActivity handles, ends the step with RESULT_OK
        // and no data.
        setResult(RESULT_OK);
        finish();
        return true;
    }
}

package at.ralravex.constructiondiary;

import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Base of the app's screens: shows the screen's title and the headline in the views
 * textViewCustomTitle and textViewHeadline of the screen's layout.
 */
public class BaseActivity extends AppCompatActivity {

    protected void setCustomTitle(String title) {
        setText(R.id.textViewCustomTitle, title);
    }

    protected void setHeadline(String headline) {
        setText(R.id.textViewHeadline, headline);
    }

    private void setText(int viewId, String text) {
        TextView textView = findViewById(viewId);
        if (textView != null)
            textView.setText(text);
    }

    /**
     * Sets up a wizard step after its layout: the title, the current diary as headline, no action
     * bar, and the bottom navigation, where "prev" returns RESULT_CANCELED and every other item
     * goes to onNavigate.
     */
    protected void setupStep(String title) {
        setCustomTitle(title);
        setHeadline(MainActivity.getCurrentHeadline());
        getSupportActionBar().hide();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.navigation_prev) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                return onNavigate(item.getItemId());
            }
        });
    }

    /**
     * Returns whether the step was left.
     */
    protected boolean onNavigate(int itemId) {
        return false;
    }
}

/*
 * Steps through the wizard the way the app does. Each new Wizard builds MainActivity at once. open
 * takes the intent MainActivity started next, checks its target class and builds that screen with
 * it, keeping the intent in myStarted. back returns the finished screen's result to MainActivity
 * under that same intent, so each screen needs open followed by navigate or back.
 */
package at.ralravex.constructiondiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import mobilecubes.MobileCubesServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives MainActivity's wizard as the app does: opens each screen that MainActivity starts and
 * hands the screen's result back to MainActivity.
 */
class Wizard {

    /**
     * setup creates, starts and resumes MainActivity here, so any setting it should see must be
     * written before a Wizard is constructed.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity main = controller.get();
    private Intent myStarted;

    /** Starts the server stand-in and points the settings' server address at it. */
    static MobileCubesServer startServer(File reportDir) throws IOException {
        // The relative "stubs" path is resolved against the working directory, the same one the
        // tests read diarycatalog.xml from.
        MobileCubesServer server = new MobileCubesServer(0, new File("stubs"), reportDir);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ServerAddress2", "http://localhost:" + server.getPort()).commit();
        return server;
    }

    static void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /** Starts the screen that MainActivity started last. */
    <T extends Activity> T open(Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started screens in order; with nothing started it returns null and the next line throws.
        myStarted = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), myStarted.getComponent().getClassName());
        return Robolectric.buildActivity(screen, myStarted).setup().get();
    }

    /** Hands the finished screen's result to MainActivity. */
    void back(Activity screen) {
        assertTrue(screen.isFinishing());
        // The result is matched to its request through myStarted, which is why the screen must
        // have come from open.
        shadowOf(main).receiveResult(myStarted, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    void navigate(Activity screen, int itemId) {
        ((BottomNavigationView) screen.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        back(screen);
    }

    /** Start, then the diary picker with the catalog the server sent. */
    DiariesActivity startToPicker() {
        main.findViewById(R.id.buttonStart).performClick();
        // The start button fetches the catalog asynchronously, so the picker only starts after the
        // looper has run.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return open(DiariesActivity.class);
    }

    void pickDiary(DiariesActivity picker, int position) {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recyclerView);
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition returns
        // null.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewProjectLabel).performClick();
        back(picker);
    }

    /** The crafts screen MainActivity opened, where the craft at position is tapped. */
    void pickCraft(int position) {
        CraftsActivity crafts = open(CraftsActivity.class);
        ((ListView) crafts.findViewById(R.id.listViewCrafts)).performItemClick(null, position, position);
        back(crafts);
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs tasks posted to the main thread, such as AsyncTask's onPostExecute,
            // while the sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Collects the time window and conditions of a diary entry: a date, a begin time and an end time
 * in text fields, plus a temperature range and a weather from two spinners. onCreate fills the
 * spinners from fixed label arrays and prefills the date with today, the begin with now and the
 * end with one hour later. Tapping next runs UpdateData, which validates every input and merges
 * the date and times into myFrom and myTo. These return as epoch milliseconds, with weather and
 * temperature, in the result Intent. Tapping previous cancels, and nothing is read until next is
 * tapped.
 */
package at.ralravex.constructiondiary;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EnvironmentActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    //##################################################################################################
    //###
    //### Properties
    //###
    //##################################################################################################

    public Date myFrom;
    /**
     * Together with myFrom, set only by a successful UpdateData: both lie on the date field's day,
     * at the begin time and the end time.
     */
    public Date myTo;
    public String myWeather;
    /**
     * The upper bound of the chosen range as mapped in UpdateData, for example 10 for "5-10".
     */
    public int myTemperature;
    public String[] myTemperatures;
    public String[] myWeathers;


    //##################################################################################################
    //###
    //### Events
    //###
    //##################################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment);
        setCustomTitle("Umgebung");
        setHeadline(MainActivity.getCurrentHeadline());

        getSupportActionBar().hide();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(myOnNavigationItemSelectedListener);

        // The arrays must be filled before the adapters below are built from them.
        FillTemperatures();
        FillWeathers();
        Spinner temperatures = findViewById(R.id.spinnerTemperature);
        if (temperatures != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, myTemperatures);
            temperatures.setAdapter(dataAdapter);
            temperatures.setOnItemSelectedListener(this);
        }
        Spinner weathers = findViewById(R.id.spinnerWeather);
        if (weathers != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, myWeathers);
            weathers.setAdapter(dataAdapter);
            weathers.setOnItemSelectedListener(this);
        }

        // One Calendar instant seeds all three defaults, so the date, begin and end agree.
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();

        EditText editText = findViewById(R.id.editTextDate);
        if (editText != null) {
            // Uses the same pattern that UpdateData parses, so the default text is accepted.
            editText.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
        }

        editText = findViewById(R.id.editTextBegin);
        if (editText != null) {
            editText.setText(new SimpleDateFormat("HH:mm").format(date));
        }

        editText = findViewById(R.id.editTextEnd);
        if (editText != null) {
            // Sets the end one hour after the begin, for example 14:05 gives 15:05.
            cal.add(Calendar.HOUR, 1);
            date = cal.getTime();
            editText.setText(new SimpleDateFormat("HH:mm").format(date));
        }

    }


    private BottomNavigationView.OnNavigationItemSelectedListener myOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_prev:
                    // Previous cancels with an empty Intent and returns no values.
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    return true;

                case R.id.navigation_next:
                    // When UpdateData fails it has already shown a toast. Returning false leaves
                    // the next item unselected and keeps the screen open.
                    if (UpdateData()) {
                        Intent intent = new Intent();
                        // from and to are longs from getTime(), milliseconds since the epoch.
                        intent.putExtra("from", myFrom.getTime());
                        intent.putExtra("to", myTo.getTime());
                        intent.putExtra("weather", myWeather);
                        intent.putExtra("temperature", myTemperature);
                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Selection is not tracked here. UpdateData reads the spinners' current positions when next is
     * tapped.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //##################################################################################################
    //###
    //### Private
    //###
    //##################################################################################################

    private void FillTemperatures() {
        int z = 0;
        // Index order matters: UpdateData maps positions 0 to 4 to 0, 5, 10, 20 and 25. Reordering
        // or inserting labels changes the temperature that is stored.
        myTemperatures = new String[5];
        myTemperatures[z++] = "< 0";
        myTemperatures[z++] = "0-5";
        myTemperatures[z++] = "5-10";
        myTemperatures[z++] = "10-20";
        myTemperatures[z++] = " > 20";
    }

    private void FillWeathers() {
        int z = 0;
        // The selected label text itself becomes myWeather, so these exact strings are what the
        // result carries.
        myWeathers = new String[6];
        myWeathers[z++] = "Sonne";
        myWeathers[z++] = "Stark bewölkt";
        myWeathers[z++] = "Wolkig";
        myWeathers[z++] = "Regen";
        myWeathers[z++] = "Gewitter";
        myWeathers[z++] = "Schnee";
    }

    private boolean UpdateData() {
        Spinner spinnerTemperature = findViewById(R.id.spinnerTemperature);
        // A missing spinner skips the check and keeps the previous myTemperature.
        if (spinnerTemperature != null) {
            // Stores the upper bound of the chosen range, or 25 for the open top range, so
            // position 2, "5-10", gives 10. With nothing selected the position is -1 and falls to
            // default.
            switch (spinnerTemperature.getSelectedItemPosition()) {
                case 0:
                    myTemperature = 0;
                    break;
                case 1:
                    myTemperature = 5;
                    break;
                case 2:
                    myTemperature = 10;
                    break;
                case 3:
                    myTemperature = 20;
                    break;
                case 4:
                    myTemperature = 25;
                    break;
                default:
                    Toast.makeText(getBaseContext(), "Bitte wählen Sie eine Temperatur aus.", Toast.LENGTH_SHORT).show();
                    return false;

            }
        }

        Spinner spinnerWeather = findViewById(R.id.spinnerWeather);
        if (spinnerWeather != null) {
            // Stores the label shown in the spinner, for example "Regen".
            myWeather = String.valueOf(spinnerWeather.getSelectedItem());
            if (myWeather == null || myWeather.length() == 0) {
                Toast.makeText(getBaseContext(), "Bitte wählen Sie ein Wetter aus.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        EditText editText = findViewById(R.id.editTextDate);
        // A missing date field fails without a message.
        if (editText == null)
            return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date day;
        try {
            // Parsed as midnight of that day in the default time zone. Only its day is used later.
            day = format.parse(editText.getText().toString());
        } catch (ParseException ex) {
            ex.printStackTrace();
            Log.i("sol-it", ex.toString());
            Toast.makeText(getBaseContext(), "Ungültiges Datum", Toast.LENGTH_LONG).show();
            return false;
        }

        editText = findViewById(R.id.editTextBegin);
        if (editText == null)
            return false;
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date begin;
        try {
            // Only the hour and minute of this result matter, because SetTimeOfDay copies just the
            // time fields onto the parsed day.
            begin = format.parse("2018-08-08 " + editText.getText().toString());
        } catch (ParseException ex) {
            ex.printStackTrace();
            Log.i("sol-it", ex.toString());
            Toast.makeText(getBaseContext(), "Ungültiges Startzeit", Toast.LENGTH_LONG).show();
            return false;
        }

        editText = findViewById(R.id.editTextEnd);
        if (editText == null)
            return false;
        // The end uses a pattern with the time only, and as with the begin only its time fields
        // are taken.
        format = new SimpleDateFormat("HH:mm");
        Date end;
        try {
            end = format.parse(editText.getText().toString());
        } catch (ParseException ex) {
            ex.printStackTrace();
            Log.i("sol-it", ex.toString());
            Toast.makeText(getBaseContext(), "Ungültiges Endzeit", Toast.LENGTH_LONG).show();
            return false;
        }

        // Both use the date field's day. For example, begin 14:05 and end 15:05 give from at 14:05
        // and to at 15:05 on that day.
        myFrom = SetTimeOfDay(day, begin);
        myTo = SetTimeOfDay(day, end);

        return true;
    }

    private Date SetTimeOfDay(Date day, Date time) {
        // Reads hour, minute and second from time, then sets them on a calendar moved to day.
        // Milliseconds come from day, which are zero when day was parsed at midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, s);
        return cal.getTime();
    }
}

/*
 * Lets the user manage notification times for card study: a grid lists the stored schedule items,
 * and an overlay panel picks a time and a day, or every day. Saving writes to AnkiScheduleStore,
 * refills the grid from the store and reschedules the notifications. scheduleItems is the list
 * behind the grid adapter, so it is changed in place and the adapter is told afterwards. A back
 * press closes the overlay first. Deleting a row cancels its alarm, removes it from the store and
 * from the grid, then reschedules.
 */
package org.zaldeno.anki;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.spinner.ItemArrayAdapter;
import org.zaldeno.ebookpal.activity.SpinnerItem;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class AnkiSchedulerActivity extends AppCompatActivity implements View.OnClickListener{

    private Button addTopButton;
    private Button addCenterButton;
    private View saveButton;
    private View cancelButton;
    private TextView timeText;
    /**
     * A value of -1 means no time has been picked yet, and the time picker then opens at the
     * current clock time.
     */
    private  int selectedMinute = -1,selectedHour=-1;
    /**
     * This is the same list object handed to the grid adapter, so it must be cleared and refilled
     * rather than replaced, or the grid would keep showing the old list.
     */
    private ArrayList<AnkiScheduleItem> scheduleItems;
    private GridView scheduleGrid;
    private Spinner timesSpinner;

    @Override
    public void onBackPressed() {
        // When the overlay panel is showing, back only hides it and the activity stays open.
        if(findViewById(R.id.linOverlayPart).getVisibility()==View.VISIBLE){
            findViewById(R.id.linOverlayPart).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.btnAnkiSchedulerInfo){
            DialogHelper.showAlert(this,null,getString(R.string.anki_scheduler_info)+"\n\n"+
                    getString(R.string.text_warn_too_many_schedules_battery_warning));
            return;
        }

        if(v.equals(addTopButton)||
            v.equals(addCenterButton)){
            // At 12 or more items the overlay is not opened and the limit hint is shown instead,
            // so at most 12 items can be added this way.
            if(this.scheduleGrid.getAdapter().getCount()<12){
                findViewById(R.id.textHintTooManyScheduleItems).setVisibility(View.GONE);
                findViewById(R.id.linOverlayPart).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.textHintTooManyScheduleItems).setVisibility(View.VISIBLE);
                TextView hint = findViewById(R.id.textHintTooManyScheduleItems);
                hint.setText(R.string.too_many_anki_schedule_items);
            }
            return;
        }

        if(v.equals(this.saveButton)){
            findViewById(R.id.linOverlayPart).setVisibility(View.INVISIBLE);
            String timeStr = timeText.getText().toString();
            // timeText holds "HH:MM" from onCreate or the picker; for example "07:30" gives
            // 7*60+30 = 450 minutes from midnight.
            if(timeStr.contains(":")){
                int minutes = Integer.parseInt(timeStr.split(":")[0])*60;
                minutes +=Integer.parseInt(timeStr.split(":")[1]);
                //to 7 to include 7 the last day of the week
                int selectedDay = timesSpinner.getSelectedItemPosition();
                // Position 0 is the "every day" entry added first in onCreate, so it stores one
                // item for each day from 1 to 7. Any other position is stored directly as the day
                // number, one past its index in persian_days.
                if(selectedDay==0){
                    for(int d=1;d<=7;d++)
                        AnkiScheduleStore.addItem(d,minutes);
                }else{
                    AnkiScheduleStore.addItem(selectedDay,minutes);
                }
                // The grid is reloaded first because updateEmptyState reads the adapter count and
                // reschedules the notifications.
                reloadScheduleItems();
                updateEmptyState();
            }
        }
    }

    private void updateEmptyState(){
        // Guards calls made before onCreate has set the adapter.
        if(this.scheduleGrid.getAdapter()==null)
            return;
        if(scheduleGrid.getAdapter().getCount()==0){
            findViewById(R.id.linEmptyGrid).setVisibility(View.VISIBLE);
            // The empty layout replaces the grid when there are no items, and the top add button
            // is hidden then; otherwise it is the other way round.
            findViewById(R.id.btnAddSchedulerTop).setVisibility(View.INVISIBLE );
        }else{
            findViewById(R.id.linEmptyGrid).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnAddSchedulerTop).setVisibility(View.VISIBLE);
        }
        // Every add and delete passes through here, so the alarms are rescheduled after each
        // change to the store.
        refreshNotifications();
    }

    private void refreshNotifications(){
        AnkiCardHelper.scheduleAnkiNotifications(this);
    }

    private void reloadScheduleItems(){
        this.scheduleItems.clear();
        List<AnkiScheduleItem> list = AnkiScheduleStore.listItems();
        this.scheduleItems.addAll(list);
        // The cast holds because onCreate sets an ArrayAdapter built over scheduleItems.
        ArrayAdapter<AnkiScheduleItem> adapter = (ArrayAdapter<AnkiScheduleItem>) this.scheduleGrid.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Context ctx = this;
        // The entry animation is set before super.onCreate so that it applies to this activity's
        // opening.
        overridePendingTransition(R.anim.slide_in_bottom,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anki_scheduler_activity);

        addTopButton = findViewById(R.id.btnAddSchedulerTop);

        addCenterButton = findViewById(R.id.btnAddSchedulerCenter);
        scheduleGrid = findViewById(R.id.dialogpal_grid);
        timesSpinner = findViewById(R.id.spinnerTimes);

        addTopButton.setOnClickListener(this);
        addCenterButton.setOnClickListener(this);
        timeText = findViewById(R.id.btnChooseTimeForAnkiNotif);
        saveButton = findViewById(R.id.btnSaveAnkiNotif);
        cancelButton = findViewById(R.id.btnCancelAnkiTimerNotifPanel);
        findViewById(R.id.btnAnkiSchedulerInfo).setOnClickListener(this);
        // Opens a 24-hour TimePickerDialog at the last chosen time, or at the current time if none
        // was chosen. The chosen values are stored in the fields and written to timeText as
        // "HH:MM", which the save handler parses.
        View.OnClickListener onClickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();

                int currentHour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int currentMinute = mcurrentTime.get(Calendar.MINUTE);

                int initialHour = 0;
                if(selectedHour ==-1){
                    initialHour = currentHour;
                }else{
                    initialHour = selectedHour;
                }

                int initialMinute = 0;
                if(selectedMinute ==-1){
                    initialMinute = currentMinute;
                }else{
                    initialMinute = selectedMinute;
                }

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // The parameters shadow the fields, so the outer class is named to update
                        // the fields.
                        AnkiSchedulerActivity.this.selectedHour = selectedHour;
                        AnkiSchedulerActivity.this.selectedMinute = selectedMinute;

                        timeText.setText(AppUtils.formatTwoDigits(selectedHour) + ":" +  AppUtils.formatTwoDigits(selectedMinute));
                    }
                }, initialHour, initialMinute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        };
        scheduleItems = new ArrayList<AnkiScheduleItem>();

        scheduleItems.addAll(AnkiScheduleStore.listItems());

        // The layout resource -1 is not used, because getView inflates row_schedule_anki itself.
        ArrayAdapter<AnkiScheduleItem> scheduleAdapter = new ArrayAdapter<AnkiScheduleItem>(
                this,
                -1,
                scheduleItems
                ){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are reused when the grid passes back an earlier view, and only new rows are
                // inflated.
                if(convertView==null){
                    LayoutInflater inflater = LayoutInflater.from(AnkiSchedulerActivity.this);
                    convertView = inflater.inflate(R.layout.row_schedule_anki, scheduleGrid,false);
                }

                final TextView timeText = (TextView)convertView.findViewById(R.id.textTime);
                final TextView dayText = (TextView)convertView.findViewById(R.id.textDay);
                final View deleteBtn = convertView.findViewById(R.id.btnDeleteAnkiScheduleItem);

                final AnkiScheduleItem item = getItem(position);
                final String start = AppUtils.getPersianDayName(AnkiSchedulerActivity.this,item.getPersianDayIndex(),false);
                dayText.setText(start);
                timeText.setText(AppUtils.formatMinutes(AnkiSchedulerActivity.this,item.getMinFromMidnight()));

                deleteBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The alarm is cancelled by id and the item is deleted from the store.
                        // remove() takes it out of the adapter and of scheduleItems.
                        // updateEmptyState then reschedules the remaining alarms. The limit hint
                        // is hidden because the count is now below the cap.
                        AnkiCardHelper.cancelScheduledAlarm(AnkiSchedulerActivity.this,item.getId());
                        AnkiScheduleStore.deleteItem(item.getId());
                        remove(item);
                        notifyDataSetChanged();
                        updateEmptyState();
                        findViewById(R.id.textHintTooManyScheduleItems).setVisibility(View.GONE);
                    }
                });
                return convertView;
            }

        };
        scheduleGrid.setAdapter(scheduleAdapter);

        Calendar mcurrentTime = Calendar.getInstance();

        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);

        // The text starts at the current time, so saving works even if the picker is never opened.
        timeText.setText(AppUtils.formatTwoDigits(hour)+":"+AppUtils.formatTwoDigits(minute));

        saveButton.setOnClickListener(this);
        timeText.setOnClickListener(onClickListener);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel hides the panel without saving, and the picked hour and minute are kept
                // for the next opening.
                findViewById(R.id.linOverlayPart).setVisibility(View.INVISIBLE);
            }
        });

        String[] daysArray =  getResources().getStringArray(R.array.persian_days);
        List<SpinnerItem> items = new ArrayList<>();
        // "Every day" goes first so that it takes position 0, which the save handler reads as
        // every day.
        items.add(new SpinnerItem(getString(R.string.every_day),getString(R.string.every_day)));

        for(String day:daysArray){
            items.add(new SpinnerItem(day,day));
        }
        ItemArrayAdapter adapter = new ItemArrayAdapter(this, items.toArray(new SpinnerItem[0]));
        timesSpinner.setAdapter(adapter);
        timesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Called once the adapter is set, so the empty state and the notifications match the store
        // as soon as the screen opens.
        updateEmptyState();
    }
}

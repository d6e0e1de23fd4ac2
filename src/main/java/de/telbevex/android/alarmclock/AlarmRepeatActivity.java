/*
 * Builds a multiple-choice list of the weekday names, checks its rows from the passed alarm's
 * repeat bits, and replaces the result after every tap without finishing, so the caller gets the
 * set from the last tap.
 */
package de.telbevex.android.alarmclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/** Picks the alarm's repeat days; each change is the result: the checked days, 0 Monday to 6 Sunday. */
public class AlarmRepeatActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Alarm alarm = getIntent().getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		String[] days = new String[7];
		for (int day = 0; day < 7; day++) {
			// Calendar numbers Sunday 1 and Monday 2, so row 0 maps to MONDAY (2), row 5 to
			// SATURDAY (7) and row 6 to SUNDAY (1).
			days[day] = weekdays[day == 6 ? Calendar.SUNDAY : Calendar.MONDAY + day];
		}
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, days));
		for (int day = 0; day < 7; day++) {
			// Row day is checked when bit day is set, e.g. coded 5 (bits 0 and 2) checks Monday
			// and Wednesday.
			list.setItemChecked(day, (alarm.daysOfWeek.getCoded() & (1 << day)) != 0);
		}
		list.setOnItemClickListener((parent, view, position, id) -> {
			ArrayList<Integer> checked = new ArrayList<>();
			for (int day = 0; day < 7; day++) {
				if (list.isItemChecked(day)) checked.add(day);
			}
			setResult(RESULT_OK, new Intent().putIntegerArrayListExtra(SetAlarm.PARAM_ALARM_REPEAT, checked));
		});
		setContentView(list);
	}
}

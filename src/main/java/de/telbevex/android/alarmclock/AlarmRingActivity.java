/*
 * Shows the asset file names without extension and finishes with the tapped one as the result; an
 * asset folder that cannot be read gives an empty list.
 */
package de.telbevex.android.alarmclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;

/** Picks the alarm's ringtone from the app's assets/ringtones; returns its name without extension. */
public class AlarmRingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] names;
		try {
			names = getAssets().list("ringtones");
		} catch (IOException e) {
			names = new String[0];
		}
		for (int i = 0; i < names.length; i++) {
			// The regex strips only the last dot and what follows: "a.b.mp3" becomes "a.b", and a
			// name without a dot stays as it is.
			names[i] = names[i].replaceFirst("\\.[^.]*$", "");
		}
		String[] ringtones = names;
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ringtones));
		list.setOnItemClickListener((parent, view, position, id) -> {
			setResult(RESULT_OK, new Intent().putExtra(SetAlarm.PARAM_ALARM_RING, ringtones[position]));
			finish();
		});
		setContentView(list);
	}
}

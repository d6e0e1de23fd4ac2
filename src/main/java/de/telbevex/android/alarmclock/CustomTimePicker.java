/*
 * Wraps a 24-hour TimePickerDialog whose start time and offset kind travel in one argument array,
 * so they survive recreation; on OK the host activity gets the picked hour and minute through the
 * listener method for that kind.
 */
package de.telbevex.android.alarmclock;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.telbevex.android.snowalarm.SnowAlarmSettingsActivity;

/** Picks one of the snow/ice alarm offsets as HH:mm; the host activity gets it by which offset it is. */
public class CustomTimePicker extends DialogFragment {

	public interface OnButtonClickListener {
		void onOKBigIceOffsetClick(int hour, int mins);

		void onOKBigSnowOffsetClick(int hour, int mins);

		void onOKSmallIceOffsetClick(int hour, int mins);

		void onOKSmallSnowOffsetClick(int hour, int mins);
	}

	/** which: one of SnowAlarmSettingsActivity.PARAM_*_ALARM. */
	public static CustomTimePicker newInstance(int hour, int minute, int which) {
		CustomTimePicker picker = new CustomTimePicker();
		Bundle args = new Bundle();
		// Index 0 is the hour, 1 the minute and 2 the offset kind that the dialog's callback
		// switches on.
		args.putIntArray("time", new int[]{hour, minute, which});
		picker.setArguments(args);
		return picker;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] time = requireArguments().getIntArray("time");
		return new TimePickerDialog(requireContext(), (view, hour, minute) -> {
			// The cast throws ClassCastException when the host activity does not implement the
			// listener.
			OnButtonClickListener listener = (OnButtonClickListener) requireActivity();
			// A kind that matches none of the four constants calls no listener method.
			switch (time[2]) {
				case SnowAlarmSettingsActivity.PARAM_BIG_SNOW_ALARM: listener.onOKBigSnowOffsetClick(hour, minute); break;
				case SnowAlarmSettingsActivity.PARAM_SMALL_SNOW_ALARM: listener.onOKSmallSnowOffsetClick(hour, minute); break;
				case SnowAlarmSettingsActivity.PARAM_BIG_ICE_ALARM: listener.onOKBigIceOffsetClick(hour, minute); break;
				case SnowAlarmSettingsActivity.PARAM_SMALL_ICE_ALARM: listener.onOKSmallIceOffsetClick(hour, minute); break;
			}
		}, time[0], time[1], true);
	}
}

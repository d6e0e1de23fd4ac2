/*
 * Lets the user edit an alarm's label and returns the alarm to the caller. onCreate reads the
 * alarm parcel from the launch intent and prefills the text field with the keyboard shown. Saving
 * writes the new label into the alarm, puts it back into the same intent and returns RESULT_OK.
 */
package de.telbevex.android.alarmclock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import de.telbevex.android.R;
import de.telbevex.android.ui.activity.AMSActivity;

public class AlarmNameActivity extends AMSActivity {

    public Alarm alarm;
    public EditText labelEditText;

    /**
     * Only the save view returns a result. The slide transition is applied after every click,
     * whichever view was clicked.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.alarm_name_save) {
            alarm.label = labelEditText.getText().toString();

            Intent intent = getIntent();
            intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);

            setResult(RESULT_OK, intent);

            finish();
        }

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_name);

        Intent intent = getIntent();
        alarm = intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");

        labelEditText = findViewById(R.id.alarm_name);

        // The alarm extra must be present, since its label is read right away.
        labelEditText.setText(alarm.label);
        labelEditText.requestFocus();

        Window window = getWindow();
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}

/*
 * Shows a dialog with a spinner of search radii in kilometres. The saved radius preselects its
 * entry, and each selection stores the chosen value through SettingsManager.
 */
package de.telbevex.android.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import de.telbevex.android.R;
import de.telbevex.android.manager.SettingsManager;

import java.util.ArrayList;

public class RadiusDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

  public Context context;
  public SettingsManager settingsManager;
  public ArrayAdapter<String> adapter;
  public ArrayList<Integer> radiusValues;

  public RadiusDialogFragment() {

  }

  public final void initComponents(View rootView) {
    Spinner radiusSpin = rootView.findViewById(R.id.umkreis_list);
    // Created before fillSpinner, so the saved radius can be matched against the list.
    settingsManager = new SettingsManager(context);
    radiusValues = new ArrayList<>();
    int filter = settingsManager.getUmkreisKM();
    adapter = new ArrayAdapter<>(context, R.layout.spinner_header_grey);
    adapter.setDropDownViewResource(R.layout.spinner_row);
    radiusSpin.setAdapter(adapter);
    fillSpinner();
    // indexOf finds the saved value among the list entries; a value that is not in the list, such
    // as 65, gives -1.
    radiusSpin.setSelection(radiusValues.indexOf(filter));
    radiusSpin.setOnItemSelectedListener(this);
    //Close button
    rootView.findViewById(R.id.umkreis_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        RadiusDialogFragment.this.dismiss();
      }
    });
  }

  /**
   * radiusValues and adapter are filled in step, so spinner position i maps to radiusValues.get(i). The
   * values run 5, 10, ..., 60 in steps of 5 (12 entries), then 70, 80, ..., 200 in steps of 10 (14
   * entries), for 26 in total.
   */
  public void fillSpinner() {
    int val = 0;

    // The 26 iterations give the entry counts; at val 60 the step switches to 10, so the entry
    // after 60 is 70.
    for (int i = 0; i < 26; i++) {
      if (val < 60) {
        val += 5;
      } else {
        val += 10;
      }
        radiusValues.add(val);
      // Each label is the number followed by the umkreis_value string, added in the same order as
      // radiusValues.
      adapter.add(val + getString(R.string.umkreis_value));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.dialog_radius, container, false);
    context = inflater.getContext();
    // Called before initComponents, while the dialog window has no content yet.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    initComponents(rootView);

    return rootView;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Relies on radiusValues matching adapter positions one to one.
    int filter = radiusValues.get(position);
    // For example, position 0 stores 5, position 11 stores 60 and position 12 stores 70.
    settingsManager.setUmkreisKM(filter);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }
}

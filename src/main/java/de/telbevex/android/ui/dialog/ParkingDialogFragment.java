/*
 * Shows a dialog for choosing a parking filter when the is_parking_available resource flag is set,
 * and help content instead when it is not. The filter is kept through SettingsManager as the
 * spinner position within R.array.parken_array: the stored position preselects the spinner, and
 * each selection writes the new position back.
 */
package de.telbevex.android.ui.dialog;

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

public class ParkingDialogFragment extends DialogFragment
 {
   public SettingsManager settingsManager;
     public ParkingDialogFragment()
     {

     }

   public final void initComponents(View rootView) {

      //Close button
      rootView.findViewById(R.id.parking_close).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ParkingDialogFragment.this.dismiss();
         }
      });

      // When the flag is false no SettingsManager is created, so settingsManager and
      // getSettingsManager stay null.
      if ( getResources().getBoolean(R.bool.is_parking_available) )
         {
         settingsManager = new SettingsManager(getActivity());
         int filter = settingsManager.getParkingFilter();
         Spinner spin = rootView.findViewById(R.id.parken_list);

         ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.parken_array, R.layout.spinner_header_grey);
         adapter.setDropDownViewResource(R.layout.spinner_row);
         spin.setAdapter(adapter);
         // The stored filter is a position in R.array.parken_array, so it must stay within that
         // array's size.
         spin.setSelection(filter);
         spin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
           @Override
           public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
           {
             getSettingsManager(ParkingDialogFragment.this).setParkingFilter(position);
           }

           @Override
           public void onNothingSelected(AdapterView<?> parent)
           {

           }
         });
       }
     else
       {
         rootView.findViewById(R.id.parking_content).setVisibility(View.GONE);
         rootView.findViewById(R.id.hilfe_content).setVisibility(View.VISIBLE);
       }
   }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Inflate the layout for this fragment
         View rootView = inflater.inflate(R.layout.fragment_parking, container, false);
         // Requested before initComponents, while the dialog window has no content yet.
         getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         initComponents(rootView);
         return rootView;
     }

   /**
    * Lets the anonymous spinner listener reach settingsManager.
    */
   public static SettingsManager getSettingsManager(ParkingDialogFragment fragment){ return fragment.settingsManager; }
}

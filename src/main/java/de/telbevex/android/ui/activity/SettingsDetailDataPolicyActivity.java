/*
 * Shows the data policy page in a WebView loaded from a URL string resource, plus a toggle for
 * tracking that stores the choice in mSettingsManager and starts or ends the SZM session of
 * IOLSession. The stored state is applied to the toggle in onResume.
 */
package de.telbevex.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.telbevex.android.R;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;
import webclient.AppWebChromeClient;

public class SettingsDetailDataPolicyActivity extends AMSActivity
{
	public ToggleButton trackingToggle;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_data_policy );

		final WebView mWebView = findViewById( R.id.data_policy_body );
		mWebView.setWebChromeClient( new AppWebChromeClient() );
		mWebView.loadUrl( getString( R.string.data_policy_url ) );

		TextView tvBack = findViewById( R.id.data_policy_back );
		tvBack.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// finish is followed by the same slide-right transition as the back button.
				finish();
				overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out );
			}
		} );

		trackingToggle = findViewById( R.id.switcher );
		// The listener is attached here, before onResume sets the stored value, so if that value
		// differs from the toggle's state it runs then too, storing the value again and starting
		// or ending the session.
		trackingToggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				mSettingsManager.setGoogleTracking( isChecked );
				if( isChecked )
				{
					IOLSession.getSessionForType( IOLSessionType.SZM ).startSession();
				}
				else
				{
					IOLSession.getSessionForType( IOLSessionType.SZM ).terminateSession();
				}
			}
		} );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if( trackingToggle != null )
		{
			trackingToggle.setChecked( mSettingsManager.isGoogleTracking() );
		}
	}
}

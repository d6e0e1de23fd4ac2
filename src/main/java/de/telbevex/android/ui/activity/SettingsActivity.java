/*
 * Shows and stores the user's settings (auto start, automatic stream change, breaking news,
 * location and contact fields), reading from and writing to the inherited mSettingsManager.
 * initializeUi wires the views and listeners once from onCreate, then loads stored values while
 * suppressListeners silences the auto-start and breaking-news handlers; the text fields are
 * written back in onPause. Turning location on runs a chain across enableLocation,
 * onActivityResult and onRequestPermissionsResult: device providers first, then runtime
 * permission, with request codes 1050 and 1051 marking returns from the system location screen and
 * the app-details screen. The static addOrRemoveFromChannel registers or unregisters the device
 * for breaking news through Backendless.
 */
package de.telbevex.android.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.telbevex.android.R;
import de.telbevex.android.manager.BreakingNewsManager;
import de.telbevex.android.manager.SettingsManager;
import de.telbevex.android.utils.TestPushFeatureDelegate;

/**
 * Settings-Activity: User kann Daten angeben und Audio-Stream Optionen setzen.
 */
public class SettingsActivity extends AMSActivity
{
	public static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";
	/**
	 * Boolean intent extra; when true, initializeUi scrolls the page to titleView after a short
	 * delay.
	 */
	public static final String PARAM_SCROLL_TO_LOCATION_SERVICE = "scrollTo_locationService";

	public ToggleButton breakingNewsToggle;
	public EditText firstNameField;
	public EditText lastNameField;
	public EditText residenceField;
	public EditText phoneField;

	public ToggleButton locationToggle;
	public String appVersion;
	public LocationManager locationManager;

	public ScrollView rootScrollView;
	public View titleView;

	/**
	 * Request code passed to requestLocationPermissions and matched in onRequestPermissionsResult;
	 * results with other codes go to the superclass.
	 */
	public static final int PERMISSION_REQUEST_LOCATION = 1004;
	public TestPushFeatureDelegate testPushDelegate;
	/**
	 * Set only around the initial setChecked calls in initializeUi, so onAutoStartChanged and
	 * onBreakingNewsToggled return early instead of writing the loaded values back or contacting
	 * Backendless.
	 */
	public boolean suppressListeners; // true, during initial layout

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition( R.anim.slide_down_in, R.anim.slide_down_out );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );

		// The delegate is built on the progress layout and its receiver registered here; onDestroy
		// unregisters it, so the two calls stay paired.
		testPushDelegate = new TestPushFeatureDelegate( this, findViewById( R.id.progress_layout ) );
		testPushDelegate.registerReceiver();

		initializeUi();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		testPushDelegate.unregisterReceiver();
	}

	public final void initializeUi()
	{
		locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );

		// The version name is looked up once per instance; if the package lookup fails it stays
		// null and the version label at the end is left unchanged.
		if( appVersion == null )
		{
			try
			{
				final PackageManager pm = getPackageManager();
				final PackageInfo pi = pm.getPackageInfo( getPackageName(), 0 );
				appVersion = pi.versionName;
			}
			catch( PackageManager.NameNotFoundException e )
			{
				appVersion = null;
			}
		}

		final ToggleButton autoStartButton = findViewById( R.id.auto_start_toggle );
		autoStartButton.setOnCheckedChangeListener( this::onAutoStartChanged );

		final ToggleButton autoStreamButton = findViewById( R.id.auto_stream_toggle );
		autoStreamButton.setOnCheckedChangeListener( this::onAutoStreamChanged );

		firstNameField = findViewById( R.id.vorname );
		lastNameField = findViewById( R.id.nachname );
		residenceField = findViewById( R.id.wohnort );
		phoneField = findViewById( R.id.telefon );

		locationToggle = findViewById( R.id.ortung );
		// The stored state is applied before the listener is attached, so restoring it does not
		// start the enable-location flow.
		locationToggle.setChecked( mSettingsManager.isLocationEnable() );
		locationToggle.setOnCheckedChangeListener( this::onLocationToggled );

		rootScrollView = findViewById( R.id.settings_root_scrollview );
		titleView = findViewById( R.id.title4 );

		final View dataPolicyRow = findViewById( R.id.dataPolicyRow );
		dataPolicyRow.setOnClickListener( this::onDataPolicyClicked );

		final View testPushRow = findViewById( R.id.testPushRow );
		testPushRow.setOnClickListener( this::onTestPushClicked );

		final boolean scrollToLocationService = getIntent().getBooleanExtra( PARAM_SCROLL_TO_LOCATION_SERVICE, false );
		// The scroll waits 500 ms so layout has run and titleView.getTop() gives its laid-out
		// position; scrollToTitle does nothing when the extra is false.
		new Handler().postDelayed( () -> scrollToTitle( scrollToLocationService ), 500 );

		final TableRow breakingNewsTableRow = findViewById( R.id.breaking_news_table_row );
		// When breaking news is unavailable, breakingNewsToggle is never looked up and stays null,
		// and both the toggle row and the test-push row are hidden.
		if( BreakingNewsManager.areBreakingNewsAvailable( this ) )
		{
			breakingNewsToggle = findViewById( R.id.local_breakingnews_toggle );
			breakingNewsToggle.setOnCheckedChangeListener( this::onBreakingNewsToggled );
			breakingNewsTableRow.setVisibility( View.VISIBLE );
			testPushRow.setVisibility( View.VISIBLE );
		}
		else
		{
			breakingNewsTableRow.setVisibility( View.GONE );
			testPushRow.setVisibility( View.GONE );
		}

		suppressListeners = true;

		autoStartButton.setChecked( mSettingsManager.isAutoStart() );
		// The null check covers the unavailable case above, where the toggle field was never
		// assigned.
		if( BreakingNewsManager.areBreakingNewsAvailable( this ) && breakingNewsToggle != null )
		{
			breakingNewsToggle.setChecked( mSettingsManager.isLocalBreakingnews() );
		}

		suppressListeners = false;

		// This runs after suppressListeners is cleared, and onAutoStreamChanged has no such check,
		// so a state change here calls setAutoChangeStreaming with the value just loaded.
		autoStreamButton.setChecked( mSettingsManager.isAutoChangeStreaming() );

		firstNameField.setText( mSettingsManager.getName() );
		lastNameField.setText( mSettingsManager.getSurname() );
		residenceField.setText( mSettingsManager.getUserResidence() );
		phoneField.setText( mSettingsManager.getTelephoneForInfo() );

		final TextView versionTextView = findViewById( R.id.app_version );
		if( appVersion != null )
		{
			versionTextView.setText( String.format( "Version: %s", appVersion ) );
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The text fields have no listeners; their values reach the settings only here, each time
		// the activity pauses.
		mSettingsManager.setName( firstNameField.getText().toString() );
		mSettingsManager.setSurname( lastNameField.getText().toString() );
		mSettingsManager.setUserResidence( residenceField.getText().toString() );
		mSettingsManager.setTelephoneForInfo( phoneField.getText().toString() );
	}

	private void onAutoStartChanged( CompoundButton buttonView, boolean isChecked )
	{
		if( suppressListeners )
		{
			return;
		}

		if( mSettingsManager != null )
		{
			mSettingsManager.setAutoStart( isChecked );
		}
	}

	private void onAutoStreamChanged( CompoundButton buttonView, boolean isChecked )
	{
		mSettingsManager.setAutoChangeStreaming( isChecked );
	}

	private void onLocationToggled( CompoundButton buttonView, boolean isChecked )
	{
		// Checking starts the enable chain, which may finish only after a dialog, a system screen
		// or a permission prompt; unchecking turns location off at once.
		if( isChecked )
		{
			enableLocation();
		}
		else
		{
			turnOnLocation( false );
		}
	}

	public final void enableLocation()
	{
		// Order matters: a provider must be on before permission is asked, and location is
		// switched on directly only when both hold. Example: GPS off and network on passes this
		// first test and goes on to the permission check.
		if( !isGpsOrNetworkEnabled() )
		{
			new AlertDialog.Builder( this )
					.setTitle( R.string.activate_gps_title )
					.setCancelable( false )
					.setMessage( R.string.dlg_umkreis_settings )
					.setPositiveButton( R.string.yes, ( dialog, which ) -> openLocationSourceSettings( dialog, which ) )
					.setNegativeButton( R.string.no, ( dialog, which ) -> onLocationDialogDeclined( dialog, which ) )
					.show();
		}
		else if( !isLocationPermissionsGranted() )
		{
			requestLocationPermissions( PERMISSION_REQUEST_LOCATION );
		}
		else
		{
			turnOnLocation( true );
		}
	}

	private void onLocationDialogDeclined( DialogInterface dialog, int which )
	{
		// Resets the toggle so it matches the setting turned off below; when the toggle was on,
		// this also runs onLocationToggled with false.
		locationToggle.setChecked( false );
		turnOnLocation( false );
	}

	private void openLocationSourceSettings( DialogInterface dialog, int which )
	{
		final Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		// Request code 1050 brings control back to onActivityResult, which checks the providers
		// again.
		startActivityForResult( intent, 1050 );
	}

	private void onDataPolicyClicked( View v )
	{
		startActivity( new Intent( this, SettingsDetailDataPolicyActivity.class ) );
		overridePendingTransition( R.anim.slide_left_in, R.anim.slide_left_out );
	}

	private void onTestPushClicked( View v )
	{
		testPushDelegate.doTestPush();
	}

	private void scrollToTitle( boolean scroll )
	{
		if( scroll )
		{
			rootScrollView.smoothScrollTo( 0, titleView.getTop() );
		}
	}

	public final boolean isGpsOrNetworkEnabled()
	{
		// True when either the GPS or the network provider is enabled; one of them is enough.
		return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult( requestCode, resultCode, intent );

		// Back from the location settings: if a provider is now on, enableLocation runs again and
		// moves on to the permission check; otherwise toggle and setting go back to off.
		if( requestCode == 1050 )
		{
			if( isGpsOrNetworkEnabled() )
			{
				enableLocation();
			}
			else
			{
				locationToggle.setChecked( false );
				turnOnLocation( false );
			}

		}
		else if( requestCode == 1051 )
		{
			// Back from the app-details screen opened after a permanent denial; toggle and setting
			// both follow whether permission is granted now.
			locationToggle.setChecked( isLocationPermissionsGranted() );
			turnOnLocation( isLocationPermissionsGranted() );
		}
	}

	private void onBreakingNewsToggled( CompoundButton buttonView, boolean isChecked )
	{
		if( suppressListeners )
		{
			return;
		}

		addOrRemoveFromChannel( this, isChecked );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		if( requestCode == PERMISSION_REQUEST_LOCATION )
		{
			// Only the first result is checked; an empty array, as when the request is
			// interrupted, counts as a denial.
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				turnOnLocation( true );
			}
			else if( shouldShowRequestPermissionRationaleForAnyLocationPermissions() )
			{
				// The system still allows a rationale, so the dialog's Yes sends a new permission
				// request.
				new AlertDialog.Builder( this ).setMessage( R.string.location_permissions_denied_alert ).setCancelable( false )
						.setPositiveButton( R.string.yes, ( dialog, which ) -> onRationaleAccepted( dialog, which ) )
						.setNegativeButton( R.string.no, ( dialog, which ) -> onRationaleDeclined( dialog, which ) )
						.show();
			}
			else
			{
				// No rationale after a denial is treated as permanent; Go to settings opens the
				// app-details screen, whose return is handled under code 1051.
				new AlertDialog.Builder( this ).setMessage( R.string.location_permissions_denied_permanently_alert ).setCancelable( false )
						.setPositiveButton( R.string.go_to_settings, ( dialog, which ) -> onGoToSettingsClicked( dialog, which ) )
						.setNegativeButton( R.string.cancel, ( dialog, which ) -> onPermanentDenialDeclined( dialog, which ) )
						.show();
			}
		}
		else
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	private void onRationaleAccepted( DialogInterface dialog, int which )
	{
		requestLocationPermissions( PERMISSION_REQUEST_LOCATION );
	}

	private void onGoToSettingsClicked( DialogInterface dialog, int which )
	{
		openAppDetailsSettings();
	}

	private void onRationaleDeclined( DialogInterface dialog, int which )
	{
		// Declining leaves location off and the toggle unchecked.
		locationToggle.setChecked( false );
		turnOnLocation( false );
	}

	private void onPermanentDenialDeclined( DialogInterface dialog, int which )
	{
		locationToggle.setChecked( false );
		turnOnLocation( false );
	}

	public final void openAppDetailsSettings()
	{
		final Intent i = new Intent();
		i.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
		// FLAG_ACTIVITY_NO_HISTORY keeps the system details screen out of the back stack once the
		// user leaves it.
		i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
		// A package URI naming this app selects its own details page.
		i.setData( Uri.fromParts( "package", getPackageName(), null ) );
		startActivityForResult( i, 1051 );
	}

	/**
	 * Static so it works with any Context; it creates its own SettingsManager for the callbacks.
	 * Enabling only delegates to BreakingNewsManager; disabling unregisters asynchronously and
	 * writes the local flag from the callback.
	 */
	public static void addOrRemoveFromChannel( @NonNull Context context, boolean isBreakingNewsEnabled )
	{
		final SettingsManager settingsManager = new SettingsManager( context );

		if( isBreakingNewsEnabled )
		{
			BreakingNewsManager.registerDeviceForBackendlessBreakingNews( context );
		}
		else
		{
			try
			{
				Backendless.Messaging.unregisterDevice( new AsyncCallback<Integer>()
				{
					@Override
					public void handleResponse( Integer response )
					{
						// The local flag is cleared only once Backendless confirms the
						// unregistration.
						settingsManager.setLocalBreakingnews( false );
					}

					@Override
					public void handleFault( BackendlessFault fault )
					{
						// On failure the flag stays true, as the device is still registered, and
						// the fault is logged and recorded to Crashlytics.
						settingsManager.setLocalBreakingnews( true );

						final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
						crashlytics.log( fault.toString() );
						crashlytics.recordException( new RuntimeException( "Could not unregister from backendless" ) );
					}
				} );
			}
			catch( Exception e )
			{
				// Catches exceptions thrown by the unregister call itself before any callback
				// runs; the local flag is then left unchanged.
				FirebaseCrashlytics.getInstance().recordException( e );
			}
		}
	}
}

/*
 * Shows one traffic item passed in the intent: a Meldung extra, drawn either as a parking entry or
 * as a traffic report, or an Event extra such as a speed camera. onCreate picks the view by which
 * extra is present and finishes the activity when none fits. An AdManager is bound to the
 * advertisement layout and driven through start, resume, pause and stop from the matching
 * lifecycle methods, and each resume logs an IVW event when a category extra was given.
 */
package de.telbevex.android.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.telbevex.android.R;
import de.telbevex.android.app2.view.AMSApp;
import de.telbevex.android.manager.AdManager;
import de.telbevex.android.app.model.Event;
import de.telbevex.android.app.model.Meldung;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VerkehrDetailsActivity extends AMSActivity
{
	public final String logTag = VerkehrDetailsActivity.class.getSimpleName();
	/**
	 * Intent extra key for the IVW category read in onCreate.
	 */
	public static final String CATEGORY = "ivw_category";

	public ImageView iconView;
	public TextView roadView;
	public TextView typeView;
	public TextView descriptionView;
	public TextView dateView;
	public TextView speedLimitView;
	public TextView lengthView;

	public AdManager adManager;

	/**
	 * All three formats use the device locale; dateFormat both parses a report's end date and
	 * prints it.
	 */
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.getDefault() );
	public SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm", Locale.getDefault() );
	public SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy", Locale.getDefault() );

	public String ivwCategory;

	/**
	 * Static, so shared by all instances of this activity; onDestroy empties it.
	 */
	public static final StringBuilder logBuffer = new StringBuilder();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		overridePendingTransition( R.anim.slide_in_from_left, R.anim.slide_out_to_right );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_verkehr_details );

		iconView = findViewById( R.id.icon );
		roadView = findViewById( R.id.road );
		lengthView = findViewById( R.id.laenge );
		descriptionView = findViewById( R.id.text );
		dateView = findViewById( R.id.date );
		typeView = findViewById( R.id.type );
		speedLimitView = findViewById( R.id.speed_limit );

		// A Meldung extra wins over an Event extra; a null Meldung finishes the activity here,
		// while a null Event is handled inside showEventDetails.
		if( getIntent().hasExtra( "meldung_item" ) )
		{
			Meldung verkehr = (Meldung)getIntent().getSerializableExtra( "meldung_item" );

			if( verkehr != null )
			{
				if( verkehr.isParkingType() )
				{
					showParkingDetails( verkehr );
				}
				else
				{
					showMeldungDetails( verkehr );
				}
			}
			else
			{
				finish();
			}
		}
		else if( getIntent().hasExtra( "event_item" ) )
		{
			Event event = (Event)getIntent().getSerializableExtra( "event_item" );
			showEventDetails( event );
		}
		else
		{
			finish();
		}

		try
		{
			// getStringExtra returns null when the key is absent; a null category only skips IVW
			// logging in onResume.
			ivwCategory = getIntent().getStringExtra( VerkehrDetailsActivity.CATEGORY );
		}
		catch( NullPointerException e )
		{
			Log.e( logTag, "getExtras", e );
		}

		// The ad setup runs even after finish was called above, so adManager is set before the
		// lifecycle methods that use it.
		adManager = new AdManager( this );
		adManager.initComponents( findViewById( R.id.layout_advertisement ) );
	}

	@Override
	public void onDestroy()
	{
		logBuffer.setLength( 0 );
		super.onDestroy();
	}

	public final void showEventDetails( Event ev )
	{
		if( ev != null )
		{
			// The second line of the road text shows the direction, or getOther when the direction
			// is empty.
			String directionString = TextUtils.isEmpty( ev.getDirection() ) ? "<br>" + ev.getOther() : "<br>" + ev.getDirection();
			roadView.setText( Html.fromHtml( "<b>" + ev.getLocation() + "</b>: " + ev.getRoad() + directionString ) );
			lengthView.setVisibility( android.view.View.GONE );
			// Speed 0 marks a speed camera and shows its icon; any other value makes the speed
			// view visible with that number.
			if( ev.getSpeed() == 0 )
			{
				//blitzer
				iconView.setImageDrawable( getResources().getDrawable( R.drawable.blitzer ) );
			}
			else
			{

				speedLimitView.setVisibility( View.VISIBLE );
				speedLimitView.setText( String.valueOf( ev.getSpeed() ) );
			}
			dateView.setText( getString( R.string.blitzer_date, dateTimeFormat.format( ev.getLastSeenDate() ) ) );
			typeView.setText( ev.getType() );
		}
		else
		{
			// A null event closes the screen through onBackPressed, which also finishes the
			// activity.
			onBackPressed();
		}
	}

	public final void showMeldungDetails( Meldung verkehr )
	{
		roadView.setText( Html.fromHtml( "<b>" + verkehr.getRoad() + ":</b> " + verkehr.getDirection() ) );
		lengthView.setVisibility( android.view.View.GONE );
		descriptionView.setText( verkehr.getText() );
		iconView.setImageResource( Meldung.getTypeIcon( verkehr.getType() ) );
		typeView.setText( verkehr.getTypeString() );

		try
		{
			// The end date is parsed as midnight of that day in the device time zone. Example: if
			// the end day was yesterday, now minus that midnight is at least 24 h and the end date
			// is shown; if it is today or later, the difference is under 24 h or negative and the
			// entered date and time are shown instead.
			Date convertedDate = dateFormat.parse( verkehr.getDateTo() );
			long millisSinceEnd = new Date().getTime() - convertedDate.getTime();

			// Date End ist älter als 24h, dann Datum des Endes anzeigen
			if( millisSinceEnd >= DateUtils.DAY_IN_MILLIS )
			{
				String dateMeldung = dateFormat.format( dateFormat.parse( verkehr.getDateTo() ) );
				dateView.setText( getString( R.string.meldung_date, dateMeldung ) );
			}
			else
			{
				// Date eingetragen Eintrag anzeigen
				dateView.setText( getString( R.string.meldung_date_under_24h, dateTimeFormat.format( verkehr.getEntered() ) ) );
			}
		}
		catch( ParseException | NullPointerException e )
		{
			// A missing or unparsable end date leaves the date view unset and is only logged.
			Log.e( logTag, "showMeldungDetails", e );
		}
	}

	public final void showParkingDetails( Meldung parkingItem  )
	{
		roadView.setText( parkingItem.name + ", " + parkingItem.city );
		roadView.setTypeface( Typeface.DEFAULT_BOLD );
		lengthView.setText( parkingItem.getParkingStatusString() );
		lengthView.setTextColor( getResources().getColor( R.color.dark_grey ) );
		lengthView.setTypeface( null, Typeface.NORMAL );

		// IDs below 100 get the short text, with id 23 using its own string without a house
		// number; higher IDs get the extended text with zip code, fees and parking description,
		// chosen by whether a house-number description exists.
		if( parkingItem.id < 100 )
		{
			switch( parkingItem.id )
			{
				case 23:
				{
					descriptionView.setText( getString( R.string.verkehr_parking_details_23, parkingItem.street, parkingItem.working_time  ) );
					break;
				}

				default:
				{
					descriptionView.setText( getString( R.string.verkehr_parking_details_text, parkingItem.street, parkingItem.house_no, parkingItem.working_time  ) );
					break;
				}
			}
		}
		else
		{
			if( parkingItem.houseno_description != null )
			{
				descriptionView.setText( getString( R.string.verkehr_parking_details_text_with_additional_information_and_houseno_descr, parkingItem.street, parkingItem.house_no, parkingItem.zipcode, parkingItem.city, parkingItem.houseno_description, parkingItem.working_time, parkingItem.fees, parkingItem.currency, parkingItem.parking_description ) );
			}
			else
			{
				descriptionView.setText( getString( R.string.verkehr_parking_details_text_with_additional_information, parkingItem.street, parkingItem.house_no, parkingItem.zipcode, parkingItem.city, parkingItem.working_time, parkingItem.fees, parkingItem.currency, parkingItem.parking_description ) );
			}
		}

		iconView.setImageResource( Meldung.getTypeIcon( parkingItem.getType() ) );
		// Parking entries hide the type line, and the date view shows only the time of entry.
		typeView.setVisibility( android.view.View.GONE );

		dateView.setText( getString( R.string.parking_date, timeFormat.format( parkingItem.getEntered() ) ) );
	}

	/**
	 * Handles clicks for the settings and back-to-list views; clicks on other views do nothing.
	 */
	public void onClick( View v )
	{
		if( v.getId() == R.id.preferences )
		{
			startActivity( new Intent( this, SettingsActivity.class ) );

		}
		else if( v.getId() == R.id.back_to_list )
		{
			onBackPressed();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		adManager.pause();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		adManager.start();
	}

	@Override
	public void onStop()
	{
		// The ad manager is stopped before the superclass stop, the reverse of onStart, where it
		// starts after super.
		adManager.stop();
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume logs the category again, so every return to this screen is counted.
		if( ivwCategory != null )
		{
			AMSApp.getApp().logIVWEvent( ivwCategory );
		}
		adManager.resume();
	}
}

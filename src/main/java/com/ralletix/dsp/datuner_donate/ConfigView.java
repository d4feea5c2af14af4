/*
 * Shows the settings names, resolved from string resources, as a list and passes item clicks to
 * ItemClickHandler. When a launched activity returns OK with data, its "rval" double extra is
 * written into the setting held in preferences; if the extra is absent, the setting's current
 * value is used instead. The activity is registered with AppLog from creation to destruction.
 */
package com.ralletix.dsp.datuner_donate;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ralletix.dsp.core.AppLog;
import com.ralletix.dsp.core.SettingEvent;

public class ConfigView
	extends ListActivity
{
	/**
	 * The list position of each label follows this order, so adding or reordering entries shifts
	 * the position each item reports to the click handler.
	 */
	private static int[] labelIds =
		{
			R.string.cfg_ref_freq_of_a_hz,

			R.string.cfg_auto_sensitivity,

			R.string.cfg_sensitivity_db,

			R.string.cfg_speed_precision,

			R.string.cfg_noise_reduction,

			R.string.cfg_averaging_time_ms,

			R.string.cfg_in_tune_range_cents,

			R.string.cfg_microphone_sampling_frequency,

			R.string.cfg_sharp_color,
			R.string.cfg_flat_color,

			R.string.cfg_reference_transposition,

			R.string.cfg_note_display_type,

			R.string.cfg_custom_temperament,

			R.string.cfg_strobe_tuner_display_show,

			R.string.cfg_pitch_pipe_waveform,

			R.string.cfg_pitch_pipe_min_freq,

			R.string.cfg_pitch_pipe_pitch_time,

			R.string.cfg_pitch_pipe_err_amp,

			R.string.cfg_octave_display_offset_a4,

			R.string.cfg_use_native_library,

			R.string.cfg_reset_to_defaults
		};

	/**
	 * The last value received from a child activity.
	 */
	private double lastResult = 0.0;

	/**
	 * The setting that onActivityResult writes to. It starts as null and must have been assigned
	 * before an OK result with data arrives, because it is dereferenced without a check.
	 */
	SettingEvent preferences = null;

	// -------------------------------------------------------------------------------------------------------------
	// PUBLIC SECTION
	// -------------------------------------------------------------------------------------------------------------
	@Override
	protected void finalize()
		throws Throwable
	{
		super.finalize();

		getClass().getName();
	}
	
	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	// -------------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( ( resultCode == RESULT_OK ) && ( data != null ) )
		{
			// The current value serves as the fallback when the result carries no "rval" extra.
			double value = this.preferences.value.getDouble();

			// Get whatever value they asked us to assign.
			lastResult = data.getDoubleExtra( "rval", value );

			// Store the new value.
			this.preferences.setValue( lastResult );
		}
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onCreate(android.os.Bundle)
	// -------------------------------------------------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Shows a long toast before the superclass setup runs.
		Toast.makeText(this,"Released by sample_user", Toast.LENGTH_LONG).show(); 
		super.onCreate( savedInstanceState );

		AppLog.register( this );

		// Assign the list of settings names to whatever view is handling this activity.
		String[] settingsNames = new String[labelIds.length];
		Resources r = getResources();
		for( int ii = 0; ii < labelIds.length; ++ii )
		{
			// Resolves each resource id in order, so settingsNames[ii] matches labelIds[ii].
			settingsNames[ii] = r.getString( labelIds[ii] );
		}

		// Each label is shown using the configview_listitem layout.
		setListAdapter( new ArrayAdapter<String>( this, R.layout.configview_listitem, settingsNames ) );

		ListView lv = getListView();
		// Typing on the list narrows the items shown to those matching the typed text.
		lv.setTextFilterEnabled( true );

		// The handler gets this activity so it can act on the chosen item.
		lv.setOnItemClickListener( new ItemClickHandler( this ) );
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onDestroy()
	// -------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Unregisters after the superclass teardown, matching the register call in onCreate.
		AppLog.unregister( this );

		setResult( RESULT_CANCELED );
		finish();
	}
}

/*
 * The main tuner screen. onCreate builds the pitch pipeline, with a PitchAnalyzer shared by a
 * PitchSource and a Tuner that TuningTable wraps, and binds it and the bar views to DaTunaView. It
 * also points SensManager at this activity's private preferences, loads and applies stored
 * settings, and listens for the app_config reset setting. Each lifecycle callback writes a state
 * code into the "app_state" setting: 2 start, 3 restart, 4 resume, 5 pause, 6 stop and 7 destroy.
 * Pause and stop work runs on separate threads. The menus toggle display settings, open ConfigView
 * and show dialogs. onDestroy stops EventHub, releases the tuner and shuts down the SensManager
 * and EventHub singletons, which onCreate sets up again.
 */
package com.ralletix.dsp.datuner_donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.ralletix.dsp.core.AppLog;
import com.ralletix.dsp.core.ConfigTarget;
import com.ralletix.dsp.core.EventHub;
import com.ralletix.dsp.core.PitchAnalyzer;
import com.ralletix.dsp.core.PitchSource;
import com.ralletix.dsp.core.SensManager;
import com.ralletix.dsp.core.SensSettings;
import com.ralletix.dsp.core.SettingEvent;
import com.ralletix.dsp.core.SettingListener;

import java.util.Timer;

public class DaTunaTuner
	extends Activity
	implements SettingListener
{

	// -------------------------------------------------------------------------------------------------------------
	// PRIVATE SECTION
	// -------------------------------------------------------------------------------------------------------------

	static boolean inBackground = true;
	/**
	 * Set just before ConfigView is started so that onStop does not treat leaving for it as going
	 * to the background. It is cleared in onActivityResult and onStart.
	 */
	boolean launchingActivity;

	private PitchAnalyzer analyzer;
	Context appContext = null;
	/**
	 * Created in onCreate and dereferenced by every lifecycle callback after it; it is null after
	 * onDestroy.
	 */
	private SettingEvent appState = null;
	private DaTunaView tunaView = null;
	private ConfigTarget audioSource = null;
	private TuningTable tunerController = null;
	private ErrorListener errorListener = null;
	private Tuner pitchProcessor = null;
	/**
	 * Runs the reminder task scheduled in onCreate and is cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	/**
	 * An instance field, so a recreated activity starts again at false.
	 */
	private boolean initialized;

	// -------------------------------------------------------------------------------------------------------------
	// PUBLIC SECTION
	// -------------------------------------------------------------------------------------------------------------

	@Override
	public final void onSettingChanged( SettingEvent event )
	{
		// Only reacts to app_config events in category -2. onCreate registers this listener for id
		// 8.
		if( ( event.category == -2 ) && ( event.getName().equals( "app_config" ) ) )
		{
			switch( event.id )
			{
				case 8:
				{
					// Any non-zero int counts as a reset request.
					boolean resetRequested = ( event.value.getInt() != 0 );
					if( resetRequested )
					{
						// Force persistent values to update.
						SensManager.getInstance().refreshAll();

						// Clear existing settings from our xml preferences file.
						try
						{
							// The editor is for this activity's own private preferences, the same
							// ones handed to SensManager in onCreate.
							SharedPreferences.Editor prefEditor = getPreferences( Context.MODE_PRIVATE ).edit();

							if( prefEditor != null )
							{
								prefEditor.clear();

								prefEditor.commit();
							}
						}
						catch( Exception except )
						{
						}

						try
						{
							// Kept in its own try block so that a failure while clearing the file
							// does not stop the sets from being recreated.
							SensManager.getInstance().create( SettingKeys.PITCH_PREFS );
							SensManager.getInstance().create( SettingKeys.DISPLAY_PREFS );

							UsageCounter.reset();
						}
						catch( Exception except )
						{
						}

					}

					break;
				}

				// These ids, like all others, are ignored.
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				default:
					break;
			}
		}

	}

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
		// Returning from ConfigView ends the launch, so a later onStop counts as backgrounding
		// again.
		launchingActivity = false;

		super.onActivityResult( requestCode, resultCode, data );

		getClass().getName();
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onConfigChanged(Configuration)
	// -------------------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	// @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Maps context-menu items to setting ids: items 0–3 map to ids 9–12, and item 4 maps to id
		// 5. For example, item 2 flips id 11. The id 11 passed to the constructor is always
		// overwritten.
		int menuItemId = item.getItemId();

		byte displayOptionToFlip = -1;
		SensSettings s = new SensSettings( "app_config", (byte) 11, (byte) -2, (byte) -1, (byte) -1 );

		if( menuItemId == 4 )
		{
			displayOptionToFlip = 5;
		}
		else
		{
			displayOptionToFlip = (byte) ( menuItemId + 9 );
		}
		s.id = displayOptionToFlip;

		// Reads the current flag, inverts it, and writes it back as 1.0 or 0.0.
		boolean enabled = ( SensManager.getInstance().getInt( s ) != 0 );
		enabled = !enabled;

		double val = 0.0;
		if( enabled )
		{
			val = 1.0;
		}

		SensManager.getInstance().setValue( s, val );

		return true;
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onCreate(android.os.Bundle)
	// -------------------------------------------------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Registers with AppLog first so that the steps that follow can log.
		AppLog.register( this );

		getClass().getName();

		// Marks the app as in the foreground.
		inBackground = false;

		// Set up the settings manager.
		SensManager.initialize();

		Bootstrap.init();

		// Ensure that the shared preferences are initialized.
		SensManager.getInstance().get( SettingKeys.PITCH_PREFS );
		SensManager.getInstance().get( SettingKeys.DISPLAY_PREFS );

		appContext = getApplicationContext();

		// Entirely remove the application title.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		try
		{
			// Any exception while inflating the layout is swallowed.
			setContentView( R.layout.mainapp_layout );
		}
		catch( Exception excp )
		{
		}

		tunaView = (DaTunaView) findViewById( R.id.datuna );
		// A long press on the tuner view opens the menu built in onCreateContextMenu.
		registerForContextMenu( tunaView );

		SignalBarView signalBarView = (SignalBarView) findViewById( R.id.signalbarview );
		ErrorBarView barView = (ErrorBarView) findViewById( R.id.errorbarview );
		RightHandBarView rightHandBarView = (RightHandBarView) findViewById( R.id.righthandbarview );
		StatusBarView statusView = (StatusBarView) findViewById( R.id.statusbarview );

		tunaView.bindViews( signalBarView, barView, rightHandBarView, statusView );

		// Force all settings to update.
		SensManager.getInstance().refreshAll();

		// Registered under "freq_anal_config"; its category is changed to 2 after registration.
		SensSettings freqAnalSettings = new SensSettings();
		SensManager.getInstance().register( "freq_anal_config", freqAnalSettings );

		// Create input source
		analyzer = new PitchAnalyzer();
		// The same analyzer instance goes to both the input source and the Tuner.
		audioSource = new PitchSource( analyzer );

		// Create tuner engine
		pitchProcessor = null;
		pitchProcessor = new Tuner( audioSource, analyzer );

		tunerController = null;
		tunerController = new TuningTable( pitchProcessor );

		errorListener = null;
		freqAnalSettings.category = 2;
		errorListener = new ErrorListener();

		// EventHub is started before the listener and tuner are bound to the view.
		EventHub.getInstance().start();

		// Hook listener up to view
		if( errorListener != null )
		{
			tunaView.setListener( errorListener );
		}

		// Hook instances to view
		tunaView.bindTuner( pitchProcessor, tunerController, audioSource );

		// The preferences must be set before restoreState and loadValues below.
		SensManager.getInstance().setPreferences( this.getPreferences( MODE_PRIVATE ) );

		// Try to restore our existing app config state.
		if( savedInstanceState == null )
		{
			getClass().getName();
		}
		else
		{
			getClass().getName();
			// Only a recreated activity has saved state to restore.
			SensManager.getInstance().restoreState( savedInstanceState );
		}

		// Get app state, which we'll manage using events.
		SensManager.getInstance().create( "app_state" );
		appState = SensManager.getInstance().get( "app_state" );
		// Refreshes the newly fetched app_state setting.
		appState.refresh();

		// The initializing flag brackets the load and apply of stored values.
		SensManager.getInstance().setInitializing( true );
		SensManager.getInstance().loadValues();
		SensManager.getInstance().applyValues();
		SensManager.getInstance().setInitializing( false );

		// Get ready to listen for changes to our main configuration.
		SensSettings cfgSettings = new SensSettings( "app_config", (byte) 8, (byte) -2, (byte) -1, (byte) -1 );
		// An app_config id 8 change calls onSettingChanged, which handles the reset.
		SensManager.getInstance().addListener( cfgSettings, this );

		if( !initialized )
		{
			initialized = true;

			int appRunCount = UsageCounter.getRunCount();

			// Only when the run count is zero or less: starts a background thread and schedules
			// the reminder task 45 seconds (45000 ms) later.
			if( appRunCount <= 0 )
			{
				Thread miscWorkTh = new Thread( new BackgroundRunnable( this ) );
				miscWorkTh.start();
	
				ReminderTask reminderTask = new ReminderTask( this );
				timer.schedule( reminderTask, 45000 );
			}
		}
	}

	// @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View,
	// android.view.ContextMenu.ContextMenuInfo)
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		// Labels show what a click would do. A shown item reads "Hide …" and a hidden one "Show
		// …"; the ids match onContextItemSelected.
		menu.setHeaderTitle( "Display Options" );
		String on = "";
		String off = "";

		// Up to four menu items to hide/show each of the UI items.
		SensSettings s = new SensSettings( "app_config", (byte) 9, (byte) -2, (byte) -1, (byte) -1 );

		String[] labels =
			{
				"Frequency in Hz",
				"Signal Strength",
				"Pitch Pipe & Lock",
				"Error in Cents",
				"Strobe Tuner"
			};

		// Items 0–3 use setting ids 9–12; the fifth item is handled separately below.
		for( byte ii = 0; ii < 4; ++ii )
		{
			s.id = (byte) ( ii + 9 );

			boolean itemShown = ( SensManager.getInstance().getInt( s ) != 0 );

			on = "Show ";
			off = "Hide ";

			// Show what a menu click would bring about.
			menu.add( 0, ii, ii, itemShown ? off + labels[ii] : on + labels[ii] );
		}

		// The strobe item uses setting id 5. It reuses the "Show "/"Hide " strings left over from
		// the loop.
		s.id = 5;
		boolean itemShown = ( SensManager.getInstance().getInt( s ) != 0 );
		menu.add( 0, 4, 4, itemShown ? off + labels[4] : on + labels[4] );
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	// -------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );

		// Ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
		MenuItem item = menu.add( Menu.NONE, 1, 1, R.string.settings );
		item.setIcon( R.drawable.ic_menu_preferences );
		item.setTitle( R.string.settings );

		item = menu.add( Menu.NONE, 2, 2, R.string.bug_reports_feature_requests );
		item.setIcon( R.drawable.ic_menu_send );
		item.setTitle( R.string.bug_reports_feature_requests );

		item = menu.add( Menu.NONE, 3, 3, R.string.menu_help );
		item.setIcon( R.drawable.ic_menu_help );
		item.setTitle( R.string.menu_help );

		return true;
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onDestroy()
	// -------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		getClass().getName();

		// State 7 is written before EventHub stops, while appState is still set.
		appState.setIntValue( 7 );

		EventHub.getInstance().stop();
		// Stops and clears EventHub before the objects it may reach are dropped.
		EventHub.getInstance().clearListeners();

		// Cancels the timer so the reminder cannot fire after destruction.
		timer.cancel();

		appContext = null;
		appState = null;

		tunaView.detach();
		tunaView = null;

		// Drop references so they can be garbage collected.
		if( errorListener != null )
		{
			errorListener = null;
		}

		if( tunerController != null )
		{
			tunerController = null;
		}

		if( audioSource != null )
		{
			audioSource = null;
		}

		if( pitchProcessor != null )
		{
			// Only the tuner gets an explicit release; the other references are just dropped.
			pitchProcessor.release();
			pitchProcessor = null;
		}

		timer.purge();

		// The singletons are shut down last; onCreate re-initializes SensManager.
		EventHub.getInstance().shutdown();
		SensManager.getInstance().shutdown();

		AppLog.unregister( this );
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	// -------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch( item.getItemId() )
		{
			case 1:
			{
				handled = true;

				Intent defineIntent = new Intent();
				// The setClass call on the next line replaces this component with ConfigView.
				defineIntent.setClassName( "com.ralletix.dsp.datuner_donate", "ConfigView" );
				defineIntent.setClass( appContext, ConfigView.class );

				try
				{
					// Keeps onStop() from treating this as going to the background.
					launchingActivity = true;
					// Request code 0; the result comes back in onActivityResult, which clears
					// launchingActivity.
					startActivityForResult( defineIntent, 0 );
				}
				catch( Throwable exc )
				{
					// The failure is logged and the item still reports as handled.
					AppLog.error( this.getClass().getName(), "Could not start intent!  Throwable = " + exc + " Intent = "
							+ defineIntent, exc );
				}
				break;
			}

			case 2:
			{
				handled = true;
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				// The OK and Cancel buttons go to listeners that are given this activity.
				builder.setMessage( "Report bugs or request features?" ).setPositiveButton( R.string.ok,
						new ReportClickListener( this ) ).setNegativeButton( R.string.cancel,
						new ReportCancelListener( this ) );

				AlertDialog createdDialog = builder.create();
				createdDialog.show();
				break;
			}
			case 3:
			{
				handled = true;

				AlertDialog.Builder builder = new AlertDialog.Builder( this );

				// The about text is the intro followed by six body sections, appended in this
				// order.
				StringBuffer strBuf = new StringBuffer( "" );
				strBuf.append( getResources().getString( R.string.about_intro_donate ) );

				builder.setTitle( R.string.about_title_donate );
				builder.setMessage( strBuf.append( getResources().getString( R.string.about_body_overview ) )
						.append( getResources().getString( R.string.about_body_sensitivity ) ).append(
								getResources().getString( R.string.about_body_lockbar ) ).append(
								getResources().getString( R.string.about_body_pitchpipe ) ).append(
								getResources().getString( R.string.about_body_strobedisplay ) ).append(
								getResources().getString( R.string.about_body_configmenu ) ) );
				// Adds a neutral button for online help and a negative button that quits.
				builder.setNeutralButton( R.string.more_help_online, new HelpOnlineListener( this ) );
				builder
						.setNegativeButton( R.string.quit_button, new QuitListener( this ) );

				AlertDialog createdDialog = builder.create();
				createdDialog.show();
				break;
			}

			default:
			{
				break;
			}
		}

		// Returns false for ids other than 1–3.
		return handled;
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onPause()
	// -------------------------------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		super.onPause();

		getClass().getName();

		// State 5 is recorded before the pause thread is started.
		appState.setIntValue( 5 );

		// Do the pause work on a separate thread.
		Thread pauseTh = new PauseThread( this );
		pauseTh.start();

		// Yielding and sleeping for 1 ms give the pause thread a chance to start before onPause
		// returns. An interruption is ignored.
		Thread.yield();
		try
		{
			Thread.sleep( 1 );
		}
		catch( InterruptedException e )
		{
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		getClass().getName();

		appState.setIntValue( 3 );
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	// -------------------------------------------------------------------------------------------------------------
	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState )
	{
		getClass().getName();
		// The restore also runs in onCreate when it gets saved state, so both can happen for one
		// recreation.
		super.onRestoreInstanceState( savedInstanceState );

		// Whenever the state changes, we make sure we keep track of it.
		SensManager.getInstance().restoreState( savedInstanceState );
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onResume()
	// -------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();

		getClass().getName();

		// State 4 is recorded before the what's-new and upgrade checks.
		appState.setIntValue( 4 );

		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );

			// A non-numeric versionName throws here; the outer catch then skips the what's-new
			// dialog.
			float curVersion = (float) Double.parseDouble( packageInfo.versionName );

			// Show the "what's new" message when the version has changed since the last run.
			SensSettings lastRunSettings =
				new SensSettings( "lastrun", (byte) 0, (byte) -2, (byte) -1, (byte) -1 );
			float lastRunVal = (float) SensManager.getInstance().getDouble( lastRunSettings );

			// The dialog appears only when the current version exceeds the stored one by more than
			// 0.0001. The new version is stored first, so the dialog shows once per upgrade.
			if( ( curVersion > 0.0 ) && ( ( curVersion - lastRunVal ) > 0.0001 ) )
			{
				StringBuffer message = new StringBuffer( "" );

				SensManager.getInstance().setValue( lastRunSettings, (double) curVersion );

				AlertDialog.Builder builder = new AlertDialog.Builder( this );

				builder.setTitle( R.string.what_s_new_title );

				// Caps the message at five notes, newest first. For example, a last run of 2.20
				// gets the 2.31, 2.25 and 2.24 notes, and later checks fail because 2.20 is above
				// 2.189.
				int remainingStrings = 5;

				if( lastRunVal <= 2.309F )
				{
					message.append( getString( R.string.whats_new_2_31 ) );
					--remainingStrings;
				}

				if( lastRunVal <= 2.249F )
				{
					message.append( getString( R.string.whats_new_2_25 ) );
					--remainingStrings;
				}

				if( lastRunVal <= 2.239F )
				{
					message.append( getString( R.string.whats_new_2_24 ) );
					--remainingStrings;
				}

				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 2.189F )
					{
						message.append( getString( R.string.whats_new_2_19 ) );
						--remainingStrings;
					}
				}

				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 2.169F )
					{
						message.append( getString( R.string.whats_new_2_17 ) );
						--remainingStrings;
					}
				}
				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 2.129F )
					{
						message.append( getString( R.string.whats_new_2_13 ) );
						--remainingStrings;
					}
				}

				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 2.119F )
					{
						message.append( getString( R.string.whats_new_2_12 ) );
						--remainingStrings;
					}
				}

				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 2.059F )
					{
						message.append( getString( R.string.whats_new_2_06 ) );
						--remainingStrings;
					}
				}

				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 2.039F )
					{
						message.append( getString( R.string.whats_new_2_04 ) );
						--remainingStrings;
					}
				}

				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 1.999F )
					{
						message.append( getString( R.string.whats_new_2_00 ) );
						--remainingStrings;
					}
				}

				if( remainingStrings > 0 )
				{
					if( lastRunVal <= 1.299F )
					{
						message.append( getString( R.string.whats_new_1_00 ) );
					}
				}

				builder.setMessage( message.toString() );
				builder.setPositiveButton( R.string.ok, new OkListener( this ) );

				builder.create();
				try
				{
					// A failure to show the dialog is logged and does not stop the upgrade check
					// below.
					builder.show();
				}
				catch( Throwable t )
				{
					AppLog.error( "", "", t );
				}
			}
		}
		catch( Exception e )
		{
			getClass().getName();
		}

		try
		{
			// App_config id 7 tells whether setup has been done. If it is set, the initializer is
			// marked complete; otherwise UpgradeRunnable runs synchronously on this thread.
			if( AppInitializer.getInstance().shouldRun() )
			{
				SensSettings mainCfgPrefs =
					new SensSettings( "app_config", (byte) 7, (byte) -2, (byte) -1, (byte) -1 );
				boolean initialized = ( SensManager.getInstance().getInt( mainCfgPrefs ) != 0 );

				if( initialized )
				{
					AppInitializer.getInstance().complete();
				}
				else
				{
					UpgradeRunnable upgrade = new UpgradeRunnable( this );
					upgrade.run();
				}
			}
		}
		catch( Exception e )
		{
			getClass().getName();
		}
	}

	// -------------------------------------------------------------------------------------------------------------
	// @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	// -------------------------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		getClass().getName();
		super.onSaveInstanceState( outState );

		// Whenever the app placed in the background, it must save out any persistent vars
		// that have changed.
		SensManager.getInstance().saveState( outState );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Clears the launch flag, so returning from ConfigView counts as a normal start.
		launchingActivity = false;
		inBackground = false;

		getClass().getName();

		// State 2 is recorded before the screen is kept on and drawing starts.
		appState.setIntValue( 2 );

		tunaView.enableKeepScreenOn();

		tunaView.startDrawing();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		getClass().getName();

		appState.setIntValue( 6 );

		// Drawing and keep-screen-on are undone in the reverse order of onStart.
		tunaView.stopDrawing();
		tunaView.disableKeepScreenOn();

		// Leaving for ConfigView is not backgrounding, so the stop work is skipped in that case.
		if( !launchingActivity )
		{
			inBackground = true;

			getClass().getName();

			Thread stopTh = new StopThread( this );
			stopTh.start();
		}
	}
}

/*
 * Runs the main tuner screen as an Activity. At creation it builds the shared DspParams store,
 * loads saved preferences into it and sets up the native, note-mapping, temperament and instrument
 * helpers. Each lifecycle callback writes a distinct number into the app_state parameter. Chained
 * dialogs (instrument, then type, then tuning) write temperament strings into the store, and
 * long-press items flip app_config display flags. onResume reloads preferences and re-notifies
 * every parameter before starting audio input; onPause stops audio and saves. Delayed work waits
 * on a background thread and then runs on the UI thread.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.ralletix.dsp.datuner_xxxverxxx.audio.PitchPipeSource;
import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteGlobals;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;
import com.ralletix.dsp.libdatuner_xxxverxxx.ReferenceFrequencyListener;
import com.cyrolin.dsp.dspnative.NativeMethods;

import java.lang.ref.WeakReference;

public class DaTunaTuner extends Activity implements DspParams.NotificationReceiver
{
    /**
     * Set by the constructor, so it holds whichever DaTunaTuner was created most recently;
     * onParamChanged reaches the delayed-post helpers through it.
     */
    private static DaTunaTuner instance;

    public DaTunaTuner()
    {
	instance = this;
    }

    public static DaTunaTuner getInstance()
    {
	return instance;
    }
    
    /**
     * Application context, taken in onCreate and cleared in onDestroy; openSettings builds its
     * intent with it.
     */
    private Context appContext = null;
    /**
     * Shared parameter store created in onCreate. The pickers, menus, lifecycle callbacks and the
     * signal interpreter all read and write it.
     */
    private DspParams params;
    /**
     * The app_state entry, found once in onCreate. The lifecycle callbacks set it to 2 (start), 3
     * (restart), 4 (resume), 5 (pause), 6 (stop) and 7 (destroy), after an initial 1.0.
     */
    private DspParams.DspParam appStateParam = null;
    /**
     * Tuner view looked up after setContentView. The context menu is registered on it, and
     * onResume and onDestroy call it.
     */
    private DaTunaViewSurface surface = null;
    /**
     * Read from permissions index 4 in onCreate; the permission flags are only read from saved
     * preferences here, never requested.
     */
    private boolean writeStorageGranted;
    private boolean audioSettingsGranted;
    private boolean recordAudioGranted;
    private SignalInterpreter signalInterpreter;
    /**
     * Taken from app_config index 18. When nonzero, onCreate hides the title bar instead of
     * configuring the action bar, updateActionBarTitle does nothing, and the options menu is only
     * filled when no action bar is supported.
     */
    private boolean legacyWindow = false;
    /**
     * Worker that holds delayed runnables; postToUiThreadDelayed uses it to wait before switching
     * to the UI thread.
     */
    private final BackgroundThread backgroundThread = new BackgroundThread();

    /**
     * Second dialog in the chain. It lists the types of the chosen instrument and passes the
     * instrument list, the type list and both indices on, so the tuning dialog can write all three
     * names.
     */
    private void showTypePicker ( final String[] instruments,
                                  final int instrumentIndex )
    {
      // Types are looked up by the instrument's position in the list without the leading "None"
      // entry; showInstrumentPicker already subtracts one from the clicked row.
      final String [] types = InstrumentLoader.getInstance().getTypes(instrumentIndex);
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Pick a type");
          
      builder.setItems(types, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, final int typeIndex) 
          {
            final Runnable stateUpdater = new Runnable()
              {
                public void run()
                {
                  showTuningPicker(instruments, types, instrumentIndex, typeIndex);
                }
              };
            runOnUiThread(stateUpdater);
          }
        });
      final AlertDialog alert = builder.create();
      alert.show();
    }
/**
 * Last dialog in the chain. Picking a tuning stores the instrument, type and tuning names under
 * temperament indices 1, 2 and 3.
 */
private void showTuningPicker ( final String[] instruments,
                                final String[] types,
                                final int instrumentIndex,
                                final int typeIndex )
      {
        final String [] tunings = InstrumentLoader.getInstance().getTunings(instrumentIndex, typeIndex);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick a tuning");
              
        builder.setItems(tunings, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, final int tuningIndex) 
              {
                final Runnable stateUpdater = new Runnable()
                  {
                    public void run()
                    {
                      // One key object is reused for all three writes by changing only its index.
                      DspParams.KeySpec miSpec = new DspParams.KeySpec("temperament", 1);
                      miSpec.index = 1;
                      params.setString(miSpec, instruments[instrumentIndex]);
                      miSpec.index = 2;
                      params.setString(miSpec, types[typeIndex]);
                      miSpec.index = 3;
                      // The tuning entry is found and set directly, then its receivers are told
                      // explicitly; the instrument and type go through setString.
                      DspParams.DspParam miParam = params.findParam(miSpec);
                      miParam.setString(tunings[tuningIndex]);
                      miParam.notifyReceivers();
                    }
                  };
                runOnUiThread(stateUpdater);
              }
            });
          final AlertDialog alert = builder.create();
          alert.show();
      }


/**
 * Reports false for release strings starting with 1.0, 1.1 or 1.5, or for SDK levels below
 * Honeycomb. If reading the build fields throws, it falls back to true.
 */
public static boolean supportsActionBar()
{
    boolean result = true;

	try
	{
        if (
	     Build.VERSION.RELEASE.startsWith("1.0")
	     ||
	     Build.VERSION.RELEASE.startsWith("1.1")
	     ||
	     Build.VERSION.RELEASE.startsWith("1.5")
	   )
        {
	    result = false;
        }
	else
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
	    result = false;
        }
	}
	catch(Exception e)
	{
	    result = true;
	}

    return result;
}

	/**
	 * Starts the preferences screen with request code 0 so onActivityResult sees its result.
	 * Launch failures are reported through DbgLog, and it returns true either way.
	 */
	private boolean openSettings()
	{
	    Intent i = new Intent();
	    i.setClassName(
		"com.ralletix.dsp.datuner_xxxverxxx",
		"MyPreferencesActivity"
	    );

	    // setClass replaces the component set by setClassName above, so
	    // MyPreferencesActivity.class is the one started.
	    i.setClass(this.appContext, MyPreferencesActivity.class);
		
	    try
	    {
		startActivityForResult(i,0);
	    }
	    catch(Throwable t)
	    {
		DbgLog.reportError(
		    this.getClass().getName(),
		    "Could not start intent!  " +
		    "Throwable = " + t + " Intent = " + i,
		    t
		);
	    }

	    return true;
	}

    /**
     * Called from onCreate before setContentView. On platforms without an action bar it requests
     * FEATURE_NO_TITLE, which Android only accepts before content is added.
     */
    @SuppressLint("NewApi")
    private void configureWindow()
    {
        if (supportsActionBar())
        {
            try
            {
                ActionBar actionBar = this.getActionBar();
		// getActionBar can return null, for example when the theme has no action bar; exceptions
		// are swallowed because the title is cosmetic.
		if (actionBar != null) actionBar.setTitle("Pro:");
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } 
    }

    /**
     * First dialog in the chain. The list is the loader's instruments wrapped by "None" in front
     * and a "more instruments" entry at the end, so it has two more rows than there are
     * instruments.
     */
    private void showInstrumentPicker()
    {
      final String [] instruments = InstrumentLoader.getInstance().getInstruments();
      // With 3 instruments, combined has 5 rows: row 0 is None, rows 1 to 3 are instruments, and
      // row 4 opens the web page.
      final String [] combined    = new String[ instruments. length + 2 ];
      combined[ 0 ] = "None";
      for ( int i = 0; i < instruments. length; ++ i )
      {
       combined[ i + 1 ] = instruments[i];
      }
      combined[ instruments. length + 1 ] = getString(R.string.more_instruments);

      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Pick an instrument");
          
      builder.setItems(combined, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, final int which) 
          {
            final Runnable stateUpdater = new Runnable()
              {
                public void run()
                {
                  // Row 0 clears instrument, type and tuning by writing empty strings to
                  // temperament indices 1 to 3.
                  if ( which < 1 )
                  {
                    DspParams.KeySpec miSpec = new DspParams.KeySpec("temperament", 1);
                    miSpec.index = 1;
                    params.setString(miSpec, "");
                    miSpec.index = 2;
                    params.setString(miSpec, "");
                    miSpec.index = 3;
                    params.setString(miSpec, "");                    
                  }
                  else
                  if ( which < instruments. length + 1 )
                    showTypePicker(instruments, which - 1);
                  else
                  {
                    // The last row opens a fixed web page in a viewer. There is no handler for a
                    // missing browser, so a failed launch throws from the UI runnable.
                    Intent addFunctionalityIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                          "http://www.tuner-app.example/?page_id=311"
                        )
                      );
                      startActivityForResult(addFunctionalityIntent, 0);
                  }
                }
              };
            runOnUiThread(stateUpdater);
          }
        });
      final AlertDialog alert = builder.create();
      alert.show();
    }

  /**
   * Registered in onCreate as the InstrumentLoader change listener. It rebuilds the title on the
   * UI thread from the loader's current selection.
   */
  private void updateActionBarTitle()
  {
    final Runnable stateUpdater = new Runnable()
    {
      @SuppressLint("NewApi")
      public void run()
      {
        String instrumentCap = InstrumentLoader.getInstance().getInstrument();
        String typeCap = InstrumentLoader.getInstance().getType();
        String tuningCap = InstrumentLoader.getInstance().getTuning();
        final String title;
        // The joined title is used only when all three names are present; otherwise the title is
        // "Pro: Chromatic".
        if ( instrumentCap != null && typeCap != null && tuningCap != null )
        {
          StringBuilder titleBuilder = (new StringBuilder("Pro: "));
          titleBuilder.append(instrumentCap);
          titleBuilder.append(" ");
          titleBuilder.append(typeCap);
          titleBuilder.append(" ");
          titleBuilder.append(tuningCap);
          title = titleBuilder.toString();
        }
        else
        {
          title = "Pro: Chromatic";
        }
        
        if (!legacyWindow&&supportsActionBar())
        {
          try
          {
              ActionBar actionBar = getActionBar();
              if (actionBar != null) actionBar.setTitle(title);
          }
          catch (Exception e)
          {
              
          }                
        }

      }
    };

    runOnUiThread(stateUpdater);
  }  
    
    /**
     * Registered in onCreate for app_config index 8. A nonzero value schedules, one second later,
     * a reload that adds the DspParamsApp parameter sets and applies AppVersion while
     * notifications are off, then re-enables the store and notifies every parameter.
     */
    @Override
    public void onParamChanged( DspParams params, DspParams.DspParam param )
    {
	// The index is checked here as well as at registration, so a notification for any other
	// app_config entry does nothing.
	if (param.getKey().equals("app_config"))
	switch (param.index)
	{
	    case 8:
	        if (param.value.getIntValue() != 0)
		{
                    getInstance().postToUiThreadDelayed
                    (
		      new Runnable()
		      {
		        public void run()
			{
			    // Disabling first keeps receivers from reacting to each added parameter on its
			    // own; the single notifyAllParams at the end announces them all together.
			    DaTunaTuner.this.params.disable();
			    try
			    {
                        DaTunaTuner.this.params.addInts(DspParamsApp.intParams);
                        DaTunaTuner.this.params.addDoubles(DspParamsApp.doubleParams);
                        DaTunaTuner.this.params.addStrings(DspParamsApp.stringParams);
                        DaTunaTuner.this.params.addIntArrays(DspParamsApp.intArrayParams);
                        // Any exception from the adds or AppVersion is swallowed, so the store is
                        // still re-enabled and notified even after a partial load.
                        AppVersion.apply( DaTunaTuner.this.params );
                    }
                    catch (Exception e)
                    {
                        
                    }
			    // Asynchronous notification mode is set before enable and notifyAllParams, so
			    // these receivers are not called synchronously.
			    DaTunaTuner.this.params.setSyncNotify(false);
			    DaTunaTuner.this.params.enable();
			    DaTunaTuner.this.params.notifyAllParams();
			}
		      },
		      1000
                     );
		}
	    break;

            default:
	    break;
        }
    }

    /**
     * Queues work on the background thread; the runnable runs there, not on the UI thread.
     */
    public void postToBackground(Runnable r)
    {
	if (backgroundThread != null)
	    backgroundThread.post(r);
    }

    public void postToBackgroundDelayed(Runnable r, int delayMsec)
    {
	if (backgroundThread != null)
	    backgroundThread.postDelayed(r, delayMsec);
    }

    public void postToUiThread(final Runnable uiRunnable)
    {
        postToUiThreadDelayed(uiRunnable, 0); // delay is non-negative
    }

    /**
     * A delay of zero or less goes straight to runOnUiThread. A positive delay waits on the
     * background thread, then posts to the UI thread, so the real wait is at least delayMsec.
     */
    public void postToUiThreadDelayed(final Runnable uiRunnable, final int delayMsec)
    {
	if (delayMsec <= 0)
	{
        runOnUiThread(uiRunnable);
        return;
    }

    postToBackgroundDelayed(
        new Runnable()
        {
	    public void run()
	    {
		runOnUiThread( uiRunnable );
	    }
	},
        delayMsec
    );
    }

public boolean isWriteStorageGranted()
	{
		return writeStorageGranted;
	}

/**
 * Opens a fixed store search page through a view intent; any launch exception is ignored.
 */
public void openDonatePage()
	{		
		
					try
					{
	Intent addFunctionalityIntent = new Intent(
				    Intent.ACTION_VIEW,
				    Uri.parse(
					"https://market.android.com/search?q=pname:com.ralletix.dsp.datuner_donate"
				    )
				);
				startActivityForResult(addFunctionalityIntent, 0);
			}
			catch(Exception e)
			{
			}		
			
		}
    
    public DspParams getDspParams()
    {
	return params;
    }

    /**
     * The request code is not checked, so any launch made with code 0 that returns RESULT_OK with
     * a true REF_LISTEN extra starts reference-pitch listening, just like context item 1.
     */
    @Override
    protected void onActivityResult(final int requestCode,
				    final int resultCode,
				    Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);    

	if (resultCode == Activity.RESULT_OK && data != null )
	{
	    if (data.getBooleanExtra("REF_LISTEN", false))
	    {
	       ReferenceFrequencyListener.getInstance(signalInterpreter).startListening(params);
	    }
	}
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Handles the long-press menu built in onCreateContextMenu, using the same item ids. Ids 0 to
	 * 2 open settings, reference listening and the instrument picker; higher ids flip a display
	 * flag in app_config.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		int sel = item.getItemId();
		final DspParams.KeySpec configKey = new DspParams.KeySpec
		(
		    "app_config", 
		    11
		);   
		switch (sel)
		{
			case 0:
				openSettings();
			return true;
		    
			case 1:
				ReferenceFrequencyListener.getInstance(signalInterpreter).startListening(params);
			return true;
			
			case 2:
				showInstrumentPicker();
			return true;
			
			default:
			if (sel > 2)
			{
				// toggle visibility of a display item
				boolean visible;
				// Id 7 (strobe) uses app_config index 5. Ids 3 to 6 use 9+(sel-3), so id 4 toggles
				// index 10.
				if (sel == 7) configKey.index = 5;
				else
				{
				  configKey.index = 9 + (sel - 3);
				}
				// The flag is flipped: any nonzero value becomes 0, and 0 becomes 1.
				visible = (params.getIntValue(configKey) != 0);
				params.setInt(configKey, visible ? 0:1);
			}
			break;
		}

		return true;
	}

	/**
	 * The order matters. Preferences load before the permission flags and helpers read the store,
	 * native init comes before the note-mapping setup, and window features are requested before
	 * setContentView. appStateParam and the app_config 8 registration come last, so callbacks
	 * after onCreate can use them.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	DbgLog.addActivity(this);
        this.appContext = this.getApplicationContext();

        this.params = new DspParams();
	// Asynchronous notification mode is set before the load, as in onResume.
	this.params.setSyncNotify(false);
	SharedPreferencesIF.load(this, this.params);

	// Permission flags come from saved preferences: index 0 is record audio, 2 is audio settings,
	// 4 is write storage.
	final DspParams.KeySpec permissionsKey =
			  new DspParams.KeySpec("permissions", 0);
	permissionsKey.index = 2;
	audioSettingsGranted = params.getIntValue(permissionsKey) != 0;
	permissionsKey.index = 0;
	recordAudioGranted = params.getIntValue(permissionsKey) != 0;
	permissionsKey.index = 4;
	writeStorageGranted = params.getIntValue(permissionsKey) != 0;
       
        NativeMethods.initLibrary( this );
	FreqToNoteGlobals.init(params);
	FreqToNoteMapping.getDefaultMapping();
	Temperaments.init(params);
	InstrumentLoader.init(params);
	{
	    try
	    {
		// Failures in mapping setup and in restoring the saved instrument are swallowed so the
		// screen still opens.
		FreqToNoteMapping.initialize(params);
	    }
	    catch (Exception e)
	    {

	    }
	}
	
	{
	    try
	    {
                InstrumentLoader.getInstance().restore(params);
	    }
	    catch (Exception e)
	    {
	    }
	}

	// Created after the mappings and instrument restore, so it starts from the loaded parameters;
	// reference listening and onDestroy use it.
	this.signalInterpreter = new SignalInterpreter(params);

	DspParams.KeySpec keyWindowLayoutMode =
		              new DspParams.KeySpec("app_config", 18);
	
	legacyWindow = (params.getIntValue(keyWindowLayoutMode) != 0);

	if ( !legacyWindow )
	{	
	       try
	      {
	          configureWindow();
	      }
	      	      catch (Exception e)
		{

		}
	} 
	else
	 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
	final DspParams.KeySpec freqAnalConfig = new DspParams.KeySpec();
	
	// Binds the freq_anal_config group to a key object; freqAnalConfig is not used again in this
	// method.
	params.bindSpec("freq_anal_config", freqAnalConfig);


	
	{
	    try
	    {
		setContentView(R.layout.mainapp_layout);
	    }
	    catch (Exception e)
	    {

	    }
	}
	
        // If the layout failed to inflate above, this lookup returns null and the registration
        // below and later surface calls would fail.
        this.surface = (DaTunaViewSurface)this.findViewById(R.id.datuna);
        this.registerForContextMenu(surface);

        
        InstrumentLoader.getInstance().setOnChangeListener 
        (
	    new Runnable() 
      	{
          public void run()
          {
            updateActionBarTitle();
          }
	}
	);

	// The app_state entry is created at 1.0 and then looked up, so appStateParam is never null for
	// the later lifecycle callbacks.
	this.params.setDouble(new DspParams.KeySpec("app_state", 0), 1.0);
	this.appStateParam = this.params.findParam("app_state", 0);
	// Set to always notify, so its receivers hear each lifecycle value the callbacks write.
	appStateParam.setAlwaysNotify(true);

	final DspParams.KeySpec appConfigKey =
			    new DspParams.KeySpec("app_config", 8);

	this.params.register(appConfigKey, this);
    }

	
        /**
         * Builds the long-press menu each time it opens. Ids 0 to 2 are fixed actions; ids 3 to 6
         * show "hide" or "show" from app_config indices 9 to 12, and id 7 from index 5, matching
         * onContextItemSelected.
         */
        public void onCreateContextMenu
	(
	   ContextMenu menu,
           View v,
           ContextMenu.ContextMenuInfo menuInfo
        )
	{
           super.onCreateContextMenu(menu, v, menuInfo);
	   menu.setHeaderTitle("Long press options");	   
	   DspParams.KeySpec configKey = new DspParams.KeySpec
	   (
	     "app_config", 
	     9
	   );
	   menu.add    (0, 0, 0, R.string.settings);	   
	   menu.add    (0, 1, 1, R.string.set_a4_reference_by_listening);	   		   
	   menu.add	  (0, 2, 2, R.string.choose_instrument);
	   String[] strs
	   =
	   {
	       getString( R.string.frequency_in_hz ),
               getString( R.string.signal_strength ),
               getString( R.string.pitch_pipe_and_lock ),
	       getString( R.string.error_in_cents ),	   
	       getString( R.string.strobe_tuner )
           };
	   {
		// Only the first four labels come from indices 9 to 12; the fifth label, strobe, is
		// handled after the loop with index 5.
		for ( byte i = 0; i < 4; ++i )
		{
			boolean visible;
			configKey.index = 9 + i;
			visible = (params.getIntValue(configKey) != 0);	
			menu.add(0, 3 + i, 3 + i,
			(visible ? getString(R.string.hide_):getString(R.string.show_)) + strs[i]);

		}

		configKey.index = 5;
		boolean visible = (params.getIntValue(configKey) != 0);	
		menu.add(0, 7, 7, (visible ? getString(R.string.hide_):getString(
		R.string.show_)) + strs[4]);

	   }	  		   
        }
	
	/**
	 * Items are added only when the window is not legacy or no action bar is supported. The return
	 * value comes from the superclass only then, and is false otherwise.
	 */
	@Override
        public boolean onCreateOptionsMenu(Menu menu)
	{

        boolean result = false;
    

	    {       
		    if (!legacyWindow || !supportsActionBar())
		    {
				MenuItem settingsItem = menu.add(0, 1, 1, R.string.settings);
				settingsItem.setTitle(R.string.settings);       
				MenuItem feedbackItem = menu.add(0, 2, 2, R.string.bug_reports_feature_requests);
				feedbackItem.setTitle(R.string.bug_reports_feature_requests);
				MenuItem aboutItem = menu.add(0, 3, 3, R.string.menu_help);
				aboutItem.setTitle(R.string.menu_help);
				
				result = super.onCreateOptionsMenu(menu);
		    }
        }
	    
	return result;
		
	}

	

    /**
     * Sets app_state to 7 before the reference is cleared, then releases the surface and the
     * signal interpreter.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        
        this.appStateParam.setValue(7);
        this.appContext = null;
        this.appStateParam = null;
        this.surface.release();
	if (signalInterpreter != null)
        {
	    signalInterpreter.release();
	}
        
	DbgLog.removeActivity(this);
    }

  /**
   * Ids 1 to 3 match the items added in onCreateOptionsMenu, and id 4 opens the donate page. Only
   * the feedback and help cases set result to true.
   */
  @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
	
	    switch (item.getItemId()) 
	    {
	        case 1:
					openSettings();
	        break;

			case 4:
					openDonatePage();
	        break;

	        case 2:
	        {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Report bugs or request features?")
			    .setPositiveButton
			    (
				R.string.ok,
				new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int which)
				    { 
					// Builds a mail intent with a fixed recipient, subject and body, and shows it
					// through a chooser so the user picks the mail app.
					final Intent emailIntent =
					    new Intent(android.content.Intent.ACTION_SEND);
					
					emailIntent.putExtra(
					    android.content.Intent.EXTRA_EMAIL,
					    new String[] { "contact@tuner-app.example" }
					);

					emailIntent.putExtra(
					    android.content.Intent.EXTRA_SUBJECT,
						getResources().getString
						(
						    R.string.
						       datuner_bug_report_feature_request_email_title
						)
					);

					emailIntent.putExtra(
					    android.content.Intent.EXTRA_TEXT,
						getResources().getString
						(
						    R.string.
						      datuner_bug_report_feature_request_email_body
						)
					);

					emailIntent.setType("message/rfc822");

					startActivity(
					    Intent.createChooser(
						emailIntent,
						getString
						(
						    R.string.
						      datuner_bug_report_feature_request_chooser_title
						)
					    )
					);				    
				    }

				    
				}
			    )
			    .setNegativeButton
			    (
				R.string.cancel,
				new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int which)
				    { 
				    }
				}
			    );
			AlertDialog alert = builder.create();
			alert.show();
			result = true;
	        }
	        break;
			
	        case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			StringBuffer buffer = new StringBuffer("");
			// Fixed at 1, so the switch always uses the donate intro and title.
			final int versionNumber = 1;// 1 = donate, otherwise free
                switch (versionNumber)
                {
                    case 1:
                        buffer.append( getResources().getString( R.string.about_intro_donate ) );
                          builder.setTitle( R.string.about_title_donate );
                    break;
                    default:
                        buffer.append( getResources().getString( R.string.about_intro_free ) );
                          builder.setTitle( R.string.about_title_free );
                    break;
                }

                buffer.append( getResources().getString( R.string.about_body_overview ) );
                buffer.append( getResources().getString( R.string.about_body_sensitivity ) );
                buffer.append( getResources().getString( R.string.about_body_lockbar ) );
                buffer.append( getResources().getString( R.string.about_body_reference_frequency) );
                buffer.append( getResources().getString( R.string.about_body_pitchpipe ) );
                buffer.append( getResources().getString( R.string.about_body_strobedisplay) );
                buffer.append( getResources().getString( R.string.about_body_temperaments ) );
                buffer.append( getResources().getString( R.string.about_body_sample_rate ) );
                buffer.append( getResources().getString( R.string.about_body_configmenu ) );

			builder
			.setMessage(buffer)	    
			.setNeutralButton
			(
			    R.string.more_help_online,
			    new DialogInterface.OnClickListener()
			    {
				public void onClick(DialogInterface dialog, int which)
				{
				    Intent addFunctionalityIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(
					    "http://www.tuner-app.example/?page_id=18"
					)
				    );
				    startActivityForResult(addFunctionalityIntent, 0);
				}
			    }
			)
			.setNegativeButton
			(
			    R.string.quit_button, 
			    new DialogInterface.OnClickListener()
			    {
				public void onClick(DialogInterface dialog, int which)
				{
				}
			    }
			);
			AlertDialog alert = builder.create();
			alert.show();
			result = true;
	        break;		
	    }
	    return result;
	}

    /**
     * Stops audio input and the pitch pipe before setting app_state to 5. Then it saves the store,
     * which onResume loads back.
     */
    protected void onPause()
    {
	super.onPause();
	
        AudioInput2.stop();
        PitchPipeSource.shutdown();
        
	appStateParam.setValue(5);
	// save parameters
	SharedPreferencesIF.save(this, this.params);
    }

    protected void onRestart()
    {
	super.onRestart();
	appStateParam.setValue(3);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
	super.onRestoreInstanceState(savedInstanceState);
    }

/**
 * Reloads preferences while the store is disabled, then notifies all parameters in one synchronous
 * burst with sync notify on, and turns sync back off. After that it starts the pitch pipe, runs
 * the version check and crash-report check, and starts audio input last.
 */
@Override
    protected void onResume()
    {
	super.onResume();
	this.params.disable();
    	SharedPreferencesIF.load(this, this.params);

	surface.setAnalysisThreads();
	
	appStateParam.setValue(4);
	this.params.setSyncNotify(true);
	this.params.enable();
	this.params.notifyAllParams();
	this.params.setSyncNotify(false);
	
	PitchPipeSource.start(); 

		{
			try
			{
				// The versionName must parse as a number. If it doesn't, the exception skips the
				// whole what's-new block, including the toast, and only the crash-report block
				// below runs.
				float
				currentVRS = (float)
					  (
					     Double.parseDouble
					     (
					       getPackageManager().
					       getPackageInfo(getPackageName(),0 ).
					       versionName
					     )
					  );

				DspParams.KeySpec lastRunKey =
					new DspParams.KeySpec("lastrun", 0);
				float lastRunVRS = (float) params.getDoubleValue(lastRunKey);
				
				// A dialog appears only when the current version is more than 0.0001 above the
				// stored lastrun. With 3.7 against 3.65 it shows; with the same version, or a
				// lower one, only the short toast appears.
				if (currentVRS > 0 && !(currentVRS - lastRunVRS <= 0.0001))
				{
					StringBuffer buffer = new StringBuffer("");
					// lastrun is updated before the dialog, so the dialog appears once per
					// upgrade. The new value is kept when onPause saves the store.
					params.setDouble(lastRunKey, currentVRS);

			    	// When the previous version was between 3.599 and 3.679, a desired_fs_in index
			    	// 1 value of 0 is changed to 2; other values are kept.
			    	if (lastRunVRS <= 3.679f && lastRunVRS >= 3.599f)
					{
						DspParams.DspParam desiredFsIn =
						params.findParam("desired_fs_in", 1);
						if (desiredFsIn != null)
						{
							if (desiredFsIn.value.getIntValue() == 0)
						  		desiredFsIn.setValue(2);
						}
						
					}

					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.what_s_new_title);
					// Fixed at 1, so the pro intro is always used.
					final int advertisingVersion = 1;// 0 = free, 1 = pro

                    switch (advertisingVersion)
                    {
                        case 0:
                            buffer.append( getString(R.string.whats_new_intro_free) );
                        break;
                        case 1:
                            buffer.append( getString(R.string.whats_new_intro_pro) );
                        break;
                        default:
                        break;
                    }

                    buffer.append( getString( R.string.whats_new_language ) ); 
                    // WhatsNewEnglish builds the change list from the previous version, so the
                    // text depends on how far back lastRunVRS is.
                    WhatsNewEnglish.appendWhatsNew( buffer, 5,lastRunVRS );

	       		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		    	    {              
			            builder.setInverseBackgroundForced(true);
		            }
	
		            builder.setMessage( buffer.toString() );
				builder.setPositiveButton
					    (
						R.string.ok,
						new DialogInterface.OnClickListener()
						{
						    // Closing the dialog with OK or cancel shows the long-press hint as a
						    // long toast; the no-upgrade path shows it as a short toast.
						    public void onClick(DialogInterface dialog, int which)
						    {

							    runOnUiThread
							    (
								new Runnable()
								{
							    	    public void run()
									    {
											try
											{
											    // now tell the user to long press for menu
												
											    DbgLog.showLongToast
											    (
													null,
													getString
													(
													    R.string.
													      long_press_screen_for_menu_settings
													)
											    );
											}
											catch(Exception e)
											{

											}	   
									    }
								    }
							    );
						    }
						}
					    );
					builder.setOnCancelListener
					(
					    new DialogInterface.OnCancelListener ()
					    {
							public void onCancel(DialogInterface dialog)
							{
							    runOnUiThread
							    (
								new Runnable()
							    	{
							    		public void run()
								       	{
											try
											{
												// now tell the user to long press for menu
												    DbgLog.showLongToast
												    (
													null,
													getString
													(
													  R.string.long_press_screen_for_menu_settings
													)
												    );
											}
											catch(Exception e)
											{
											}	   
										}
									}
								);
							}
						}
					);
					builder.create();
					try
					{
						builder.show();
					}
					catch(Throwable t)
					{
						DbgLog.reportError("", "", t);
					}
				}
				else runOnUiThread(
					new Runnable()
					{
						public void run()
						{		
							try
							{	
								// now tell the user to long press for menu
								DbgLog.showShortToast
								(
									null,
									getString
									(
									  R.string.long_press_screen_for_menu_settings
									)
								);
							}
							catch(Exception e)
							{
							}	   
						}
					}
				    ); /* Show as toast */
			
			}
			catch (Exception e)
			{

			}
		}
		
		{
		  try
		  {
		      // Reports pending from an earlier run are deleted without asking if app_config index
		      // 7 is nonzero, which the task's Never button sets. Otherwise the task asks the
		      // user.
		      if (ErrorReporter.getInstance().hasPendingReports())
		      {
			    DspParams.KeySpec crashKey =
			       new DspParams.KeySpec("app_config", 7);

			    if (params.getIntValue(crashKey) != 0)
			    {
				ErrorReporter.getInstance().
						     deleteStackTraces();
			    }
			    else
			    {
				new CrashReportTask(params, this).run();		    
			    }
		      }
		  }
		  catch (Exception e)
		  {

		  }
		}           
		AudioInput2.start();
		}

	
protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
    }

    /**
     * Sets app_state to 2 and marks the application in use; onStop sets 6 and calls endUse.
     */
    protected void onStart()
    {
	super.onStart();
	appStateParam.setValue(2);
	MainApplication.getInstance().beginUse();
    }

    protected void onStop()
    {
	super.onStop();
	appStateParam.setValue(6);
	MainApplication.getInstance().endUse();	
    }

/**
 * Asks once whether to send pending crash reports. It holds the context weakly and checks for
 * reports again before building the dialog.
 */
private static class CrashReportTask implements Runnable
{
    private WeakReference<Context> contextRef = new WeakReference<Context>(null);
    private DspParams params;
    
    public CrashReportTask(DspParams params, Context context)
    {
        contextRef = new WeakReference<Context>(context);
        this.params = params;
    }

    public void run()
    {
        try
        {
            if (ErrorReporter.getInstance().hasPendingReports())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());

                builder
                    .setTitle("Crash Reporting")
                    .setMessage(R.string.crash_report_query)
                    .setPositiveButton
                    (
                     R.string.ok, 
                     new DialogInterface.OnClickListener()
                     {
                         public void onClick(DialogInterface dialog, int id)
                         {
                             // The context is read from the weak reference when OK is clicked, not
                             // when the task was created.
                             ErrorReporter.getInstance().sendPendingReports(contextRef.get());
                         }
                     }
                    )
                    .setNeutralButton
                    (
                     "Not now", 
                     new DialogInterface.OnClickListener()
                     {
                         public void onClick(DialogInterface dialog, int id)
                         {
                             ErrorReporter.getInstance().deleteStackTraces();
                         }
                     }
                    )  
                    .setNegativeButton
                    (
                     "Never", 
                     new DialogInterface.OnClickListener()
                     {
                         public void onClick(DialogInterface dialog, int id)
                         {
                             ErrorReporter.getInstance().deleteStackTraces();
                             DspParams.KeySpec crashKey = new DspParams.KeySpec("app_config", 7);
                             params.setInt(crashKey, 1);
                         }
                     }
                    )
                    .create();

                builder.show();
            }
        }
        catch(Exception e)
        {
        }
    }
}

}

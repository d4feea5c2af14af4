/*
 * Keeps the tuner engine's parameters and the Android preference screen in step, with the
 * knobParams table mapping each preference key to a ParamStore id and a value type. When the
 * screen opens, onCreate wipes every table key from the default shared preferences and refills
 * them from ParamStore through copyParamToGui. Only then does it inflate the preference XML and
 * attach click listeners. A result delivered to onActivityResult with an "rval" double sets the
 * knob held in knobState and re-copies the pending entry into the preferences. applyParamsToEngine
 * runs the other way, parsing stored preference values back into ParamStore.
 */
package com.ralletix.dsp.datuner_donate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ralletix.dsp.core.AppLog;
import com.ralletix.dsp.core.ParamStore;

public class MyPreferencesActivity extends PreferenceActivity {
	
	/**
	 * Type tags held in each PrefSpec that decide the storage form: PT_INTEGER and PT_REAL values
	 * are stored as strings, and PT_BOOL values as a boolean derived from an engine integer.
	 */
	private static final byte PT_INTEGER = 0;
	private static final byte PT_REAL = 1;
	private static final byte PT_BOOL = 2;

	/**
	 * Bit masks tested against an entry's flags in onCreate; an entry sharing no bit with either
	 * one is shown disabled and titled with a "[ Pro ]" prefix.
	 */
	static private final byte pro = 1;
	static private final byte free = 2;
	
	// parameters mirrored between the engine and the preference GUI
	static final PrefSpec[] knobParams = {
		
		// analyser parameters
		new PrefSpec("freq_anal_config",     (byte) 2,  (byte) 1,   "GKEY_PRECISION_FACTOR",               PT_INTEGER, 7),
		new PrefSpec("ref_freq",             (byte) 0,  (byte) 1,   "GKEY_REFERENCE_FREQ",                 PT_REAL,    7, new ReferenceFreqListener()),
		new PrefSpec("freq_anal_config",     (byte) 4,  (byte) 1,   "GKEY_NOISE_REDUCTION",                PT_BOOL,    7),
		new PrefSpec("note_res_ms",          (byte) 0,  (byte) -2,  "GKEY_AVERAGING_TIME",                 PT_REAL,    7, new AveragingTimeListener()),
		new PrefSpec("note_res_ms",          (byte) 4,  (byte) -2,  "GKEY_SIGINTERP_MIN_STRENGTH_PERCENT", PT_INTEGER, 7, new SigInterpStrengthListener()),
		new PrefSpec("note_res_ms",          (byte) 2,  (byte) -2,  "GKEY_SIGINTERP_SELECTIVITY_CENTS",    PT_INTEGER, 7, new SigInterpSelectivityListener()),
		new PrefSpec("sens_settings",        (byte) 3,  (byte) 1,   "GKEY_SENSITIVITY_AUTO_ENABLED",       PT_INTEGER, 7),
		new PrefSpec("sens_settings",        (byte) 4,  (byte) 1,   "GKEY_SENSITIVITY_AUTO_THRESH",        PT_REAL,    7, new SensAutoThreshListener()),
		new PrefSpec("sens_settings",        (byte) 6,  (byte) 1,   "GKEY_SENSITIVITY_HYSTERESIS_DB",      PT_REAL,    7, new SensHysteresisListener()),
		new PrefSpec("sens_settings",        (byte) 0,  (byte) 1,   "GKEY_SENSITIVITY_THRESH",             PT_REAL,    7, new SensThreshListener()),
		new PrefSpec("ref_freq",             (byte) 1,  (byte) 1,   "GKEY_TRANSPOSE",                      PT_INTEGER, 2),
		new PrefSpec("desired_fs",           (byte) 0,  (byte) 1,   "GKEY_INPUT_FS",                       PT_INTEGER, 6),
	                                                                               
		// special application parameters	
		new PrefSpec("app_config",           (byte) 13, (byte) -2,  "GKEY_USE_JNI",                        PT_BOOL,    7),	            // App config GUI
		new PrefSpec("app_config",           (byte) 8,  (byte) -2,  "GKEY_RESET_TO_DEFAULTS",              PT_BOOL,    7),            // App config GUI
		new PrefSpec("app_config",           (byte) 1,  (byte) -2,  "GKEY_ON_TARGET_CENTS",                PT_REAL,    7, new OnTargetCentsListener()),	            // App config GUI
		new PrefSpec("app_config",           (byte) 0,  (byte) -2,  "GKEY_DEFAULT_NOTE_TBL",               PT_INTEGER, 2),	            // App config GUI
		new PrefSpec("app_config",           (byte) 2,  (byte) -2,  "GKEY_OCTAVE_OFFSET",                  PT_INTEGER, 7),            // App config GUI
		new PrefSpec("app_config",           (byte) 4,  (byte) -2,  "GKEY_COLOUR_FLAT",                    PT_INTEGER, 15),           // App config GUI
		new PrefSpec("app_config",           (byte) 3,  (byte) -2,  "GKEY_COLOUR_SHARP",                   PT_INTEGER, 15),           // App config GUI
		new PrefSpec("app_config",           (byte) 5,  (byte) -2,  "GKEY_SHOW_STROBE_TUNER",              PT_BOOL,    2),            // App config GUI
		new PrefSpec("app_config",           (byte) 14, (byte) -2,  "GKEY_SCREEN_REFRESH_HZ",              PT_REAL,    7, new ScreenRefreshListener()),  // App config GUI
		new PrefSpec("app_config",           (byte) 15, (byte) -2,  "GKEY_SHOW_BEAUTIFICATIONS",           PT_BOOL,    7),            // App config GUI
                                                                               
		// temperament controls                                                
		new PrefSpec("temperament",          (byte) 0,  (byte) -2,  "GKEY_TEMPERAMENT",                    PT_INTEGER, 2, new TemperamentListener()),		// Temperament GUI
		                                                                                                                    
		// pitchpipe controls                                                 
		new PrefSpec("pitch_pipe_cfg",       (byte) 4,  (byte) -2,  "GKEY_PITCHPIPE_WAVEFORM",             PT_INTEGER, 6),     // Pitch Pipe GUI
		new PrefSpec("pitch_pipe_cfg",       (byte) 0,  (byte) -2,  "GKEY_PITCHPIPE_MINFREQ",              PT_REAL,    6, new PitchPipeMinFreqListener()),    // Pitch Pipe GUI
		new PrefSpec("pitch_pipe_cfg",       (byte) 2,  (byte) -2,  "GKEY_PITCHPIPE_ONTIME",               PT_REAL,    6, new PitchPipeOnTimeListener()),       // Pitch Pipe GUI
		new PrefSpec("pitch_pipe_cfg",       (byte) 3,  (byte) -2,  "GKEY_PITCHPIPE_ERR_AMPLIFIER",        PT_REAL,    6, new PitchPipeErrAmpListener())  // Pitch Pipe GUI
	};

	/**
	 * Used only inside onCreate; prefsReady stays true only while each setup stage succeeds, and
	 * once it is false every later stage is skipped.
	 */
	SharedPreferences defaultPrefs;
	SharedPreferences.Editor guiEditor;
	boolean prefsReady;
	
	/**
	 * Shared between methods: onCreate uses currentIndex as its loop counter so a failure log can
	 * report the entry reached, and onActivityResult reads knob, value and pending from it.
	 */
	KnobState knobState = new KnobState();
	
	static private void copyParamToGui(
			SharedPreferences.Editor editor, 
			PrefSpec ps) {
		// Reads the engine value for ps.id from the ParamStore singleton and stages it in the
		// editor, so the caller must commit. A failing read is logged and leaves the key unset,
		// and a type tag outside the three cases writes nothing.
		switch(ps.type) {
		case PT_REAL:
			try {
				double val = ParamStore.getInstance().getRealParam(ps.id);
				// Stored as a string, for example 440.0 becomes "440.0", which applyParamsToEngine
				// parses back with Double.parseDouble.
				editor.putString(ps.key, Double.toString(val));
			} catch(Exception e) {
				AppLog.error("","Could not convert INTEGER param " + ps.key + " to GUI config.", e);
			}
			break;
		case PT_BOOL:
			try {
				int intVal = ParamStore.getInstance().getIntParam(ps.id);
				// Any nonzero engine integer maps to true, for example 2 gives true and 0 gives
				// false.
				boolean boolVal = intVal != 0;
				editor.putBoolean(ps.key, boolVal);
			} catch(Exception e) {
				AppLog.error("","Could not convert INTEGER param " + ps.key + " to GUI config.", e);
			}
			break;
		case PT_INTEGER:
			try {
				int intVar = ParamStore.getInstance().getIntParam(ps.id);
				editor.putString(ps.key, Integer.toString(intVar));
			} catch(Exception e) {
				AppLog.error("","Could not convert INTEGER param " + ps.key + " to GUI config.", e);
			}
			break;
		}

	}
	
	/**
	 * Pushes every table entry from the default shared preferences into ParamStore. A missing key
	 * reads as "0" or false, so the engine receives 0. An unparsable value throws inside its own
	 * try, so that entry alone is skipped without a log and the loop continues with the next one.
	 */
	public static void applyParamsToEngine(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for(int i = 0; i < knobParams.length; i++) {
			switch(knobParams[i].type) {
			case PT_REAL:
				try {
					// For example "442.5" gives 442.5, while "abc" throws NumberFormatException
					// and setRealParam is not called for that entry.
					double val = Double.parseDouble(prefs.getString(knobParams[i].key, "0"));
					ParamStore.getInstance().setRealParam(knobParams[i].id, val);
				} catch(Exception e) {
				}
				break;
			case PT_BOOL:
				try {
					boolean boolVal = prefs.getBoolean(knobParams[i].key, false);
					// Booleans go back to the engine as 1 or 0, the inverse of the nonzero test in
					// copyParamToGui.
					ParamStore.getInstance().setIntParam(knobParams[i].id, boolVal ? 1 : 0);
				} catch(Exception e) {
				}
				break;
			case PT_INTEGER:
				try {
					int intVal = Integer.parseInt(prefs.getString(knobParams[i].key, "0"));
					ParamStore.getInstance().setIntParam(knobParams[i].id, intVal);
				} catch(Exception e) {
				}
				break;
			}
		}
	}
	
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result that carries data is used; any other result leaves the knob and the
		// preferences untouched.
		if(resultCode == Activity.RESULT_OK) {
			if(data != null) {
				// Without an "rval" extra, the knob spec's default value is used.
				knobState.value = data.getDoubleExtra("rval", knobState.knob.spec.getDefaultValue());
				knobState.knob.setValue(knobState.value);
				if(knobState.pending != null) {
					try {
						Context context = getApplicationContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// copy parameters into GUI preference system
						SharedPreferences.Editor editor = prefs.edit();
						// Because the key is removed first in the same editor, a failed engine
						// read in copyParamToGui leaves the key absent rather than holding its old
						// value.
						if(prefs.contains(knobState.pending.key)) {
							editor.remove(knobState.pending.key);
						}
						copyParamToGui(editor, knobState.pending);
						// Exceptions from the refresh are swallowed, so a failed commit leaves the
						// stored preference as it was, with no log.
						editor.commit();
					} catch (Exception e) {
					}
				}
			}
		}
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		AppLog.registerActivity(this);
        
		Context context = getApplicationContext();
        try {
        	defaultPrefs = null;
            guiEditor = null;
            // Each stage below runs only if every earlier stage left prefsReady true.
            prefsReady = true;
            try {
            	defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            } catch(Exception e) {
        		AppLog.error("", "Could not get default shared preferences.", e);
        		prefsReady = false;
        		defaultPrefs = null;
        	}
	        try {
	        	if(prefsReady) {
	        		guiEditor = defaultPrefs.edit();
	        		prefsReady = guiEditor != null;
	        		// Clear the GUI parameters
	        		if(prefsReady) {
	        			// Clearing every table key first means any entry whose copy fails below
	        			// stays absent instead of keeping a value from an earlier session.
	        			for(knobState.currentIndex = 0; knobState.currentIndex < knobParams.length; knobState.currentIndex++) {
	        				// clear this value from the preferences
	        				guiEditor.remove(knobParams[knobState.currentIndex].key);
	        			}
	        			guiEditor.commit();
	        		}
	        	}
	        }  catch(Exception e) {
	        	AppLog.error("", "Could not Clear gui config params.", e);
	        	guiEditor = null;
	        	prefsReady = false;
	        }
        	if(prefsReady) {
				// copy default GUI params into preferences system
				try {
					guiEditor = defaultPrefs.edit();
					prefsReady = guiEditor != null;
			        if(prefsReady) {
			    		// The engine values must be in preferences before the XML is inflated,
			    		// because preference widgets load their persisted values when they are
			    		// added; reversing the order would show stale or default values.
			    		for(knobState.currentIndex = 0; knobState.currentIndex < knobParams.length; knobState.currentIndex++) {
			    			copyParamToGui(guiEditor, knobParams[knobState.currentIndex]);
			    		}
			    		guiEditor.commit();
			    	}
				}  catch(Exception e) {
					AppLog.error("", "Could not copy params to GUI config.", e);
					prefsReady = false;
				}
	    	}

	    	// add the main preferences resource to the preference activity
    		if(prefsReady) {
	    		try {
	    			// A load failure here also skips the listener setup, since there would be no
	    			// preferences to find.
	    			addPreferencesFromResource(R.xml.preferences);
	    		} catch(Exception e) {
	    			AppLog.error("", "Could not load R.xml.preferences file!", e);
	    			prefsReady = false;
	    		}
	    	}
			if(prefsReady) {
				// assign the listeners for certain buttons that need custom callbacks
				try {
					//==============   Buttons   ================
					Preference refFreqListenButton = findPreference("GKEY_REFERENCE_FREQ_LISTEN");
					if(refFreqListenButton != null) {
						refFreqListenButton.setOnPreferenceClickListener(new ReferenceFreqListenClickListener(this));
					}


					//==============   Special Colour preferences   ================
					for(int i = 0; i < 2; i++) {
						String key;
						if(i == 0) {
							key = "GKEY_COLOUR_FLAT";
						} else {
							key = "GKEY_COLOUR_SHARP";
						}
						Preference pref = findPreference(key);
						if(pref != null) {
							pref.setOnPreferenceClickListener(new ColourClickListener(this, i, key));
						}
					}
				
					//=============================================================
					// Assign knob callbacks to GUI parameters that need them
					//=============================================================
					for(knobState.currentIndex = 0; knobState.currentIndex < knobParams.length; knobState.currentIndex++) {
						// An entry counts as unavailable when (flags & 3) == 0. For example, flags
						// 6 gives 6 & 3 = 2 and stays enabled, while flags 4 would give 0 and be
						// disabled.
						if((knobParams[knobState.currentIndex].flags & (pro | free)) == 0) {
							Preference pref = findPreference(knobParams[knobState.currentIndex].key);
							if(pref != null) {
								pref.setShouldDisableView(true);
								pref.setEnabled(false);
								pref.setTitle("[ Pro ] " + pref.getTitle());
							}
						} else if(knobParams[knobState.currentIndex].listener != null) {
							Preference pref = findPreference(knobParams[knobState.currentIndex].key);
							if(pref != null) {
								pref.setOnPreferenceClickListener(new KnobClickListener(this, knobState.currentIndex));
							}
						}
					}
				} catch(Exception e) {
					// Because the loop counter lives in knobState, this log names the table index
					// at which listener assignment stopped.
					AppLog.error("","Could not assign knobs to GUI parameters that need them.  mKnobParams.currentIndex = " + knobState.currentIndex, e);
				}
			}
		 } catch (Exception e) {
		 	AppLog.error(this.getClass().getName(), "Could not copy preferences into default preferences!", e);
		 }
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.unregisterActivity(this);
        try {
        	// Reports RESULT_OK to any caller, and any failure is logged rather than rethrown.
        	setResult(Activity.RESULT_OK);
    		finish();
        } catch(Exception e) {
        	AppLog.error(this.getClass().getName(), "Exception caught while setting result", e);
        }
	}
}

/*
 * Mirrors a set of DSP tuning parameters into the default shared preferences, shows them as a
 * preference screen, and writes edits back. The static knobEntries table maps each DSP key to a
 * preference key, a value type and an optional PrepareKnob. loadParams reads preferences into a
 * DspParams, writeParam goes the other way, and setupPreferences clears, rewrites, inflates and
 * wires the screen. onResume fills mDspParams from SharedPreferencesIF and runs setupPreferences;
 * onPause reads the edited preferences back with loadParams and saves them through
 * SharedPreferencesIF, so the default preferences act as a working copy while the screen is shown.
 * Click listeners open a knob dialog, a colour picker or a temperament list, and each writes its
 * result to both the preference and the DspParams.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

public class MyPreferencesActivity extends PreferenceActivity
{
	/**
	 * Single scratch object shared by every knob click listener and by onActivityResult; each
	 * configure call overwrites it. Its index field doubles as the loop counter in
	 * setupPreferences, so after a loop it equals knobEntries.length. Fields a configure does not
	 * assign, such as throttle or selections, keep whatever the defaults or an earlier configure
	 * left.
	 */
	KnobParams mKnobParams = new KnobParams();
	
	/**
	 * Created empty in onCreate and filled from SharedPreferencesIF on every onResume; the
	 * listeners built in setupPreferences capture it as dspParams and write edits straight into
	 * it.
	 */
	private DspParams mDspParams;
	
	/**
	 * One row of the mapping between a DSP parameter and a preference; its fields are only set by
	 * the constructors.
	 */
	private static class KnobEntry
	{
		private DspParams.KeySpec keySpec;		// DSP parameter key
		private String prefKey;					// Name of preference in shared preferences
		private int valueType;					// 0 = integer, 1 = double, 2 = boolean
		/**
		 * Null for entries built with the five-argument constructor; setupPreferences attaches a
		 * knob click listener only when this is set.
		 */
		private PrepareKnob prepare;
		/**
		 * Only the lower two bits are tested: when both are clear, setupPreferences disables the
		 * preference and prefixes its title with "[ Pro ] ", and any other value leaves it
		 * enabled.
		 */
		private int flags;
		
		/**
		 * Leaves prepare null, so the entry is copied between DspParams and preferences but never
		 * opens a knob.
		 */
		KnobEntry(String paramName, byte paramIndex, String prefKey, int valueType, int flags)
		{
			keySpec = new DspParams.KeySpec(paramName, paramIndex);
			this.prefKey = prefKey;
			this.valueType = valueType;
			prepare = null;
			this.flags = flags;
		}
		
		KnobEntry(String paramName, byte paramIndex, String prefKey, int valueType, int flags, PrepareKnob prepare)
		{
			keySpec = new DspParams.KeySpec(paramName, paramIndex);
			this.prefKey = prefKey;
			this.valueType = valueType;
			this.prepare = prepare;
			this.flags = flags;
		}
	}

	/**
	 * Every copy in both directions walks this table in order: loadParams, the clear and write
	 * passes of setupPreferences, and the listener setup. Each prefKey has to match a key in
	 * R.xml.preferences for findPreference to return it; a missing one yields null and is skipped.
	 * Entries may share a DSP parameter name and differ only in the byte index, as the note_res_ms
	 * rows do.
	 */
	private static final KnobEntry[] knobEntries = 
		{
				// 0 - Reference Frequency
			new KnobEntry("ref_freq", (byte)0, "GKEY_REFERENCE_FREQ", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					// param and spec are set before the null check, so a DSP parameter that cannot
					// be found leaves param null, and the click listener then skips opening the
					// knob.
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						// The range is split into tenths: for a range of 400 to 500, totalSteps is
						// 1000, and with 250 rotations stepsPerRot is ceil(1000 / 250) = 4.
						double totalSteps = Math.ceil((knobParams.max - knobParams.min) * 10.0);
						knobParams.rotations = 250;
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / knobParams.rotations);
						// Only this configure sets throttle; the shared KnobParams keeps 1.0 for
						// every later knob because no other entry changes it.
						knobParams.throttle = 1.0;
						knobParams.titleRes = R.string.cfg_ref_freq;
						knobParams.stepType = 0;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_ref_freq;
					}
				}
			}),
			
				// 1 - Averaging Time
			new KnobEntry("note_res_ms", (byte)0, "GKEY_AVERAGING_TIME", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						// One step per unit of range spread over ten rotations: a range of 10 to
						// 1000 gives 990 steps and ceil(990 / 10) = 99 steps per rotation.
						double totalSteps = Math.ceil(knobParams.max - knobParams.min);
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / 10.0);
						knobParams.rotations = 10;
						knobParams.titleRes = R.string.cfg_averaging_time_ms;
						knobParams.stepType = 0;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_averaging_time_in_ms;
					}
				}
			}),
			
				// 2 - SigInterp_MinStrengthPercent
			new KnobEntry("note_res_ms", (byte)4, "GKEY_SIGINTERP_MIN_STRENGTH_PERCENT", 0, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						// Same scheme over two rotations: a range of 0 to 100 gives ceil(100 / 2)
						// = 50 steps per rotation.
						double totalSteps = Math.ceil(knobParams.max - knobParams.min);
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / 2.0);
						knobParams.rotations = 2;
						knobParams.titleRes = R.string.cfg_siginterp_min_strength_percent;
						knobParams.stepType = 0;
						knobParams.type = 1;
						knobParams.helpRes = R.string.cfghelp_siginterp_min_strength_percent;
					}
				}
			}),
			
				// 3 - SigInterp_MinAveragedNoteMs
			new KnobEntry("note_res_ms", (byte)5, "GKEY_SIGINTERP_MIN_AVERAGED_NOTE_MS", 0, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						// As in the previous entry, two rotations with half the rounded-up range
						// per rotation; a range of 0 to 25 gives ceil(25 / 2) = 13.
						double totalSteps = Math.ceil(knobParams.max - knobParams.min);
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / 2.0);
						knobParams.rotations = 2;
						knobParams.titleRes = R.string.cfg_siginterp_min_averaged_note_ms;
						knobParams.stepType = 0;
						knobParams.type = 1;
						knobParams.helpRes = R.string.cfghelp_siginterp_min_averaged_note_ms;
					}
				}
			}),
			
				// 4 - SigInterp_SelectivityCents
			new KnobEntry("note_res_ms", (byte)2, "GKEY_SIGINTERP_SELECTIVITY_CENTS", 0, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						double totalSteps = Math.ceil(knobParams.max - knobParams.min);
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / 2.0);
						knobParams.rotations = 2;
						knobParams.titleRes = R.string.cfg_siginterp_selectivity_cents;
						knobParams.stepType = 0;
						knobParams.type = 1;
						knobParams.helpRes = R.string.cfghelp_siginterp_selectivity_cents;
					}
				}
			}),
			
				// 5 - Sensitivity Auto On/Off
			new KnobEntry("sens_settings", (byte)3, "GKEY_SENSITIVITY_AUTO_ENABLED", 0, 7),
			
				// 6 - Sensitivity Auto Threshold
			new KnobEntry("sens_settings", (byte)4, "GKEY_SENSITIVITY_AUTO_THRESH", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						knobParams.rotations = 1;
						// A single rotation covers the whole range with one step per unit, rounded
						// rather than ceiled: a range of 0 to 40.4 gives 40 steps.
						knobParams.stepsPerRot = (int)Math.round(knobParams.max - knobParams.min);
						knobParams.titleRes = R.string.cfg_auto_sensitivity;
						knobParams.stepType = 0;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_auto_sensitivity;
					}
				}
			}),
			
				// 7 - Sensitivity hysteresis
			new KnobEntry("sens_settings", (byte)6, "GKEY_SENSITIVITY_HYSTERESIS_DB", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						knobParams.rotations = 1;
						knobParams.stepsPerRot = (int)Math.round(knobParams.max - knobParams.min);
						knobParams.titleRes = R.string.cfg_threshold_hysteresis;
						knobParams.stepType = 0;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_threshold_hysteresis;
					}
				}
			}),
			
				// 8 - Detection frequency
			new KnobEntry("freq_anal_config", (byte)0, "GKEY_MIN_DETECT_FREQ", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						knobParams.rotations = 10;
						// Ten rotations at round(max - min) steps each, so the full dial holds ten
						// steps per unit: a range of 20 to 100 gives 80 steps per rotation and 800
						// in all.
						knobParams.stepsPerRot = (int)Math.round(knobParams.max - knobParams.min);
						knobParams.titleRes = R.string.cfg_min_detect_freq;
						knobParams.stepType = 0;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_min_detect_freq;
					}
				}
			}),
			
				// 9 - Sensitivity threshold
			new KnobEntry("sens_settings", (byte)0, "GKEY_SENSITIVITY_THRESH", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						knobParams.rotations = 1;
						knobParams.stepsPerRot = (int)Math.round(knobParams.max - knobParams.min);
						knobParams.titleRes = R.string.cfg_sensitivity_db;
						knobParams.stepType = 0;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_sensitivity_db;
					}
				}
			}),
			
				// 10 - Sensitivity - Use FFT trigger
			new KnobEntry("sens_settings", (byte)7, "GKEY_SENSITIVITY_USE_FFT_TRIGGER", 0, 7),
			
				// 11 - Transpose
			new KnobEntry("ref_freq", (byte)1, "GKEY_TRANSPOSE", 0, 2),
			
				// 12 - Input Sampling Frequency
			new KnobEntry("desired_fs_in", (byte)0, "GKEY_INPUT_FS", 0, 7),
			
				// 13 - Input Source
			new KnobEntry("desired_fs_in", (byte)1, "GKEY_INPUT_FS_SOURCE", 0, 7),
			
				// 14 - Output Sampling Frequency
			new KnobEntry("desired_fs_out", (byte)0, "GKEY_OUTPUT_FS", 0, 6),
			
				// 15 - Reset to defaults
			new KnobEntry("app_config", (byte)8, "GKEY_RESET_TO_DEFAULTS", 2, 7),
			
				// 16 - On-target cents
			new KnobEntry("app_config", (byte)1, "GKEY_ON_TARGET_CENTS", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						// ceil is applied to the range before scaling by 10, and dividing by ten
						// below undoes the scaling: a range of 0.5 to 5 gives ceil(4.5) * 10 = 50
						// steps and 5 per rotation over ten rotations.
						double totalSteps = Math.ceil(knobParams.max - knobParams.min) * 10.0;
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / 10.0);
						knobParams.rotations = 10;
						knobParams.titleRes = R.string.cfg_in_tune_range_cents;
						knobParams.stepType = 0;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_in_tune_range_cents;
					}
				}
			}),
				
				// 17 - Default Note Table
			new KnobEntry("app_config", (byte)0, "GKEY_DEFAULT_NOTE_TBL", 0, 2),
				
				// 18 - Octave Offset
			new KnobEntry("app_config", (byte)2, "GKEY_OCTAVE_OFFSET", 0, 7),
				
				// 19 - Colour - In-Tune
			new KnobEntry("app_config", (byte)16, "GKEY_COLOUR_INTUNE", 0, 15),
				
				// 20 - Colour - Flat
			new KnobEntry("app_config", (byte)4, "GKEY_COLOUR_FLAT", 0, 15),
				
				// 21 - Colour - Sharp
			new KnobEntry("app_config", (byte)3, "GKEY_COLOUR_SHARP", 0, 15),
				
				// 22 - Hide action bar
			new KnobEntry("app_config", (byte)18, "GKEY_HIDE_ACTION_BAR", 2, 7),
			
				// 23 - Show strobe tuner
			new KnobEntry("app_config", (byte)5, "GKEY_SHOW_STROBE_TUNER", 2, 2),
			
				// 24 - Strobe tuner type
			new KnobEntry("app_config", (byte)6, "GKEY_STROBE_TUNER_TYPE", 0, 6),
			
				// 25 - Strobe tuner shape
			new KnobEntry("app_config", (byte)17, "GKEY_STROBE_TUNER_SHAPE", 0, 6),
			
				// 26 - Target Screen Refresh (Hz)
			new KnobEntry("app_config", (byte)14, "GKEY_SCREEN_REFRESH_HZ", 1, 7, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						// A range of 10 to 60 gives 50 steps and ceil(50 / 3) = 17 per rotation
						// over three rotations.
						double totalSteps = Math.ceil(knobParams.max - knobParams.min);
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / 3.0);
						knobParams.rotations = 3;
						knobParams.titleRes = R.string.cfg_target_screen_refresh_rate;
						knobParams.stepType = 0;
						knobParams.type = 1;
						knobParams.helpRes = R.string.cfghelp_target_screen_refresh_rate;
					}
				}
			}),
			
				// 27 - Temperament
			new KnobEntry("temperament", (byte)0, "GKEY_TEMPERAMENT", 0, 10),
			
				// 28 - Number of harmonics
			new KnobEntry("pitch_pipe_cfg", (byte)2, "GKEY_PITCHPIPE_NUM_HARMONICS", 0, 6),
			
				// 29 - Minimum frequency
			new KnobEntry("pitch_pipe_cfg", (byte)0, "GKEY_PITCHPIPE_MINFREQ", 1, 6, new PrepareKnob() {
				@Override
				protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
				{
					knobParams.param = dspParams.findParam(entry.keySpec);
					knobParams.spec = entry;
					if (knobParams.param != null)
					{
						knobParams.min = knobParams.param.value.getMin();
						knobParams.max = knobParams.param.value.getMax();
						knobParams.value = knobParams.param.value.getValue();
						// As with the on-target entry, the factor 4 cancels, leaving ceil(max -
						// min) steps per rotation over four rotations; a range of 20 to 200 gives
						// 180 per rotation. This is the only entry whose stepType is 1.
						double totalSteps = Math.ceil(knobParams.max - knobParams.min) * 4.0;
						knobParams.stepsPerRot = (int)Math.ceil(totalSteps / 4.0);
						knobParams.rotations = 4;
						knobParams.titleRes = R.string.cfg_pitch_pipe_min_freq;
						knobParams.stepType = 1;
						knobParams.type = 0;
						knobParams.helpRes = R.string.cfghelp_pitch_pipe_min_freq;
					}
				}
			}),
		};
	
	/**
	 * Values handed to KnobActivity as extras; the defaults here apply until a configure
	 * overwrites them.
	 */
	public static class KnobParams
	{
		int index = 0;
		int titleRes = R.string.cfg_dummy;
		double min = 0;
		double max = 0;
		double value = 0;
		int stepType = 0;
		int stepsPerRot = 100;
		int rotations = 1;
		int type = 0;
		/**
		 * Sent to KnobActivity only when type is 2.
		 */
		String selections[] = null;
		int helpRes = R.string.cfghelp_dummy;
		double throttle = 1.0;
		/**
		 * Written only by onActivityResult from the returned "rval" extra.
		 */
		double result = 0;
		
		/**
		 * Null when the DSP parameter was not found; the knob listener then opens nothing.
		 */
		DspParams.DspParam param = null;
		KnobEntry spec = null;
	}
	
	/***
	 * Default preparation does nothing at all.
	 */
	public abstract static class PrepareKnob
	{
		/**
		 * Every override shown sets param and spec, and the other fields only when param is
		 * non-null. The click listener opens a knob only if param is non-null and titleRes differs
		 * from cfg_dummy.
		 */
		protected void configure(DspParams dspParams, KnobEntry entry, KnobParams knobParams)
		{
			// NOP
		}
	}
	
	/**
	 * Copies one DSP value into the editor without committing; the caller commits. Integers and
	 * doubles are stored as their decimal strings, the boolean type through putBoolean. A failed
	 * read is logged and leaves the key untouched in the editor, so after the clearing pass in
	 * setupPreferences that key stays absent.
	 */
	private void writeParam(DspParams dspParams, SharedPreferences.Editor prefEditor, KnobEntry entry)
	{
		switch (entry.valueType)
		{
		case 0:
			try
			{
				int val = dspParams.getIntValue(entry.keySpec);
				prefEditor.putString(entry.prefKey, Integer.toString(val));
			}
			catch (Exception e)
			{
				DbgLog.reportError("", "Could not convert INTEGER param " + entry.prefKey + " to GUI config.", e);
			}
			break;
			
		case 1:
			try
			{
				double val = dspParams.getDoubleValue(entry.keySpec);
				prefEditor.putString(entry.prefKey, Double.toString(val));
			}
			catch (Exception e)
			{
				DbgLog.reportError("", "Could not convert INTEGER param " + entry.prefKey + " to GUI config.", e);
			}
			break;
			
		case 2:
			try
			{
				int val = dspParams.getIntValue(entry.keySpec);
				// Any non-zero integer counts as true, matching the 1 or 0 that loadParams writes
				// back.
				boolean bVal = (val == 0 ? false : true);
				prefEditor.putBoolean(entry.prefKey, bVal);
			}
			catch (Exception e)
			{
				DbgLog.reportError("", "Could not convert INTEGER param " + entry.prefKey + " to GUI config.", e);
			}
		}
	}
	
	/***
	 * Loads the DSP parameters from the default shared preferences.
	 * 
	 * @param dspParams
	 */
	public static void loadParams(DspParams dspParams, Context context)
	{
		// Reverses writeParam for each table entry. A missing key reads as "0" or false, so the
		// DSP value becomes 0. A value that fails to parse, or was stored with another type so the
		// getter throws, is skipped silently and leaves the DSP value as it was.
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		for (int i = 0; i < knobEntries.length; ++i)
		{
			switch (knobEntries[i].valueType)
			{
			case 0:
				try
				{
					int val = Integer.parseInt(appPrefs.getString(knobEntries[i].prefKey, "0"));
					dspParams.setInt(knobEntries[i].keySpec, val);
				}
				catch (Exception e) {}
				break;
				
			case 1:
				try
				{
					double val = Double.parseDouble(appPrefs.getString(knobEntries[i].prefKey, "0"));
					dspParams.setDouble(knobEntries[i].keySpec, val);
				}
				catch (Exception e) {}
				break;
				
			case 2:
				try
				{
					boolean val = appPrefs.getBoolean(knobEntries[i].prefKey, false);
					dspParams.setInt(knobEntries[i].keySpec, val ? 1 : 0);
				}
				catch (Exception e) {}
				break;
			}
		}
	}
	
	/**
	 * Runs four stages gated by reset: clear every table key, write the current DSP values,
	 * inflate the XML, then attach listeners. A failure in any stage is logged and sets reset to
	 * false, so later stages are skipped. Clearing first means a value writeParam cannot convert
	 * leaves its key absent instead of holding the previous value.
	 */
	public void setupPreferences(final DspParams dspParams, final Context context)
	{
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
			// Start by resetting all the preferences
		boolean reset = appPrefs != null;
		
		if (reset)
		{
			try
			{
				SharedPreferences.Editor prefEditor = appPrefs.edit();
				reset = prefEditor != null;
				
				if (reset)
				{
					for (mKnobParams.index = 0; mKnobParams.index < knobEntries.length; ++mKnobParams.index)
						prefEditor.remove(knobEntries[mKnobParams.index].prefKey);
					// Committed on its own, so the removals stay applied even if the write pass
					// below fails.
					prefEditor.commit();
				}
			}
			
			catch (Exception e)
			{
				DbgLog.reportError("", "Could not Clear gui config params.", e);
				reset = false;
			}
		}
		
		if (reset)
		{
			// Copy parameters to GUICONFIG
			try
			{
				SharedPreferences.Editor prefEditor = appPrefs.edit();
				reset = prefEditor != null;
				
				if (reset)
				{
					for (mKnobParams.index = 0; mKnobParams.index < knobEntries.length; ++mKnobParams.index)
						writeParam(dspParams, prefEditor, knobEntries[mKnobParams.index]);
					
					prefEditor.commit();
				}
			}
			catch (Exception e)
			{
				DbgLog.reportError("", "Could not copy params to GUI config.", e);
				reset = false;
			}
		}
		
		if (reset)
		{
			try
			{
				// Loaded after the values are committed, so the preference views pick up the
				// freshly written values. The screen of an earlier resume is dropped first.
				setPreferenceScreen(null);
				addPreferencesFromResource(R.xml.preferences);
			}
			catch (Exception e)
			{
				DbgLog.reportError("", "Could not load R.xml.preferences file!", e);
				reset = false;
			}
		}
		
		if (reset)
		{
			try
			{
				// This key is not in knobEntries, so it is never cleared or copied; only its click
				// is handled here.
				Preference refFreq = findPreference("GKEY_REFERENCE_FREQ_LISTEN");
				if (refFreq != null)
						// If user taps the listen button, result is set to RESULT_OK and the activity closed,
						// with the extra "REF_LISTEN" set to true.
					refFreq.setOnPreferenceClickListener
					(
						new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(final Preference preference)
							{
								try
								{
									Intent intent = new Intent();
									intent.putExtra("REF_LISTEN", true);
									setResult(RESULT_OK, intent);
									finish();
								}
								
								catch (final Exception e)
								{
									DbgLog.reportError(getClass().getName(), "Exception caught while setting result", e);
								}
								return true;
							}
						}
					);
				
				// Each pass picks a preference key, a label for the dialog title and a DSP index,
				// then installs a colour picker on that preference if it exists.
				int nColours = 3;
				
				for (int iter = 0; iter < nColours; ++iter )
				{
					String strKey = "";
					String strColour = "";
					final int colourIndex;
					
					switch (iter)
					{
					case 0:
						strKey = "GKEY_COLOUR_FLAT";
						strColour = "FLAT";
						// Each colourIndex is the tag of the matching app_config entry in
						// knobEntries (4 flat, 16 in-tune, 3 sharp). The picker therefore sets the
						// same DSP parameter that loadParams later reads from this key.
						colourIndex = 0x04;
						break;
						
					case 1:
						strKey = "GKEY_COLOUR_INTUNE";
						strColour = "IN-TUNE";
						colourIndex = 0x10;
						break;
						
					case 2:
						strKey = "GKEY_COLOUR_SHARP";
						strColour = "SHARP";
						colourIndex = 0x03;
						break;
						
					// Unreachable while nColours is 3; it only gives the final colourIndex a value
					// on every path.
					default:
						colourIndex = 0;
						break;
					}
					
					Preference preference = findPreference(strKey);
					if (preference != null)
					{
						// Copied into finals because the anonymous listener can only capture
						// effectively final locals, and strKey is reassigned in the switch.
						final String prefKey = strKey;
						final String colourString = strColour;
						preference.setOnPreferenceClickListener
						(
							new Preference.OnPreferenceClickListener()
							{

								@Override
								public boolean onPreferenceClick(Preference preference)
								{
									try
									{
										ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener()
												{
													@Override
													public void onColorChanged(String strResult, int val)
													{
														// The constructor index 4 is replaced by colourIndex
														// on the next line, so each picker targets its own
														// app_config entry.
														DspParams.KeySpec keySpec = new DspParams.KeySpec("app_config", 4);
														keySpec.index = colourIndex;
														SharedPreferences.Editor prefEditor = appPrefs.edit();
														if (prefEditor != null)
														{
															// The colour is stored as a decimal string, the form
															// loadParams parses for these integer entries and
															// that prevVal reads back below.
															prefEditor.putString(prefKey, Integer.toString(val));
															dspParams.setInt(keySpec, val);
															prefEditor.commit();
														}
													}
												};
												
										// A missing key gives 0; a stored string that is not an
										// integer throws, is logged below, and no dialog opens.
										int prevVal = Integer.parseInt(appPrefs.getString(prefKey, "0"));
										ColorPickerDialog dlg = new ColorPickerDialog
											(
												MyPreferencesActivity.this,
												listener,
												MyPreferencesActivity.this.getString(R.string.color),
													prevVal,
													prevVal,
												MyPreferencesActivity.this.getString(R.string.color) + " (" + colourString + ")"
											); 
										dlg.show();
									}
									catch (Exception e)
									{
										DbgLog.reportError(getClass().getName(), "Exception caught while setting colour", e);
									}
									return true;
								}
							}
						);
					}
				}
					
				if (reset)
				{
					Preference temperamentPref = findPreference("GKEY_TEMPERAMENT");
					if (temperamentPref != null)
					{
						temperamentPref.setOnPreferenceClickListener
						(
							new Preference.OnPreferenceClickListener() {

								@Override
								public boolean onPreferenceClick(Preference preference)
								{
									// Names are listed by index, so the tapped position which is
									// itself the temperament index stored and set below.
									int nOptions = Temperaments.getInstance().getCount();
									String optionList[] = new String[nOptions];
									
									for (int i = 0; i < nOptions; ++i)
										optionList[i] = Temperaments.getInstance().getName(i);
										
									AlertDialog.Builder build = new AlertDialog.Builder(MyPreferencesActivity.this);
									build.setTitle("Choose a temperament");
									build.setItems
									(
										optionList,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												SharedPreferences.Editor prefEditor = appPrefs.edit();
												if (prefEditor != null)
												{
													// Uses the same preference key and DSP spec as the
													// temperament row of knobEntries, so loadParams
													// reads this choice back on pause.
													prefEditor.putString("GKEY_TEMPERAMENT", Integer.toString(which));
													DspParams.KeySpec keySpec = new DspParams.KeySpec("temperament", 0);
													dspParams.setInt(keySpec, which);
													prefEditor.commit();
												}
											}
										}
									);
									AlertDialog dialog = build.create();
									dialog.show();
									
									return true;									  
								}
							}
						);
					}
				}
				
				// The loop counter is mKnobParams.index so the final catch can log how far it got;
				// each listener copies it into the final local index because the shared field
				// moves on.
				for (mKnobParams.index = 0; mKnobParams.index < knobEntries.length; ++mKnobParams.index)
				{
					// Entries without any of the lower two flag bits are shown disabled as Pro-only
					if ( (knobEntries[mKnobParams.index].flags & 3) == 0 )
					{
						Preference pref = findPreference(knobEntries[mKnobParams.index].prefKey);
						if (pref != null)
						{
							pref.setShouldDisableView(true);
							pref.setEnabled(false);
							pref.setTitle("[ Pro ] " + pref.getTitle());
						}
					}
					else if (knobEntries[mKnobParams.index].prepare != null)
					{
						Preference pref = findPreference(knobEntries[mKnobParams.index].prefKey);
						if (pref != null)
						{
							// Every knob listener captures the same mKnobParams, so opening one
							// knob overwrites the values prepared for another; only index is
							// captured per preference.
							final KnobParams knobParams = mKnobParams;
							final int index = mKnobParams.index;
							
							pref.setOnPreferenceClickListener
							(
								new Preference.OnPreferenceClickListener()
								{

									@Override
									public boolean onPreferenceClick(Preference preference)
									{
										try
										{											
											// configure refreshes min, max and value from the DSP
											// parameter on every tap, so the knob starts from the
											// latest value, including one set by an earlier knob
											// on this screen.
											knobEntries[index].prepare.configure(dspParams, knobEntries[index], knobParams);
											if (knobParams.param != null && knobParams.titleRes != R.string.cfg_dummy)
											{
												Bundle extras = new Bundle();
												extras.putString("title", MyPreferencesActivity.this.getString(knobParams.titleRes));
												extras.putDouble("value", knobParams.value);
												extras.putDouble("min", knobParams.min);
												extras.putDouble("max", knobParams.max);
												extras.putDouble("throttle", knobParams.throttle);
												extras.putInt("stepType", knobParams.stepType);
												extras.putInt("steps_per_rot", knobParams.stepsPerRot);
												extras.putInt("rotations", knobParams.rotations);
												extras.putInt("type", knobParams.type);
												extras.putString("help", MyPreferencesActivity.this.getString(knobParams.helpRes));
												if (knobParams.type == 2)
													extras.putStringArray("selections", knobParams.selections);
											
												KnobActivity.OnValueChangedListener listener = new KnobActivity.OnValueChangedListener()
														{
															@Override
															public void onValueChanged(String prefKey, double val)
															{
																SharedPreferences.Editor prefEditor = appPrefs.edit();
																if (prefEditor != null)
																{
																	switch (knobEntries[index].valueType)
																	{
																	case 1:
																		prefEditor.putString(prefKey, Double.toString(val));
																		dspParams.setDouble(knobEntries[index].keySpec, val);
																		break;
																		
																	default:
																		prefEditor.putString(prefKey, Integer.toString((int)val));
																		dspParams.setInt(knobEntries[index].keySpec, (int)val);
																		break;
																	}
																	prefEditor.commit();
																}
															}
														};
														
												// Shown as a dialog with the extras built above and
												// the listener that commits each changed value.
												new KnobActivity(MyPreferencesActivity.this, listener, knobEntries[index].prefKey, extras).show();
											}
										}
										catch (Exception e) {}
										return true;
									}
								}
							);
						}
					}
				}
			}
			
			catch (Exception e)
			{
				DbgLog.reportError("", "Could not assign knobs to GUI parameters that need them.  mKnobParams.currentIndex = " + mKnobParams.index, e);
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && data != null)
		{
			// Applies a value returned by a started activity to the parameter last prepared in
			// mKnobParams; without an "rval" extra the parameter keeps its current value. The
			// preference is then rewritten from mDspParams through writeParam.
			mKnobParams.result = data.getDoubleExtra("rval", mKnobParams.param.value.getValue());
			mKnobParams.param.setValue(mKnobParams.result);
			
			if (mKnobParams.spec != null)
			{
				try
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
					SharedPreferences.Editor prefEditor = prefs.edit();
					
					// Removing before writeParam means a failed conversion leaves the key absent
					// instead of stale, as in setupPreferences.
					if (prefs.contains(mKnobParams.spec.prefKey))
						prefEditor.remove(mKnobParams.spec.prefKey);
						
					writeParam(mDspParams, prefEditor, mKnobParams.spec);
					
					prefEditor.commit();
						
				}
				catch (Exception e) {}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DbgLog.addActivity(this);
		
		// Starts empty; onResume fills it before the screen is built.
		mDspParams = new DspParams();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DbgLog.removeActivity(this);
		
			// Result is set to RESULT_OK with no extras.
		try
		{
			setResult(RESULT_OK);
			finish();
		}
		catch (Exception e)
		{
			DbgLog.reportError(getClass().getName(), "Exception caught while setting result", e);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with endUse in onStop, so each start is matched by one end.
		MainApplication.getInstance().beginUse();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		MainApplication.getInstance().endUse();
	}
	
	@Override
	protected void onPause()
	{
		// Load configuration parameters from shared preferences
		MyPreferencesActivity.loadParams(mDspParams, this);
		
		// Copy configuration parameters to shared preference IF
		SharedPreferencesIF.save(this, mDspParams);
		
		// Both copies run before the superclass pause, with loadParams first so the edits made on
		// this screen are in mDspParams when SharedPreferencesIF saves it.
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// Copy configuration parameters from shared preference IF
		SharedPreferencesIF.load(this, mDspParams);
		
		// Has to follow the load, since it copies mDspParams into the default preferences and
		// rebuilds the screen from them. It runs on every resume, so returning from another
		// activity refreshes all shown values.
		setupPreferences(mDspParams, this);
		super.onResume();
	}
}

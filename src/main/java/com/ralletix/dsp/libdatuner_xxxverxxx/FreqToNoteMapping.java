/*
 * Keeps a table of note entries, twelve per octave, built from a temperament's per-note cent
 * offsets around 440 Hz, and finds the entry nearest to a measured frequency. Entries live in
 * table space: lookups multiply the input by pitchRatio and scale results back by invPitchRatio.
 * Static fields pick the tuner, default and active mappings. pushToNative sorts the active table,
 * loads it into the native layer, records it as nativeMapping so later lookups use the native
 * search, and toggles a notification parameter. Temperament and display changes arrive through
 * onParamChanged.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.graphics.Typeface;

import com.ralletix.dsp.datuner_xxxverxxx.LayoutParams;
import com.ralletix.dsp.datuner_xxxverxxx.Notations;
import com.ralletix.dsp.datuner_xxxverxxx.Temperaments;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes.FreqToNoteData;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes.FreqToNoteDataShell;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes.FreqToNoteDataTemperament;
import com.cyrolin.dsp.dspnative.NativeMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class FreqToNoteMapping implements DspParams.NotificationReceiver {
	
	public static class FreqToNoteInfo {
		public int index;
		public double frequency;
		public double offset;
	}
	
	private static FreqToNoteMapping tunerMapping = null;
	private static FreqToNoteMapping activeMapping = null;
	private static FreqToNoteMapping defaultMapping = null;
	private static NoteDisplayInfo[] noteDisplayTable = Notations.englishNotesSharp;
	/**
	 * Compared by identity in findEntry and onParamChanged to choose between native and Java
	 * lookup and to decide whether to reload.
	 */
	private static FreqToNoteMapping nativeMapping = null; // keeps track of whose notes are loaded into the native layer
	
	private Typeface primaryTypeface;
	private Typeface secondaryTypeface;
	private Typeface tertiaryTypeface;

	private ArrayList<FreqToNoteData> entries = new ArrayList<FreqToNoteData>();
	private int lowFrequency;
	private int highFrequency;

	private FrequencyComparator frequencyComparator = new FrequencyComparator();
	/**
	 * Reused search key for findClosestEntry; only its frequency is set, and only under the
	 * entries lock.
	 */
	private FreqToNoteDataTemperament probeData = new FreqToNoteDataTemperament(
			0.0, 0, 0, 0);

	private FreqToNoteMapping(DspParams params, int lowFrequency, int highFrequency, boolean isDefaultTable, int temperamentIndex) {
		super();
		this.lowFrequency = lowFrequency;
		this.highFrequency = highFrequency;
		initTypefaces();
		// The default table always uses index 0, which rebuildEntries treats as zero offsets; only
		// non-default tables listen for temperament and reference changes.
		rebuildEntries(isDefaultTable ? 0 : temperamentIndex);
		if(!isDefaultTable) {
			params.register(new DspParams.KeySpec("temperament", 0), this);
			params.register(new DspParams.KeySpec("ref_freq", 0), this);
			params.register(new DspParams.KeySpec("ref_freq", 1), this);
		}
	}

	public FreqToNoteMapping() {
		super();
		lowFrequency = 0;
		highFrequency = 20000;
		initTypefaces();
	}
	
	public static void initialize(DspParams params) {
		DspParams.KeySpec configKey = new DspParams.KeySpec("app_config", 2);
		int temperamentIndex = params.getIntValue(new DspParams.KeySpec("temperament", 0));
		// The stored temperament index is clamped to the available range, so -1 becomes 0.
		temperamentIndex = Math.max(0, Math.min(Temperaments.getInstance().getCount() - 1, temperamentIndex));
		tunerMapping = new FreqToNoteMapping(params, 10, 20000, false, temperamentIndex);
		params.register(configKey, tunerMapping);
		params.register(configKey, defaultMapping);
		tunerMapping.reload(params);			
	}
	
	public static void setActiveMapping(DspParams params, FreqToNoteMapping mapping) {
		activeMapping = mapping;
		pushToNative(params);
	}
	
	public static void setNoteDisplayTable(NoteDisplayInfo[] table) {
		if(null != table) {
			noteDisplayTable = table;
		}
	}
	
	private int findClosestEntry(double origFreq, FreqToNoteData entry) {

		FreqToNoteData closestEntry = null;
		int index = -1;
		// The input is moved into table space first, so a reading of 442 Hz with reference 442
		// becomes 440 Hz.
		double freq = FreqToNoteGlobals.pitchRatio * origFreq;
		synchronized(entries) {
            
			// set up probe data for search
			probeData.setFrequency( freq );
			
			// find the insertion point for the probe data
			int insertion = BinarySearchForClosestMatch.search(
					entries, probeData, frequencyComparator );
			int size = entries.size();
			
		    // The search result is taken as the left neighbour. When it lies below the target, the
		    // right neighbour is checked too and the nearer one in log distance wins: 450 Hz
		    // between 440 and 466.16 gives distances 0.0225 and 0.0353, so 440 is kept. A result
		    // outside the list leaves index at -1 and the output entry unchanged.
		    if(insertion >= 0 && insertion <= size - 1) {
				if(insertion == size - 1) {
					closestEntry = entries.get(insertion);
					index = insertion;
				} else {
					FreqToNoteData tempEntry = entries.get(insertion);

					if(tempEntry.frequency > freq) {
						closestEntry = tempEntry;
						index = insertion;
					} else {
						closestEntry = entries.get(insertion + 1);
						double leftFreq = tempEntry.frequency;
						double rightFreq = closestEntry.frequency;
						double left = Math.log(freq / leftFreq);
						double right = Math.log(rightFreq / freq);
						if(right < left) {
							index = insertion + 1;
						} else {
							closestEntry = tempEntry;
							index = insertion;
						}

					}
				}
			}
		}
		
		if(entry != null && closestEntry != null) {
			entry.copyFrom(closestEntry);
			// The copied frequency is scaled back to the caller's reference, so with reference 442
			// the 440 Hz entry reports 442.
			entry.frequency *= FreqToNoteGlobals.invPitchRatio;
		}
		
		return index;
	}
	
	private void reload(DspParams params) {
		pushToNative(params);
	}

	private int findNativeEntry(double frequency, FreqToNoteData outputEntry) {
		FreqToNoteData entry = null;
		int index = -1;
		if(nativeMapping == this) {
			synchronized(entries) {
				// The native layer does its own search on the unscaled frequency; an index at or
				// past the table size is reported as -1.
				index = NativeMethods.nearestNoteKey(frequency);
				if(index < entries.size()) {
					if(null != outputEntry) {
						entry = entries.get(index);
					}
				} else {
					index = -1;
				}
			}
			if(null != outputEntry && null != entry) {
				outputEntry.copyFrom(entry);
				// Scale back from table space to the current reference, as findClosestEntry does.
				outputEntry.frequency *= FreqToNoteGlobals.invPitchRatio;
			}
		}
		return index;
	}
	
	public static FreqToNoteMapping getDefaultMapping() {
		if(null == defaultMapping) {
			defaultMapping = new FreqToNoteMapping(null, 10, 20000, true, 0); 
		}
		return defaultMapping; 
	}
	
	private static void pushToNative(DspParams params) {
		FreqToNoteMapping mapping = getActiveMapping();
		if(null != mapping) {
			synchronized(mapping.entries) {
				// This is marked under the entries lock before loading, so findEntry switches to
				// the native search for this mapping.
				nativeMapping = mapping;
				// Sorting puts the entries in frequency order; each index is then rewritten to its
				// sorted position, which the native layer receives as well.
				Collections.sort(mapping.entries);
			}
			synchronized(getDefaultMapping()) {
				if(null != mapping) {
					// One reused single-element array carries each note to the native layer in
					// turn, and commitInstrumentNotes finishes the load.
					NativeMethods.DaTunerInstrumentTemperamentNoteNode[] noteNodes = 
							new NativeMethods.DaTunerInstrumentTemperamentNoteNode[] { new NativeMethods.DaTunerInstrumentTemperamentNoteNode() };
					int index = 0;
					for(FreqToNoteData d : mapping.entries) {
						d.index = index;					
						noteNodes[0].frequency = d.frequency;
						noteNodes[0].denominator = d.octave;
						noteNodes[0].octaveShift = 1;
						noteNodes[0].numerator = d.noteIndex;
						noteNodes[0].strobeMode = index;
						NativeMethods.addInstrumentNotes(noteNodes);
						index++;
					}
					NativeMethods.commitInstrumentNotes();
				}
			}
			// toggle the notification parameter so that its value always changes
			DspParams.DspParam param = params.findParam("notif", 0);
			param.setValue((param.value.getIntValue() == 0) ? 1 : 0);
		}
	}

	public static FreqToNoteMapping getTunerMapping() {
		return null != tunerMapping ? tunerMapping : getDefaultMapping();
	}

	public static NoteDisplayInfo getNoteDisplayInfo(int noteIndex) {
		NoteDisplayInfo info = null;
		// An index at or past the table length yields null, which the entry classes turn into a
		// numeric name or an empty symbol.
		if(null != noteDisplayTable && noteIndex < noteDisplayTable.length) {
			info = noteDisplayTable[noteIndex];
		}
		return info;
	}

	public static FreqToNoteMapping getActiveMapping() {
		return null != activeMapping ? activeMapping : getTunerMapping();
	}
	
	public static class NoteDisplayInfo {
		public String name;
		public String symbol;
		
		public NoteDisplayInfo(String name, String symbol, boolean autoSymbol) {
			super();
			this.name = name;
			this.symbol = symbol;
		}
		
	}

	/**
	 * Builds a new list and swaps it in only at the end, so an exception leaves the previous
	 * entries in place.
	 */
	private void rebuildEntries(int temperamentIndex) {
		try {
			// Cent offsets for each of the twelve notes; index 0, or a temperament with no
			// offsets, keeps these zeros.
			float[] offsets = new float[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
					};
			if(temperamentIndex != 0) {
				temperamentIndex = Math.max(0, Math.min(Temperaments.getInstance().getCount() - 1, temperamentIndex));
				float[] toffsets = Temperaments.getInstance().getOffsets(temperamentIndex);
				if(null != toffsets) {
					offsets = toffsets;
				}
			}
			ArrayList<FreqToNoteData> newEntries = new ArrayList<FreqToNoteData>();
			// The range ends are turned into semitone offsets at the current reference and then
			// widened to whole octaves: 10 Hz and 20000 Hz at 440 give -66 and 66, octaves -6 to
			// 6, and 156 entries.
			int lowIndex = FreqToNoteGlobals.nearestNoteIndex(lowFrequency);
			int highIndex = FreqToNoteGlobals.nearestNoteIndex(highFrequency);
			int lowNoteOctave = (int) (Math.floor(lowIndex / 12.0));
			int highNoteOctave = (int) (Math.ceil(highIndex / 12.0));
			int expectedCount = (1 + highNoteOctave - lowNoteOctave)*12;
			int i = 0;
			for (int octave = lowNoteOctave; octave <= highNoteOctave; octave++) {
				for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
					int noteOffset = 12 * octave + noteIndex;
					double exponent = noteOffset*100.0 + offsets[noteIndex];
					// Note 0 of octave 0 with no offset is 440 Hz, and each note adds 100 cents
					// plus its temperament offset; for example, note 3 with offset 0 gives about
					// 523.25 Hz.
					double freq = 440.0 * Math.pow(2.0, exponent/1200.0);
					FreqToNoteData entry = new FreqToNoteDataTemperament(
							freq, octave, noteIndex, i);
					newEntries.add(entry);
					i++;
				}
			}
			if(expectedCount != newEntries.size()) {
				DbgLog.reportError(getClass().getName(), "table size of " + expectedCount + " did not match " + newEntries.size(), null);
			}
			entries = newEntries;
		} catch(Exception e) { }
	}
	
	private void initTypefaces() {
		primaryTypeface = LayoutParams.getInstance().typeface;
		secondaryTypeface = Typeface.SANS_SERIF;
		tertiaryTypeface = LayoutParams.getInstance().typeface;
	}

	public double frequencyOf(int index) {
		double freq = 0;
		synchronized(entries) {
			int lastIndex = entries.size() - 1;
			if(index >= 0 && index <= lastIndex) {
		        freq = entries.get(index).frequency;
			}
		}
		// The result is in the caller's reference, and an out-of-range index gives 0.
		return freq*FreqToNoteGlobals.invPitchRatio;
	}
	
	public double frequencyOfCents(int index, double offsetCents) {
		double freq = 0;
		synchronized(entries) {
			if(index < 0 || index >= entries.size()) {
				return freq;
			}
			FreqToNoteData data = entries.get(index);
			if(null == data) return freq;
			// The cent offset is applied through exp with centsScale; an out-of-range index
			// returns 0 before any scaling.
			freq = data.frequency * Math.exp(FreqToNoteGlobals.centsScale*offsetCents/1200.0);
		}
		return freq*FreqToNoteGlobals.invPitchRatio;
	}

	public int getMaxIndex() {
		return entries.size() - 1;
	}

	public int findEntry(double frequency, FreqToNoteData outputEntry) {
		if(this == nativeMapping) {
			return findNativeEntry(frequency, outputEntry);
		} else {
			return findClosestEntry(frequency, outputEntry);
		}
	}
	
	public FreqToNoteData getEntry(int noteIndex, int octaveIndex) {
		// Relies on the entries running twelve per octave in order from the lowest octave; for
		// example, with a lowest octave of -6, octave 0 and note 3 give position 75.
		if((this == defaultMapping || this == tunerMapping) && entries.size() > 0) { // supported for default and tuner mappings only
			int low = entries.get(0).octave;
			int high = entries.get(entries.size() - 1).octave;
			if(octaveIndex >= low && octaveIndex <= high) {
				int octaveOffset = octaveIndex - low;
				if(octaveOffset >= 0) {
					return entries.get(octaveOffset*12 + noteIndex);
				}
			}
		}
		return null;
	}
	
	public void setPrimaryTypeface(Typeface typeface) {
		primaryTypeface = typeface;
	}
	

	@Override
	public void onParamChanged(DspParams params, DspParams.DspParam param) {
		if(param.getKey().equals("temperament")) {
			switch(param.index) {
				case 0:
					rebuildEntries(param.value.getIntValue());
					// The native layer gets the new frequencies when it holds this table.
					if(nativeMapping == this) {
						reload(params);
					}
					break;
			}
		} else if(param.getKey().equals("app_config")) {
			switch(param.index) {
				case 2:
					int newOffset = param.value.getIntValue();
					// The native reload of the active mapping, and with it the notification
					// toggle, happens only when the offset really changes.
					if(newOffset != FreqToNoteGlobals.configOffset) {
						FreqToNoteGlobals.configOffset = newOffset;
						reload(params);
					}
					break;
			}
		}
	}

	
	public void addEntry(FreqToNoteData entry) {
		entries.add(entry);
	}

	public boolean fillShell(int index, FreqToNoteDataShell entry, boolean initLabels) {
		FreqToNoteData found = null;
		synchronized(entries) {
			int lastIndex = entries.size() - 1;
			if(index >= 0 && index <= lastIndex) {
		        found = entries.get(index);
			}
		}
		if(null != found) {
			entry.copyFrom(found);
			// The copy is scaled back to the caller's reference; labels come from the found entry
			// only when initLabels is set, and otherwise the shell keeps its old ones.
			entry.setFrequency(entry.getFrequency()*FreqToNoteGlobals.invPitchRatio);
			if(initLabels) {
				entry.setLabels(found.getNoteName(), found.getSymbol(), found.getOctaveText());
			}
		}
		return (null != found);
	}
	

	public int size() {
		return entries.size();
	}
	
	public int getOctave(int index) {
		synchronized(entries) {
			int lastIndex = entries.size() - 1;
			if(index >= 0 && index <= lastIndex) {
		        return entries.get(index).octave;
			}
		}
		return 0;
	}

	public void setSecondaryTypeface(Typeface typeface) {
		secondaryTypeface = typeface;
	}

	public String getNoteName(int index) {
		return index < noteDisplayTable.length ? noteDisplayTable[index].name : "?";
	}
	
	public void setTertiaryTypeface(Typeface typeface) {
		tertiaryTypeface = typeface;
	}

	public String getNoteSymbol(int index) {
		return index < noteDisplayTable.length ? noteDisplayTable[index].symbol : "?";
	}
	
	public void sortEntries() {
		synchronized(entries) {
			Collections.sort(entries);
		}
	}
	
	public double maxOctaveGap() {
		synchronized(entries) {
			double diff = 0;
			boolean done = false;
			Iterator<FreqToNoteData> iter = entries.iterator();
			FreqToNoteData prev = null;
			int col = 0;
			while(!done && iter.hasNext()) {
				FreqToNoteData test = iter.next();
				if(null != test && null != prev) {
					// The gap is the log2 ratio between neighbours, so equal-tempered semitones
					// give about 0.0833.
					double d = Math.log(test.getFrequency() / prev.getFrequency()) / Math.log(2.0);
					diff = Math.max(d, diff);
					// The default table stops after its first pair and the tuner table after
					// thirteen pairs; when no positive gap is found, as with fewer than two
					// entries, 0.1 is returned.
					if(defaultMapping == this || (tunerMapping == this && col >= 12)) {
						done = true;
					}
					col++;
				}
				prev = test;
			}
			return 0.0 != diff ? diff : 0.1;
		}
	}
	
	public Typeface getPrimaryTypeface() {
		return primaryTypeface;
	}

	public Typeface getSecondaryTypeface() {
		return secondaryTypeface;
	}

	public Typeface getTertiaryTypeface() {
		return tertiaryTypeface;
	}
		
	private static class FrequencyComparator implements Comparator<Object> {

		@Override
		public int compare(Object item1, Object item2) {

			FreqToNoteData e1 = (FreqToNoteData) item1;
			FreqToNoteData e2 = (FreqToNoteData) item2;
			double diff = e1.getFrequency() - e2.getFrequency();
			// Never returns 0, so equal frequencies count as greater.
			return diff < 0 ? -1 : 1;
		}
	}

}

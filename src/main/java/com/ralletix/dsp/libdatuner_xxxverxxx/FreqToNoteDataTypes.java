/*
 * Note-table entries pair a frequency with a note index, octave and table position. The base class
 * reads its labels from the shared note display table. The subclasses either wrap negative note
 * indexes, hold labels set from outside, or prefer fixed instrument labels and fall back to the
 * base ones when those are null. Ordering and equality both go through frequency.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

public class FreqToNoteDataTypes {

	public static class FreqToNoteDataTemperament extends FreqToNoteData {
		private int wrappedOctave = 0;
		private int wrappedNoteIndex = 0;

		public FreqToNoteDataTemperament(double frequency, int octave, int noteIndex, int index) {
			setAll(frequency, index, noteIndex, octave);
			wrappedOctave = octave;
			wrappedNoteIndex = noteIndex;
			// A negative note index is moved into 0..11 by borrowing an octave, so note -3 in
			// octave 4 becomes note 9 in octave 3; the unwrapped values stay in the base fields.
			if(wrappedNoteIndex < 0) {
				wrappedNoteIndex = 12 + wrappedNoteIndex;
				wrappedOctave--;
			}
		}

		@Override
		protected void setAll(double frequency, int index, int noteNumber, int octave) {
			super.setAll(frequency, index, noteNumber, octave);
		}

		@Override
		public String getOctaveText() {
			int index = (wrappedNoteIndex >= 0 && wrappedNoteIndex < 12) ? wrappedNoteIndex : 0;
			return Integer.toString(FreqToNoteGlobals.displayedOctave(wrappedOctave, index));
		}

		@Override
		public String getNoteName() {
			FreqToNoteMapping.NoteDisplayInfo info = FreqToNoteMapping.getNoteDisplayInfo(wrappedNoteIndex);
			return null != info ? info.name : Integer.toString(wrappedNoteIndex);
		}
		
		@Override
		public String getSymbol() {
			FreqToNoteMapping.NoteDisplayInfo info = FreqToNoteMapping.getNoteDisplayInfo(wrappedNoteIndex);
			return null != info ? info.symbol : "";
		}
	}

	public static class FreqToNoteDataShell extends FreqToNoteData {
		private String noteName;
		private String symbol;
		private String octaveText;

		/**
		 * Labels are separate from copyFrom, which only copies frequency, position, note and
		 * octave, so a shell keeps its previous labels until this is called again.
		 */
		public void setLabels(String nname, String symb, String oct) {
			noteName = nname;
			symbol = symb;
			octaveText = oct;
		}

		@Override
		public String getNoteName() {
			return noteName;
		}
		
		@Override
		public String getOctaveText() {
			return octaveText;
		}
		
		@Override
		public String getSymbol() {
			return symbol;
		}
	}

	public static class FreqToNoteData implements Comparable<Object> {

		protected double frequency = 0.0;
		protected int index;
		protected int noteIndex = 0;
		protected int octave = 0;

		protected void setAll(double freq, int entryIndex, int notei, int oct) {
			frequency = freq;
			index = entryIndex;
			noteIndex = notei;
			octave = oct;
		}

		public int getIndex() {
			return index;
		}

		public void setFrequency(double frequency) {
			this.frequency = frequency;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void copyFrom(FreqToNoteData e) {
			setAll(e.frequency, e.index, e.noteIndex, e.octave);
		}

		/**
		 * Clears the entry.
		 */
		public void reset() {
			setAll(0.0, 0, 0, 0);
		}

		public double getFrequency() {
			return frequency;
		}

		public String getNoteName() {
			FreqToNoteMapping.NoteDisplayInfo info = FreqToNoteMapping.getNoteDisplayInfo(noteIndex);
			return null != info ? info.name : Integer.toString(noteIndex);
		}

		@Override
		public int compareTo(Object another) {
			if(! (another instanceof FreqToNoteData)) throw new ClassCastException("A FreqToNoteData object expected.");
			// The difference in hertz is scaled by 1000 and truncated, so entries less than 0.001
			// Hz apart compare as equal; for example, 440.0005 against 440.0 gives 0.
			return (int)((getFrequency() - ((FreqToNoteData)another).getFrequency())*1000.0);
		}

		public String getOctaveText() {
			// A note index outside 0..11 is treated as 0 when working out the displayed octave.
			int index = (noteIndex >= 0 && noteIndex < 12) ? noteIndex : 0;
			return Integer.toString(FreqToNoteGlobals.displayedOctave(octave, index));
		}

		public String getSymbol() {
			FreqToNoteMapping.NoteDisplayInfo info = FreqToNoteMapping.getNoteDisplayInfo(noteIndex);
			return null != info ? info.symbol : "";
		}

		@Override
		public boolean equals(Object o) {
			// Equality means a compareTo frequency match, and an argument that is not an entry
			// throws ClassCastException instead of returning false.
			return compareTo(o) == 0;
		}
	}

	public static class FreqToNoteDataInstrument extends FreqToNoteData {

		String noteName;
		String octaveText;
		String symbol;

		public FreqToNoteDataInstrument(double frequency, int index, int noteNum, int octave, String noteNameText,
										String symbolText, String octText) {
			super.setAll(frequency, index, noteNum, octave);
			noteName = noteNameText;
			octaveText = octText;
			symbol = symbolText;
		}

		@Override
		public double getFrequency() {
			// A negative frequency is reported as 1000.0, which also affects sorting, since
			// compareTo reads getFrequency.
			return frequency < 0 ? 1000.0 : frequency;
		}

		@Override
		public String getNoteName() {
			return noteName != null ? noteName : super.getNoteName();
		}
		
		@Override
		public String getOctaveText() {
			return octaveText != null ? octaveText : super.getOctaveText();
		}
		
		@Override
		public String getSymbol() {
			return symbol != null ? symbol : super.getSymbol();
		}
	}
}

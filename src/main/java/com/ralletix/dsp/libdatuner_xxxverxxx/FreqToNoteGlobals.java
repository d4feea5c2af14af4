/*
 * Process-wide tuning state is held in static fields: the reference frequency, a temperament
 * offset in semitones and an octave display offset. All three are read from DspParams when init
 * runs and refreshed on later notifications. pitchRatio maps frequencies at the current reference
 * onto a table built around 440 Hz, and invPitchRatio maps them back. The native layer is told the
 * new reference only when that ratio changes.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

import com.cyrolin.dsp.dspnative.NativeMethods;

public class FreqToNoteGlobals implements DspParams.NotificationReceiver {

	public static double referenceFrequency = 440.0;	
	public static double pitchRatio = 1.0;
	public static double invPitchRatio = 1.0/pitchRatio;
	public static int temperamentOffset=0;
	public static double temperamentScale = 1.0;
	public static int configOffset = 0;	
	public static int centerNote = NoteConverter.notesT.C.ordinal();
	public static final double invLog2 = 1 / Math.log(2);
	
	public static final double centsScale =
			(Math.log(5.0) + Math.log(2.0)) * Math.log(2.0);

	private static FreqToNoteGlobals instance = null;

	private FreqToNoteGlobals(DspParams params) {
		DspParams.DspParam referenceFrequencyParam = params.register(new DspParams.KeySpec("ref_freq", 0), this);
		if(null != referenceFrequencyParam) {
			setReferenceFrequency(referenceFrequencyParam.value.getValue());	
		}
		DspParams.DspParam temperamentParam = params.register(new DspParams.KeySpec("ref_freq", 1), this);
		if(null != temperamentParam) {
			setTemperamentOffset(temperamentParam.value.getIntValue());
		}
		DspParams.DspParam appConfigParam = params.register(new DspParams.KeySpec("app_config", 2), this);
		if(null != appConfigParam) {
			configOffset = appConfigParam.value.getIntValue();
		}
	}
	
	public static double getReferenceFrequency() {
		// For example, a reference of 440 with an offset of 2 gives 440 * 2^(2/12), about 493.88
		// Hz.
		return referenceFrequency * temperamentScale;
	}
	
	public static int nearestNoteIndex(double freq) {
		// This is the rounded semitone distance from the effective reference; the note and octave
		// split below recombines to that same number, so 220 Hz at reference 440 gives -12, split
		// as note 0, octave -1.
		double offsetInHalfSteps = Math.log(freq * (1.0/getReferenceFrequency()))*12.0*invLog2;
		int roundedOffsetInHalfSteps = (int)(double)Math.round(offsetInHalfSteps);
		int noteIndex = roundedOffsetInHalfSteps % 12;
		int octave = roundedOffsetInHalfSteps/12;
		if(noteIndex < 0) {
			noteIndex = 12 + noteIndex;
			octave--;
		}
		return noteIndex + octave*12;		
	}
	
	public static int displayedOctave(int octave, int noteIndex) {
		// For example, with a nonzero centerNote of 3 and configOffset 0, octave 4 shows as 4 for
		// note 1 and as 5 for note 5.
		int displayed = (0 == centerNote) ? configOffset + octave : configOffset + octave + 1;
		if(0 != centerNote) {
			if(noteIndex < centerNote) {
				displayed--;
			}
		}
		return displayed;
	}
	
	public static FreqToNoteGlobals init(DspParams params) {
		instance = new FreqToNoteGlobals(params);
		return instance;
	}
	
	private static void setTemperamentOffset(int newOffset) {
		temperamentOffset = newOffset;
		temperamentScale = Math.pow(2.0, ((double)temperamentOffset)/12.0);
		double oldRatio = pitchRatio;
		// The ratio is taken against the new effective reference, so 442 Hz gives 440/442.
		pitchRatio = 440.0/getReferenceFrequency();
		if(oldRatio != pitchRatio) {
			invPitchRatio = 1.0/pitchRatio;
			NativeMethods.changeRefFreq(getReferenceFrequency());
		}
	}
	
	private static void setReferenceFrequency(double refFreq) {
		FreqToNoteGlobals.referenceFrequency = refFreq;
		double oldRatio = pitchRatio;
		pitchRatio = 440.0/getReferenceFrequency();
		if(oldRatio != pitchRatio) {
			invPitchRatio = 1.0/pitchRatio;
			NativeMethods.changeRefFreq(getReferenceFrequency());
		}
	}

	@Override
	public void onParamChanged(DspParams params, DspParams.DspParam param) {
		if(param.getKey().equals("ref_freq")) {
			switch(param.index) {
				case 0:
					setReferenceFrequency(param.value.getValue());
					break;
				case 1:
					setTemperamentOffset(param.value.getIntValue());
					break;
				default:
					break;
			}
		} else if(param.getKey().equals("app_config")) {
			switch(param.index) {
				case 2:
					configOffset = param.value.getIntValue();
					break;
			}
		}
	}
	
}

/*
 * Fills a short buffer from a table signal generator and returns how many samples were produced;
 * when an envelope is set and enabled, it scales the buffer in place.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

public class FmSynth implements AudioSource {

	private EnvelopeGen envelope;
	private boolean envelopeEnabled;
	private TableSignalGen signalGen;

	public FmSynth(TableSignalGen signalGen) {
		this.signalGen = signalGen;
	}
	
	@Override
	public int read(short audioData[], int offsetInShorts, int sizeInShorts) {
		return generate(audioData, offsetInShorts, sizeInShorts);
	}

	public int generate(short[] out, int offset, int count) {
		int limit = Math.min(out.length - offset, count);
		int totalFilled = 0;
		// without an envelope pass the whole block counts as filled
		int numFilled = limit;
		boolean doneGenerating = false;
		while(!doneGenerating && totalFilled < limit) {
			signalGen.fillSamples(out, offset + totalFilled, limit - totalFilled);
			if(envelope != null) {
				if(envelopeEnabled) {
					numFilled = envelope.render(out, offset + totalFilled, limit - totalFilled);
					// A short render means the envelope ran out; for example, asking for 256 and
					// getting 100 ends the loop and returns 100.
					doneGenerating |= numFilled != limit - totalFilled;
				}
			}
			totalFilled += numFilled;
		}
		return totalFilled;
	}

}

package com.ralletix.dsp.libdatuner_xxxverxxx;

import java.util.Arrays;

/**
 * Applies a piecewise envelope in place: each sample is multiplied by a Q16 gain that is reset at
 * every node and stepped every stepInterval samples between nodes.
 */
public class EnvelopeGen {

	int totalLength; // end position in samples
	int[] nodeTimes; // node positions in samples
	int[] levels; // node levels
	boolean[] logScaleFlags; // true means use log scaling
	
	int position; // current position in samples
	int nextUpdate; // position to start next update
	int stepInterval;
	boolean enabled;
	int currentLevel; // Q16 fixed-point gain
	int nodeCount;
	int nodeIndex;
	int[] nodeSlopes; // depending on log scale flag, holds either log scale ratios or linear step sizes

	/**
	 * Only the first non-null buffer is used, checked in the order double, int, short. Returns the
	 * samples scaled before the envelope ended; the zero-filled tail past totalLength is not
	 * counted.
	 */
	private int renderInto(double[] doubleOut, int[] intOut, short[] shortOut, int offset, int count) {
		int total = 0;
		if(enabled) {
			int i = offset;
			int end = i + count;
			if(doubleOut != null) {
				// Never write past the chosen buffer, whatever count was asked for.
				end = Math.min(end, doubleOut.length);
			} else if(intOut != null) {
				end = Math.min(end, intOut.length);
			} else if(shortOut != null) {
				end = Math.min(end, shortOut.length);
			}
			while(i < end) {
                // handle case where current position is beyond end position
                if(position >= totalLength) {    // if beyond end, fill w/ zeros
	                // Once position is pinned at totalLength every later call lands here, so a
	                // finished envelope silences the rest of the buffer.
	                if(end - i > 0) {
	                    if(doubleOut != null) {
		                    Arrays.fill(doubleOut, i, end, 0);
	                    } else if(intOut != null) {
		                    Arrays.fill(intOut, i, end, 0);
	                    } else if(shortOut != null) {
		                    Arrays.fill(shortOut, i, end, (short)0);
	                    }
                    }
                    i = end;
                    continue;
                }

                int lastNodeIndex = nodeIndex;  // hold the current node index
                int nextNodeIndex = nodeIndex + 1;
                int samplesToNode = nodeTimes[nextNodeIndex] - position;
				int samplesToUpdate = nextUpdate - position;
                // Stop the block at the buffer end, the next node or the next slope update,
                // whichever comes first, so the gain stays constant inside it.
                int samplesToProcess = Math.min(Math.min(end - i, samplesToNode), samplesToUpdate);
				if(doubleOut != null) {
					// Q16 to double, where 65536 is 1.0; for example a level of 32768 gives 0.5.
					double levelScale = currentLevel * (1.0 / 65536.0);
					for(int j = samplesToProcess; j > 0; j--) {
						doubleOut[i] *= levelScale;
						i++;
					}
				} else if(intOut != null) {
					for(int j = samplesToProcess; j > 0; j--) {
						// Q16 multiply with rounding
						intOut[i] = (int) ((long) (32768 + intOut[i] * currentLevel) >> 16);
						i++;
					}
				} else if(shortOut != null) {
					for(int j = samplesToProcess; j > 0; j--) {
						// Same rounding as the int path; for example sample 1000 at level 32768
						// gives 32800768 >> 16 = 500.
						shortOut[i] = (short) ((long) (32768 + shortOut[i] * currentLevel) >> 16);
						i++;
					}
				}

                // update position and check if positioned at a node
                position += samplesToProcess;
                total += samplesToProcess;
                if(position >= nodeTimes[nextNodeIndex]) {   // at a node
                    nodeIndex = nodeIndex + 1;

                    // Reaching the last node or totalLength ends the envelope: the gain drops to 0
                    // and position is pinned at the end.
                    if(nodeIndex == nodeCount || position >= totalLength) {
                        currentLevel = 0;
                        nextUpdate = 0;
                        position = totalLength;
                    } else {
                        // nextNodeIndex now equals nodeIndex, so this is the level of the node
                        // just reached.
                        currentLevel = levels[nextNodeIndex];
                        nextUpdate = position + stepInterval;
                    }

                } else if(position >= nextUpdate) { // if at update interval, apply envelope slope or log increment
                    if(logScaleFlags[lastNodeIndex]) { // using log env
                        // A log slope is a Q16 ratio applied once per step; for example a slope of
                        // 32768 halves the level on each update.
                        currentLevel = (int) ((32768 + (long) currentLevel * nodeSlopes[lastNodeIndex]) >> 16);
                    } else { // using linear env
                        currentLevel += nodeSlopes[lastNodeIndex];
                    }
                    nextUpdate = position + stepInterval;
                }
			}
		}
		
		return total;
	}
	
	public int render(short[] out, int offset, int count) {
		// When disabled, the buffer is left untouched and 0 is returned.
		return (!enabled) ? 0 : renderInto(null, null, out, offset, Math.min(out.length, count));
	}
}

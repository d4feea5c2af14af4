/*
 * Splits the range 0 to 1 into segments sized by an ascending edge list starting at 0, and reports
 * which part of each segment a fractional span covers. The constructor turns the edges into
 * integer starts and lengths on a fixed scale of 0x80000 units; forEachSegment maps the span onto
 * that scale, finds the segment holding its start and walks forward, wrapping from the last
 * segment to the first.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

public class Segmentizer {
	public interface SegmentRunnable {
		void onSegment(int segment, float relativeStartFraction, float relativeEndFraction);
	}

	private class Segment {
		int start;
		int length;
	}

	private Segment[] segments;
	private float totalLength;
	private int segmentCount;

	public Segmentizer(float[] edges) {
		checkCondition(0f == edges[0]);
		segmentCount = edges.length - 1;
		totalLength = edges[segmentCount];

		segments = new Segment[segmentCount];
		int k;
		for (k = 0; k < segmentCount; ++k) {
			segments[k] = new Segment();
		}

		// Segment bounds are stored in a fixed range of 0x80000 units
		float scalar = 0x80000 / totalLength;
		for (k = 0; k < segmentCount; ++k) {
			segments[k].start = Math.round(scalar * edges[k]);
			segments[k].length = Math.round(scalar * (edges[k + 1] - edges[k]));
		}
	}

	/**
	 * Scans from the last segment down and returns the first whose start is at or below the value.
	 */
	private int findSegment(int scaled) {
		int k;
		for (k = segmentCount - 1; k >= 0; --k) {
			if (scaled >= segments[k].start) {
				return k;
			}
		}
		checkCondition(false);
		return 0;
	}

	private void checkCondition(boolean b) {
	}

	/**
	 * Spans wrap past 1, so an end below the start runs through the last segment back into the
	 * first, and equal ends, including 0 and 1, report nothing. With edges {0, 1, 3}, the span 0.5
	 * to 1.0 falls wholly in segment 1 and is reported as 0.25 to 1.0 of it.
	 */
	public void forEachSegment(float startFraction, float endFraction, SegmentRunnable runnable)
	{
		checkCondition(startFraction >= 0 && startFraction <= 1.0);
		checkCondition(endFraction >= 0 && endFraction <= 1.0);

		int startScaled = Math.round(0x80000 * startFraction);
		int endScaled = Math.round(0x80000 * endFraction);
		startScaled &= 0x7ffff;
		endScaled &= 0x7ffff;
		int totalLengthScaled = (endScaled - startScaled) & 0x7ffff;
		checkCondition(totalLengthScaled >= 0);
		checkCondition(totalLengthScaled < 0x80000);

		int startSegment = findSegment(startScaled);
		checkCondition(startScaled >= segments[startSegment].start);

		int segmentPos;
		int processedLength;
		while (totalLengthScaled > 0) {
			checkCondition(startScaled >= segments[startSegment].start);
			segmentPos = startScaled - segments[startSegment].start;
			processedLength = Math.min(segments[startSegment].length - segmentPos,
			                           totalLengthScaled);
			float segmentSpan = segments[startSegment].length;
			float inverseLength = 1.0f / segmentSpan;
			runnable.onSegment(startSegment,
			                   segmentPos * inverseLength,
			                   (segmentPos + processedLength) * inverseLength);
			totalLengthScaled -= processedLength;
			if (totalLengthScaled > 0) {
				startSegment = (startSegment + 1) % segmentCount;
				startScaled = segments[startSegment].start;
			}
		}
	}
}

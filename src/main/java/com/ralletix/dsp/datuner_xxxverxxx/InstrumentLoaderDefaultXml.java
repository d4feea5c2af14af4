package com.ralletix.dsp.datuner_xxxverxxx;

/**
 * Holds the built-in instrument set that InstrumentLoader parses, as one XML string. Elements nest
 * as instruments > instrument > type > tuning > note; instrument, type and tuning carry a "name",
 * and each note gives its pitch in the "note" attribute as a letter, an optional '#' and an octave
 * number as the tuner displays it, so E2 is the low guitar string (see
 * InstrumentLoaderElements.Note). Being final, it cannot be subclassed.
 */
public final class InstrumentLoaderDefaultXml
{
	static final String XML =
		"<instruments>" +
		"<instrument name=\"Guitar\">" +
			"<type name=\"6-string\">" +
				"<tuning name=\"Standard\">" +
					"<note note=\"E2\"/><note note=\"A2\"/><note note=\"D3\"/>" +
					"<note note=\"G3\"/><note note=\"B3\"/><note note=\"E4\"/>" +
				"</tuning>" +
				"<tuning name=\"Drop D\">" +
					"<note note=\"D2\"/><note note=\"A2\"/><note note=\"D3\"/>" +
					"<note note=\"G3\"/><note note=\"B3\"/><note note=\"E4\"/>" +
				"</tuning>" +
			"</type>" +
		"</instrument>" +
		"<instrument name=\"Bass\">" +
			"<type name=\"4-string\">" +
				"<tuning name=\"Standard\">" +
					"<note note=\"E1\"/><note note=\"A1\"/><note note=\"D2\"/><note note=\"G2\"/>" +
				"</tuning>" +
			"</type>" +
		"</instrument>" +
		"<instrument name=\"Violin\">" +
			"<type name=\"4-string\">" +
				"<tuning name=\"Standard\">" +
					"<note note=\"G3\"/><note note=\"D4\"/><note note=\"A4\"/><note note=\"E5\"/>" +
				"</tuning>" +
			"</type>" +
		"</instrument>" +
		"<instrument name=\"Ukulele\">" +
			"<type name=\"Soprano\">" +
				"<tuning name=\"Standard\">" +
					"<note note=\"G4\"/><note note=\"C4\"/><note note=\"E4\"/><note note=\"A4\"/>" +
				"</tuning>" +
			"</type>" +
		"</instrument>" +
		"</instruments>";
}

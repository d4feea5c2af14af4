/*
 * Holds fixed tables of note labels, one array per naming scheme, each with twelve NoteDisplayInfo
 * entries ordered by semitone from A upward, so position n is n semitones above A. Every entry
 * pairs a base name with a suffix string and passes true as the third argument; the suffix is
 * empty for naturals. The schemes cover English letters with sharps, flats or a mix, solfège with
 * Ut or Do for C and Si or Ti for B, syllable systems that carry the alteration inside the
 * syllable, and German letters with H and is/es endings. Nothing here chooses a table, and the
 * static arrays are the only state.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;

/**
 * All fields are public static final arrays with the same length and order, so one position names
 * the same pitch in every table. Position 3 is C, written C, Ut or Do, and position 2 is B,
 * written B, Si, Ti or H. The final modifier fixes only the array reference, so a slot replaced
 * anywhere is seen by every reader of that shared array. The mixed English table uses sharps only
 * at C and F, and flats at B, E and A.
 */
public class Notations {
    // English notations
    public static final FreqToNoteMapping.NoteDisplayInfo[] englishNotesMixed = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("A", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("B", "b", true),
            new FreqToNoteMapping.NoteDisplayInfo("B", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C", "#", true),
            new FreqToNoteMapping.NoteDisplayInfo("D", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("E", "b", true),
            new FreqToNoteMapping.NoteDisplayInfo("E", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F", "#", true),
            new FreqToNoteMapping.NoteDisplayInfo("G", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("A", "b", true)
    };

    /**
     * Sharps sit at positions 1, 4, 6, 9 and 11, and each reuses the letter below with the suffix
     * "#". For example, position 4 counts A, A#, B, C, C# and so gives C#. The solfège sharp
     * tables below use these same five positions and the same suffix, so they line up entry for
     * entry with this one.
     */
    public static final FreqToNoteMapping.NoteDisplayInfo[] englishNotesSharp = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("A", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("A", "#", true),
            new FreqToNoteMapping.NoteDisplayInfo("B", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C", "#", true),
            new FreqToNoteMapping.NoteDisplayInfo("D", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("D", "#", true),
            new FreqToNoteMapping.NoteDisplayInfo("E", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F", "#", true),
            new FreqToNoteMapping.NoteDisplayInfo("G", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("G", "#", true)
    };

    /**
     * Flats sit at positions 1, 4, 6, 9 and 11, and each uses the letter above with a lowercase
     * "b" suffix, so position 1 is "B" plus "b". The flat at position 1 and the natural at
     * position 2 share the name "B" and differ only in the suffix field. The solfège flat tables
     * and the tonic sol-fa table below use the same five altered positions.
     */
    public static final FreqToNoteMapping.NoteDisplayInfo[] englishNotesFlat = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("A", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("B", "b", true),
            new FreqToNoteMapping.NoteDisplayInfo("B", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("D", "b", true),
            new FreqToNoteMapping.NoteDisplayInfo("D", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("E", "b", true),
            new FreqToNoteMapping.NoteDisplayInfo("E", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("G", "b", true),
            new FreqToNoteMapping.NoteDisplayInfo("G", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("A", "b", true)
    };

    // -------------------- FLAT (A-based) --------------------
    // Uses lower 'b' for flats
    public static final FreqToNoteMapping.NoteDisplayInfo[] solfegeFlatNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true),   // A
            new FreqToNoteMapping.NoteDisplayInfo("Si",  "b", true),  // Bb
            new FreqToNoteMapping.NoteDisplayInfo("Si",  "", true),   // B
            new FreqToNoteMapping.NoteDisplayInfo("Ut",  "", true),   // C
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "b", true),  // Db
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true),   // D
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "b", true),  // Eb
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true),   // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true),   // F
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "b", true),  // Gb
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true),   // G
            new FreqToNoteMapping.NoteDisplayInfo("La",  "b", true)   // Ab
    };

    // -------------------- SHARP (A-based) --------------------
    // Uses '#' for sharps
    public static final FreqToNoteMapping.NoteDisplayInfo[] solfegeLaSharpNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true), // A
            new FreqToNoteMapping.NoteDisplayInfo("La",  "#", true), // A#
            new FreqToNoteMapping.NoteDisplayInfo("Si",  "", true), // B
            new FreqToNoteMapping.NoteDisplayInfo("Ut",  "", true), // C
            new FreqToNoteMapping.NoteDisplayInfo("Ut",  "#", true), // C#
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true), // D
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "#", true), // D#
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true), // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true), // F
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "#", true),// F#
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true), // G
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "#", true) // G#
    };

    /**
     * Every suffix here is empty. The five raised positions 1, 4, 6, 9 and 11 get their own
     * syllables, Li, Di, Ri, Fi and Si, instead of a "#". The text Si sits at position 11 in this
     * table but at position 2 in the Si-based solfège tables, so a label string alone does not
     * show which table or which pitch it came from.
     */
    public static final FreqToNoteMapping.NoteDisplayInfo[] sargamNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true), // A
            new FreqToNoteMapping.NoteDisplayInfo("Li",  "", true), // A#
            new FreqToNoteMapping.NoteDisplayInfo("Ti",  "", true), // B
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "", true), // C
            new FreqToNoteMapping.NoteDisplayInfo("Di",  "", true), // C#
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true), // D
            new FreqToNoteMapping.NoteDisplayInfo("Ri",  "", true), // D#
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true), // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true), // F
            new FreqToNoteMapping.NoteDisplayInfo("Fi",  "", true), // F#
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true), // G
            new FreqToNoteMapping.NoteDisplayInfo("Si",  "", true)  // G#
    };

    /**
     * As in the table above, every suffix is empty. Here the altered positions take the syllables
     * Te, Ra, Me, Se and Le, which match the flats of englishNotesFlat entry for entry: position 1
     * is Te where that table has "B" with "b", and position 11 is Le where it has "A" with "b".
     */
    public static final FreqToNoteMapping.NoteDisplayInfo[] tonicSolfaNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true), // A
            new FreqToNoteMapping.NoteDisplayInfo("Te",  "", true), // Bb
            new FreqToNoteMapping.NoteDisplayInfo("Ti",  "", true), // B
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "", true), // C
            new FreqToNoteMapping.NoteDisplayInfo("Ra",  "", true), // Db
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true), // D
            new FreqToNoteMapping.NoteDisplayInfo("Me",  "", true), // Eb
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true), // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true), // F
            new FreqToNoteMapping.NoteDisplayInfo("Se",  "", true), // Gb
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true), // G
            new FreqToNoteMapping.NoteDisplayInfo("Le",  "", true)  // Ab
    };

// -------------------- FLAT (Ti-based) --------------------
// Ti for B, Do for C, with flats
    public static final FreqToNoteMapping.NoteDisplayInfo[] solfegeTiFlatNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true),   // A
            new FreqToNoteMapping.NoteDisplayInfo("Ti",  "b", true),  // Bb
            new FreqToNoteMapping.NoteDisplayInfo("Ti",  "", true),   // B
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "", true),   // C
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "b", true),  // Db
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true),   // D
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "b", true),  // Eb
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true),   // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true),   // F
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "b", true),  // Gb
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true),   // G
            new FreqToNoteMapping.NoteDisplayInfo("La",  "b", true)   // Ab
    };

// -------------------- SHARP (Ti-based) --------------------
// Ti for B, Do for C, with sharps
    public static final FreqToNoteMapping.NoteDisplayInfo[] solfegeTiSharpNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true),  // A
            new FreqToNoteMapping.NoteDisplayInfo("La",  "#", true), // A#
            new FreqToNoteMapping.NoteDisplayInfo("Ti",  "", true),  // B
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "", true),  // C
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "#", true), // C#
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true),  // D
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "#", true), // D#
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true),  // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true),  // F
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "#", true), // F#
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true),  // G
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "#", true)  // G#
    };

    /**
     * Position 2 uses H in place of B, and no entry in this table is named B. Sharps append "is"
     * to the letter below, so position 1 is A plus "is" and position 9 is F plus "is". These fall
     * in the same five positions as the English sharp table.
     */
    public static final FreqToNoteMapping.NoteDisplayInfo[] germanSharpNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("A", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("A",  "is", true),
            new FreqToNoteMapping.NoteDisplayInfo("H",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C",  "is", true),
            new FreqToNoteMapping.NoteDisplayInfo("D", "", true),
            new FreqToNoteMapping.NoteDisplayInfo("D",  "is", true),
            new FreqToNoteMapping.NoteDisplayInfo("E",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F",  "is", true),
            new FreqToNoteMapping.NoteDisplayInfo("G",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("G",  "is", true)
    };

    /**
     * Position 1 is a plain B with an empty suffix, standing where the English flat table has B
     * with "b", and position 2 is H. The flat suffix is not the same on every entry: D and G take
     * "es" at positions 4 and 9, while E and A take only "s" at positions 6 and 11. So the flat
     * entries carry two different suffix strings.
     */
    public static final FreqToNoteMapping.NoteDisplayInfo[] germanFlatNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("A",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("B",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("H",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("C",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("D",  "es", true),
            new FreqToNoteMapping.NoteDisplayInfo("D",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("E",  "s", true),
            new FreqToNoteMapping.NoteDisplayInfo("E",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("F",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("G",  "es", true),
            new FreqToNoteMapping.NoteDisplayInfo("G",  "", true),
            new FreqToNoteMapping.NoteDisplayInfo("A",  "s", true)
    };

    // Si for B, Do for C, with flats
    public static final FreqToNoteMapping.NoteDisplayInfo[] solfegeLaFlatNotes = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true),    // A
            new FreqToNoteMapping.NoteDisplayInfo("Si",  "b", true),   // Bb
            new FreqToNoteMapping.NoteDisplayInfo("Si",  "", true),    // B
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "", true),    // C
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "b", true),   // Db
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true),    // D
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "b", true),   // Eb
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true),    // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true),    // F
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "b", true),   // Gb
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true),    // G
            new FreqToNoteMapping.NoteDisplayInfo("La",  "b", true)    // Ab
    };

    // Si for B, Do for C, with sharps
    public static final FreqToNoteMapping.NoteDisplayInfo[] solfegeLaSharpNotesAlt = new FreqToNoteMapping.NoteDisplayInfo[] {
            new FreqToNoteMapping.NoteDisplayInfo("La",  "", true), // A
            new FreqToNoteMapping.NoteDisplayInfo("La",  "#", true), // A#
            new FreqToNoteMapping.NoteDisplayInfo("Si",  "", true), // B
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "", true), // C
            new FreqToNoteMapping.NoteDisplayInfo("Do",  "#", true), // C#
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "", true), // D
            new FreqToNoteMapping.NoteDisplayInfo("Re",  "#", true), // D#
            new FreqToNoteMapping.NoteDisplayInfo("Mi",  "", true), // E
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "", true), // F
            new FreqToNoteMapping.NoteDisplayInfo("Fa",  "#", true), // F#
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "", true), // G
            new FreqToNoteMapping.NoteDisplayInfo("Sol", "#", true)  // G#
    };
}

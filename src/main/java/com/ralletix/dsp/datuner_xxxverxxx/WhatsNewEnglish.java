/*
 * Builds the release notes by appending version blocks, newest first, for every version after
 * nFrom. It stops once nHistorySize blocks have been added. Each test compares nFrom with a bound
 * just under the version, so nFrom 3.74 with room for 5 adds the 3.80 and 3.77 blocks and skips
 * 3.74.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

public class WhatsNewEnglish {
    /**
     * Appends the 'What's New' entries for versions after the specified one,
     * at most nHistorySize entries.
     */

    public static void appendWhatsNew(StringBuffer buffer, int nHistorySize, float nFrom) {
        // If nHistorySize is zero or negative, no condition holds and the buffer is left
        // unchanged.
        if (nHistorySize > 0 && nFrom <= 3.799F) {
            buffer.append("\n\n==WHAT'S NEW IN 3.80==\n (2017/8/8)\n\n-Optimized audio startup.\n-Optimized pitch pipe startup.\n-Removed extraneous processing from analysis and drawing.\n-Squashed bugs.");
            // The count is a local copy, so the caller's value is not changed.
            --nHistorySize;
        }
        if (nHistorySize > 0 && nFrom <= 3.769F) {
            buffer.append("\n\n==WHAT'S NEW IN 3.77==\n (2017/8/7)\n\n-Fix some crashes reported after updating to Marshmallow APIs");
            --nHistorySize;
        }
        if (nHistorySize > 0 && nFrom <= 3.739F) {
            // This block is assembled from several appends but counts as one entry.
            buffer.append("\n\n==WHAT'S NEW IN 3.74==\n (2017/8/2)\n\n-Update build system to use latest from Google. ");
            buffer.append("Unfortunately, this change eliminates devices running Android 2.2 and older.\n");
            buffer.append("-Update to support Marshmallow Permissions API.\n");
            buffer.append("-Fix swiping on main screen, so the pitch pipe and the signal strength can be hidden/shown by swiping.\n");
            buffer.append("-Use latest floating point Audio API on devices supporting marshmallow or higher.");
            --nHistorySize;
        }
        if (nHistorySize > 0 && nFrom <= 3.719F) {
            buffer.append("\n\n==WHAT'S NEW IN 3.72==\n (2017/3/4)\n");
            buffer.append("-[Pro] Use list for temperaments selection, replacing the big knob.\n");
            buffer.append("-Bug fixes.");
            --nHistorySize;
        }
    }
}

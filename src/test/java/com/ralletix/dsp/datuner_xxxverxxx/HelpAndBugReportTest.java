/*
 * Checks two options menu items. Help shows an about dialog whose neutral button opens the online
 * help page. The bug report item asks for confirmation, then offers an e-mail through a chooser.
 * choose fills the tuner's options menu into a RoboMenu and performs the item with the wanted
 * title through the window, failing the test when no title matches.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpAndBugReportTest {
    /** Options item "Help": the about text; "More help online" opens the help page. */
    @Test
    public void helpShowsAboutAndOpensOnlineHelp() {
        TunerDriver d = new TunerDriver().start();
        choose(d.tuner, "Help");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DaTuner Pro help", shadowOf(about).getTitle().toString());
        String text = shadowOf(about).getMessage().toString();
        // The message is passed to assertTrue so that a failure prints the whole dialog text.
        assertTrue(text, text.contains(d.tuner.getString(R.string.about_body_pitchpipe)));
        StartTest.click(about, AlertDialog.BUTTON_NEUTRAL);
        Intent help = shadowOf(d.tuner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.tuner-app.example/?page_id=18", help.getDataString());
        d.stop();
    }

    /** Options item "Bug reports / feature requests": confirmation, then an e-mail to send. */
    @Test
    public void bugReportConfirmsThenSendsEmail() {
        TunerDriver d = new TunerDriver().start();
        choose(d.tuner, "Bug reports / feature requests");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Report bugs or request features?", shadowOf(confirm).getMessage().toString());
        StartTest.click(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(d.tuner).getNextStartedActivity();
        // The send intent is wrapped in a chooser, so it is read back from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        // The recipient list must hold exactly one address.
        assertArrayEquals(new String[] {"contact@tuner-app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("DaTuner bug report / feature request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        d.stop();
    }

    /** Picks the options menu item with this title, as the window's menu panel does. */
    static void choose(DaTunaTuner tuner, String title) {
        // onCreateOptionsMenu fills a fresh RoboMenu and must return true, as it must for the menu
        // to be shown.
        Menu menu = new RoboMenu(tuner);
        assertTrue(tuner.onCreateOptionsMenu(menu));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                // Performing the item through the options panel goes the way a real menu selection
                // does, and true means it was handled.
                assertTrue(tuner.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item.getItemId(), 0));
                return;
            }
        }
        // Reaching here means no item's title matched.
        throw new AssertionError("no options item " + title);
    }
}

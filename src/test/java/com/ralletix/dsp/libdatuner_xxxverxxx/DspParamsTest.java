package com.ralletix.dsp.libdatuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DspParamsTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("params", 0);
    private final DspParams.KeySpec reference = new DspParams.KeySpec("ref_freq", 0);

    /** Numbers, strings and arrays saved come back into a fresh set; a stored value out of range is clamped. */
    @Test
    public void savedValuesLoadBackClamped() {
        DspParams saved = new DspParams();
        saved.setDouble(reference, 442.5);
        saved.setInt(new DspParams.KeySpec("app_config", 2), 3);
        saved.setString(new DspParams.KeySpec("temperament", 1), "Guitar");
        saved.findParam("serialization", 0).getIntArray()[7] = 99;
        saved.save(prefs);
        prefs.edit().putInt("DSPP&14,&app_config&i&", 1000).commit();

        DspParams loaded = new DspParams();
        assertTrue(loaded.load(prefs));
        assertEquals(442.5, loaded.getDoubleValue(reference), 0);
        assertEquals(3, loaded.getIntValue(new DspParams.KeySpec("app_config", 2)));
        assertEquals("Guitar", loaded.findParam("temperament", 1).getString());
        assertEquals(99, loaded.findParam("serialization", 0).getIntArray()[7]);
        assertEquals(60, loaded.getIntValue(new DspParams.KeySpec("app_config", 14)));
    }

    /** Values saved under another parameter database version are not loaded. */
    @Test
    public void otherDatabaseVersionIsNotLoaded() {
        DspParams saved = new DspParams();
        saved.setDouble(reference, 442.5);
        saved.save(prefs);
        prefs.edit().putInt("DSPP&0,&aaa_db_ver&i&", 13).commit();

        DspParams loaded = new DspParams();
        assertFalse(loaded.load(prefs));
        assertEquals(440, loaded.getDoubleValue(reference), 0);
    }
}

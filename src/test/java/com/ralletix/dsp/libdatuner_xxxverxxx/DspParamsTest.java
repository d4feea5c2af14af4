package com.ralletix.dsp.libdatuner_xxxverxxx;

import static org.junit.Assert.assertArrayEquals;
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

    /** A parameter set to always notify tells its receivers of a set to the same value; a plain one does not. */
    @Test
    public void alwaysNotifyHearsEverySet() {
        DspParams params = new DspParams();
        params.setSyncNotify(true);
        DspParams.DspParam always = params.findParam("app_state", 0), plain = params.findParam("ref_freq", 0);
        always.setAlwaysNotify(true);
        int[] heard = new int[2];
        DspParams.NotificationReceiver alwaysReceiver = (p, param) -> heard[0]++, plainReceiver = (p, param) -> heard[1]++;
        always.addReceiver(alwaysReceiver);
        plain.addReceiver(plainReceiver);
        always.setValue(always.value.getValue());
        plain.setValue(plain.value.getValue());
        assertArrayEquals(new int[] {1, 0}, heard);
    }

    /** A receiver registered before its parameter exists hears the first set of it. */
    @Test
    public void receiverRegisteredFirstHearsLaterSet() {
        DspParams params = new DspParams();
        params.setSyncNotify(true);
        DspParams.KeySpec spec = new DspParams.KeySpec("new_param", 0);
        int[] heard = new int[1];
        DspParams.NotificationReceiver receiver = (p, param) -> heard[0]++;
        params.register(spec, receiver);
        params.setInt(spec, 5);
        assertEquals(1, heard[0]);
    }

    /** The double getter with a default gives the stored value; the default only for a new parameter. */
    @Test
    public void doubleGetterKeepsStoredValue() {
        DspParams params = new DspParams();
        params.setDouble(reference, 442.5);
        assertEquals(442.5, params.getDouble("ref_freq", 0, 440), 0);
        assertEquals(442.5, params.getDoubleValue(reference), 0);
        assertEquals(3.5, params.getDouble("new_double", 0, 3.5), 0);
    }

    /** A string parameter reads as the number 0. */
    @Test
    public void stringParameterReadsAsZero() {
        DspParams params = new DspParams();
        DspParams.KeySpec name = new DspParams.KeySpec("temperament", 1);
        params.setString(name, "Guitar");
        assertEquals(0, params.getIntValue(name));
        assertEquals(0, params.getDoubleValue(name), 0);
    }
}

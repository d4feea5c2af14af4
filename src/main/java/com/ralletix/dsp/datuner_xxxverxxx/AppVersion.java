/*
 * Holds class-wide settings; apply writes sVersionCode into the given DspParams under key m_l_sine
 * with index 0, holding the class lock.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

public class AppVersion {
	private static volatile int sVersionCode = 1;
	private static boolean sDebugFlag = false;
	private static boolean sSyncFlag = true;
	private static DspParams.KeySpec sLevelKey = new DspParams.KeySpec("m_l_sine", 0);
	
	public static synchronized void apply(DspParams params) {
		params.setInt(sLevelKey, sVersionCode);
	}
	
}

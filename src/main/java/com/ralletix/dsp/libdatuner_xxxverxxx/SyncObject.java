package com.ralletix.dsp.libdatuner_xxxverxxx;

/**
 * Holder only; threads coordinate by synchronizing on LOCK.
 */
public class SyncObject {
    
    // Shared lock object for synchronizing access to data across threads
    public static final Object LOCK = new Object();
}

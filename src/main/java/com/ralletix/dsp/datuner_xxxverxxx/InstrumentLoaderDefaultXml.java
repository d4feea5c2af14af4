package com.ralletix.dsp.datuner_xxxverxxx;

/**
 * Declares no members. Being final, it cannot be subclassed.
 */
public final class InstrumentLoaderDefaultXml
{
}

package com.ralletix.dsp.datuner_xxxverxxx;

public final class BuildConfig {
}

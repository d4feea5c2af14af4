/*
 * Supplies the global int and double parameter tables, which the DspParams constructor adds before
 * the app-defined tables.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

public final class DspParamsGlobal {

    static final DspParams.InitializerDouble doubleParams[] = new DspParams.InitializerDouble[]
    {

    };

    /**
     * app_state has type 0 and starts at 0; IntRange clamps later sets to 0 through 7.
     */
    static final DspParams.InitializerInt intParams[] = new DspParams.InitializerInt[]
    {
        new DspParams.InitializerInt( "app_state", 0, 0, 0, 7 ),
    };
}

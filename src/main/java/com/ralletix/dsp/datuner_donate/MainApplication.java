/*
 * Initializes the shared AppInitializer with the application context before the framework's
 * onCreate; configuration changes pass straight through to the superclass.
 */
package com.ralletix.dsp.datuner_donate;

import android.app.Application;
import android.content.res.Configuration;

public class MainApplication 
extends Application 

{

    @Override
    public void onConfigurationChanged( 
    		final Configuration newConfig )
    { 
    	super.onConfigurationChanged( newConfig );
    }


    @Override
    public void onCreate() 
    {
    	AppInitializer.getInstance().init(getApplicationContext());
    	super.onCreate();
    }
}

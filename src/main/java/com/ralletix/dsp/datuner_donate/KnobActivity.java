/*
 * Lets the user set one number by turning a knob view, with the title and current value shown on a
 * two-line display. Its parameters arrive as intent extras in onCreate, which derives the step
 * count and step ratio before anything converts between value and knob position. A touch listener
 * forwards events to onKnobTouch, which turns the knob angle into a fraction of all turns,
 * quantizes it to a step and maps the step linearly or geometrically into [min, max]. Arrow and
 * letter keys move one step through the same mapping, and the set and cancel buttons and the help
 * menu are wired to listener objects.
 */
package com.ralletix.dsp.datuner_donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralletix.dsp.util.AppLog;

public class KnobActivity extends Activity
{	
	private String title;
	private String helpText;
	
	private ConfigKnobView knobView = null;
	private TwoLineLcd lcd = null;
	
	//geometry
	private int knobWidth = 0;
	private int knobHeight = 0;
	private int knobTop = 0;
	private int knobLeft = 0;
	
	private int reserved1 = 0;
	private int reserved2 = 0;
	private int reserved3 = 0;
	private int reserved4 = 0;
	
	/**
	 * Saved on ACTION_DOWN and restored to the knob on ACTION_CANCEL or ACTION_OUTSIDE, so an
	 * aborted drag returns the knob to where it started.
	 */
	private double pressStartValue = 0.0; //for cancel, this is knob angular position
	
	// allowed range
	private double range = 0.0;
	private double minValue = 0.0;
	private double maxValue = 0.0;
	double value = 0.0;
	private double throttle = 1.0;
	private int stepType = 0; //linear/log
	private int stepsPerRotation = 0;
	private int rotations = 0;
	private int type = 0; //0 = fp, 1 = int, 2 = item index
	
	private String[] selections = null;
	
	// normalized value in range [0.0 ... 1.0]
	private double normalized = 0.0; 
	/**
	 * In linear mode, the size of one step in value units; in log mode, the factor between
	 * neighbouring steps.
	 */
	private double stepRatio = 0.0; //linear or log step
	/**
	 * rotations * stepsPerRotation; e.g. 2 turns of 50 steps give 100.
	 */
	private double totalSteps = 0.0;
	
	
	/**
	 * Linear example: min 0, max 100 and 100 steps give stepRatio 1, so normalized 0.237 rounds to
	 * step 24 and value 24. Log example: min 10, max 1000 and 100 steps make step 50 equal to 10 *
	 * 100^0.5 = 100. The clamp keeps rounding and overshoot of the knob inside [min, max].
	 */
	private void applyValue()
	{
		//apply step quantization
		double steps = Math.round(totalSteps * normalized);
		
		//convert to linear or growth range [min...max]
		if(stepType == 0) //linear
		{
			value = minValue + (steps * stepRatio);
		}
		else //log
		{
			value = minValue * (Math.pow(stepRatio, steps));
		}
		
		value = Math.max(minValue, value);
		value = Math.min(maxValue, value);
		
		showValue(value);
	}
	
	/**
	 * Type 0 shows one decimal (3.14159 becomes 3.1), type 1 drops the fraction, and type 2 shows
	 * the selection at that index, leaving the line unchanged when selections or the entry is null
	 * or the index is too large.
	 */
	private void showValue(Number v)
	{
		switch(type)
		{
			case 0:
			{
				double tv = Math.round(10 * v.doubleValue())/10.0;
				lcd.setLine(1, String.valueOf(tv));
				break;
			}
			case 1:
			{
				int iv = v.intValue();
				lcd.setLine(1, String.valueOf(iv));
				break;
			}
			case 2:
			{
				if(selections != null)
				{
					int idx = v.intValue();
					if(idx < selections.length && selections[idx] != null)
					{	
						lcd.setLine(1, selections[idx]);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * The inverse of applyValue, snapped to a whole step; e.g. linear value 24 with step size 1
	 * gives 0.24, and log value 100 with min 10 over 100 steps to 1000 gives step 50, so 0.5.
	 */
	private void updateNormalized()
	{
		if(stepType == 0)
		{
			normalized = Math.round(((value - minValue) / stepRatio)) / totalSteps;
		}
		else
		{			
			normalized = Math.round(Math.log(value / minValue) / Math.log(stepRatio)) / totalSteps;
		}
	}
	
	private KnobTouchListener touchListener = new KnobTouchListener(this);
	
	//handle knob events
	public final boolean onKnobTouch(MotionEvent event) 
	{
		boolean result = true;
			   
		// The knob view interprets down, move and up itself; other actions are reported as
		// unhandled but still refresh the value below.
		switch(event.getAction())
	    {
	    	case MotionEvent.ACTION_DOWN:
	    	{
	    		pressStartValue = knobView.value;
	    		knobView.handleTouch(event);
	    		break;
	    	}
	    		
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_MOVE:
	    	{		    
	    		knobView.handleTouch(event);
	    		break;
	    	}
	    	case MotionEvent.ACTION_CANCEL:
	    	case MotionEvent.ACTION_OUTSIDE:
	        {
	        	knobView.setValue(pressStartValue);
	        	break;
	        }
	    	
	    	default: 
	    	{
	    		result = false;
	    	}
	 }
	    
	    //convert knob angle (radians) to a normalized position over all turns; 0.159... = 1 / (2 * PI)
	 	normalized = knobView.value * 0.15915494309189535 / rotations;
	    
	    //apply step quantization
		applyValue();
	    
		return result;
	}

	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		getClass().getName();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AppLog.activityCreated(this);
		
		getClass().getName();
		
		Bundle extras = getIntent().getExtras();
		
    	setContentView(R.layout.knobview_layout);
    	
		// Without extras there is nothing to edit, so the activity ends at once as cancelled.
		if(extras == null)
		{				
			setResult(RESULT_CANCELED);
			finish();
		}
		else //we have params
		{			
			try
			{
				title = extras.getString("title");			
				value = extras.getDouble("value");
				minValue = extras.getDouble("min");
				maxValue = extras.getDouble("max");
				stepType = extras.getInt("stepType");
				stepsPerRotation = extras.getInt("steps_per_rot");
				rotations = extras.getInt("rotations");
				type = extras.getInt("type");
				
				helpText = extras.getString("help");
				
				throttle = extras.getDouble("throttle");
				
				if(type == 2)
				{
					selections = extras.getStringArray("selections");
				}
				
				range = maxValue - minValue;		
				// Both step fields must be set before updateNormalized and applyValue run below,
				// since they divide by and raise to them.
				totalSteps = rotations * stepsPerRotation;
				if(stepType == 0) //linear
				{
					stepRatio = range / totalSteps;
				}
				else //log key
				{
					//log mode range min substitution for 0 or negative
					minValue = Math.max(1e-18, minValue); 
					
					// Y[n+1] = Y[0] * Math.pow(Xratio, n+1)
					stepRatio = Math.pow(maxValue / minValue, 1/totalSteps);
				}
						
				setTitle("Set " + title);
				
				lcd = (TwoLineLcd) this.findViewById(R.id.twolinelcd);
				lcd.setLine(0, this.title);
				
				knobView = (ConfigKnobView) this.findViewById(R.id.bigknob);
				
				// attach touch listener
				knobView.setOnTouchListener(touchListener);
				knobView.setTurns(rotations);
				knobView.setDragMultiplier(throttle);
				
				//update normalized value from actual value
				updateNormalized();
					
				//this allows knob to set its visual orientation
				knobView.setValueInTurns(normalized * rotations);
				
				//show the initial value
				applyValue();
				
				ImageButton btn = (ImageButton) this.findViewById(R.id.set);			
				btn.setOnClickListener(new SetClickListener(this));
				
				btn = (ImageButton) this.findViewById(R.id.cancel);			
				btn.setOnClickListener(new CancelClickListener(this));
				
				//geom
				knobWidth = knobView.getWidth();
				knobHeight = knobView.getHeight();
				
				knobTop = knobView.getTop();
				knobLeft = knobView.getLeft();
	        
	            Toast.makeText(getApplicationContext(), R.string.press_menu_button_to_access_help, Toast.LENGTH_SHORT).show();
			}
			catch(Exception e)
			{
				String msg = e.getMessage();	
				AppLog.logError(getClass().getName(), msg, e);
				e.printStackTrace();
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		// Item id 0 is the one onOptionsItemSelected answers with the help dialog.
		menu.add(0, 0, 0, R.string.help);
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
		AppLog.activityDestroyed(this);
		
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = super.onKeyDown(keyCode, event);
		
		int direction = 0;
		
		// Keys 0, A, down and left step down; keys 1, D, up and right step up; any other key keeps
		// the superclass result.
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_0:				
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_A:
			{
				direction = -1;
				result = true;
				break;
			}
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_D:
			{
				direction = +1;
				result = true;
				break;
			}
		}
		
		if(direction != 0)
		{
			//apply step quantization
			double steps = Math.round(totalSteps * normalized);
			
			//convert to linear or growth range [min...max]
			if(stepType == 0) //linear
			{
				value = minValue + ((steps + direction) * stepRatio);
			}
			else //log
			{
				value = minValue * (Math.pow(stepRatio, steps + direction));
			}
			
			value = Math.max(minValue, value);
			value = Math.min(maxValue, value);
			
			showValue(value);
			
			updateNormalized();
		}
			
		return result;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean result = false;
	    
	    switch (item.getItemId()) 
	    {
	    	case 0:
	    	{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder
	    			.setTitle(R.string.help)
	    			.setMessage(helpText)
	    			.setPositiveButton(R.string.ok, new HelpOkListener(this));
					
	    		builder.create().show();
	    	
	    		result = true;
	    		break;
	    	}
	    }
	    return result;
	}
}

/*
 * Shows a dialog in which a single numeric setting is edited by turning a large knob or by key
 * presses, with the current value shown on a two-line LCD. The argument bundle read in onCreate
 * supplies the range, the steps per rotation, the number of rotations and how the value is shown.
 * From these the code derives a step grid of rotations times steps-per-rotation points. The value
 * and the knob meet in normalizedPosition, the fraction of the grid reached: updateRotation
 * derives it from the value, updateValue derives the value from it, and applyRotation turns the
 * knob to match. Confirming hands the value to the listener under the dialog's key before
 * dismissing, while cancelling dismisses without calling it.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;

public class KnobActivity extends Dialog {
    /* Member variables */
    ConfigKnobView knobView = null;
    TwoLineLcd lcd = null;
    
    String title;
    String help;
    
    int knobWidth = 0;
    int knobHeight = 0;
    int knobTop = 0;
    int knobLeft = 0;
    int reservedG = 0;
    int reservedH = 0;
    int reservedI = 0;
    int reservedJ = 0;
    
    /**
     * Knob angle in radians when the current touch began, turned back to if the gesture is
     * cancelled or leaves the view.
     */
    double rotationAtTouch = 0.0;
    double range = 0.0;
    double minValue = 0.0;
    double maxValue = 0.0;
    double value = 0.0;
    double throttle = 1.0;
    int stepType = 0;
    int stepsPerRotation = 0;
    int rotations = 0;
    int type = 0;
    String[] selections = null;
    
    /**
     * Fraction of the step grid reached: 0 at minValue and 1 at maxValue, since maxValue lies
     * totalSteps steps above minValue.
     */
    double normalizedPosition = 0.0;
    /**
     * Added per step when stepType is 0, and used as a multiplier per step otherwise; set in
     * onCreate.
     */
    double stepSize = 0.0;
    double totalSteps = 0.0;
    
    String key;
    Bundle args;
    
    TouchListener touchListener = new TouchListener();
    
    OnValueChangedListener listener;
    
    public interface OnValueChangedListener {
        public abstract void onValueChanged(String key, double d);
    }
    
    /* Constructor */
    protected KnobActivity(Context context, OnValueChangedListener _listener, String _key, Bundle _args) {
        super(context);
        listener = _listener;
        key = _key;
        args = _args;
    }
    
    /* Private methods */
    private void step(int amount) {
        // Moves the value by amount grid steps from the grid point nearest the current position.
        // For example, min 0, max 10 and 2 rotations of 50 steps give 100 steps of 0.1; at value
        // 3.0 the position is 0.3, so step(1) gives 0 + 31 * 0.1 = 3.1.
        double currentSteps = Math.round(totalSteps * normalizedPosition);
        
        /* Step type 0 is linear, anything else is exponential */
        if (stepType == 0) {
            value = minValue + (currentSteps + amount) * stepSize;
        } else {
            // With min 10, max 1000 and 100 steps, stepSize is 100^(1/100), so step 50 lands on 10
            // * 10 = 100.
            value = minValue * Math.pow(stepSize, (currentSteps + amount));
        }
        
        // Clamping keeps a step past either end at that end, so step(1) at 10.0 on a 0 to 10 range
        // stays at 10.0.
        value = Math.max(minValue, value);
        value = Math.min(maxValue, value);
        
        setDisplayValue(value);
        
        // The position is rederived from the clamped value and the knob turned to it, so the next
        // key press or touch starts from the grid point actually shown.
        updateRotation(true);
        applyRotation();
    }
    
    private <T extends Number> void setDisplayValue(T inputValue) {
        double doubleValue = 0.0;
        int intValue = 0;
        
        /* Type 0 is a double, 1 an int, 2 an index into the selections */
        switch (type) {
            case 0:
                doubleValue = inputValue.doubleValue();
                doubleValue = Math.round(doubleValue * 10) / 10.0;
                lcd.setText(1, String.valueOf(doubleValue));
                break;
            case 1:
                intValue = inputValue.intValue();
                lcd.setText(1, String.valueOf(intValue));
                break;
            case 2:
                if (selections != null) {
                    intValue = inputValue.intValue();
                    // An index past the end shows the last selection; a null array or null entry
                    // leaves the line unchanged.
                    if (intValue >= selections.length) {
                        intValue = selections.length - 1;
                    }
                    if (intValue < selections.length && selections[intValue] != null) {
                        lcd.setText(1, selections[intValue]);
                    }
                }
                break;
        }
    }
    
    /**
     * Inverse of the value formula: counts the steps from minValue to the value, linearly or as a
     * logarithm in base stepSize, and divides by the grid size. With round true the position snaps
     * to a grid point, so 3.14 on a 0.1 grid gives 31.4 steps, rounds to 31 and maps to position
     * 0.31.
     */
    private void updateRotation(boolean round) {
        double currentSteps = 0.0;
        if (stepType == 0) {
            currentSteps = ((value - minValue) / stepSize);
        } else {
            currentSteps = Math.log(value / minValue) / Math.log(stepSize);
        }
        
        double roundedSteps = round ? Math.round(currentSteps) : currentSteps;
        normalizedPosition = roundedSteps / totalSteps;
    }
    
    /**
     * Turns the current position into the value at the nearest grid point, clamps it and displays
     * it. The position itself is left as is, so the knob can rest between points while the shown
     * value jumps from point to point.
     */
    private void updateValue() {
        double roundedSteps = Math.round(totalSteps * normalizedPosition);
        
        if (stepType == 0) {
            value = minValue + (roundedSteps) * stepSize;
        } else {
            value = minValue * Math.pow(stepSize, roundedSteps);
        }
        
        value = Math.max(minValue, value);
        value = Math.min(maxValue, value);
        
        setDisplayValue(value);
    }
    
    /**
     * The knob's scaled rotation runs from 0 to rotations, as set by setRange in onCreate, so the
     * fraction is multiplied back up.
     */
    private void applyRotation() {
        knobView.setRotationScaled(normalizedPosition * rotations);
    }
    
    /* Public methods */
    public void confirm() {
        // The listener receives the value last derived from the position, already snapped to the
        // grid and clamped.
        listener.onValueChanged(key, value);
        dismiss();
    }
    
    /**
     * Feeds the touch to the knob view and then rederives the position and value from the knob's
     * angle, for every action including unhandled ones. ACTION_DOWN records the angle so that
     * ACTION_CANCEL or ACTION_OUTSIDE can turn the knob back to it. The return value is false only
     * for actions not listed.
     */
    public boolean handleTouch(View v, MotionEvent motionEvent) {
        boolean retval = true;

        switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            rotationAtTouch = knobView.getRotationRadians();
            knobView.handleTouch(motionEvent);
          break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_MOVE:
      
          knobView.handleTouch(motionEvent);
          break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
          knobView.setRotation(rotationAtTouch);
          break;
      default:
          retval = false;
          break;
        }

        // Dividing by rotations maps the knob's 0 to rotations scale back to a 0 to 1 fraction.
        normalizedPosition = knobView.getRotationScaled() / rotations;
        updateValue();
        
        return retval;
    }
    
    /**
     * Reads the settings from args, derives the step grid, then wires the LCD, knob and buttons.
     * lcd and knobView must be found before updateRotation and updateValue run, since both use
     * them. Any exception is reported and leaves the dialog set up only as far as it got.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* Inflate layout */
        setContentView(R.layout.knobview_layout);
        
        /* Initialize our controls */
        if (args != null) {
            try {
                title = args.getString("title");
                
                // Bundle.getDouble and getInt return 0 for missing keys, so an absent setting
                // becomes 0.
                value = args.getDouble("value");
                minValue = args.getDouble("min");
                maxValue = args.getDouble("max");
                stepType = args.getInt("stepType");
                stepsPerRotation = args.getInt("steps_per_rot");
                rotations = args.getInt("rotations");
                type = args.getInt("type");
                help = args.getString("help");
                throttle = args.getDouble("throttle");
                if (type == 2) {
                    selections = args.getStringArray("selections");
                }
                
                range = maxValue - minValue;
                // Grid size; for example, 2 rotations of 50 steps give 100 points.
                totalSteps = rotations * stepsPerRotation;
                
                if (stepType == 0) {
                    stepSize = range / totalSteps;
                } else {
                    // Exponential steps need minValue above 0 for the ratio here and the logarithm
                    // in updateRotation, so it is raised to at least 1e-18.
                    minValue = Math.max(1e-18, minValue);
                    // Each step multiplies by the totalSteps-th root of max/min, so totalSteps
                    // steps from minValue reach maxValue.
                    stepSize = Math.pow(maxValue / minValue, 1.0 / totalSteps);
                }
                
                this.setTitle("Set " + title);
                
                /* Get the LCD display */
                lcd = (TwoLineLcd) findViewById(R.id.twolinelcd);
                lcd.setText(0, title);
                
                /* Get the big knob view */
                knobView = (ConfigKnobView) findViewById(R.id.bigknob);
                knobView.setOnTouchListener(touchListener);
                knobView.setRange(0, rotations);
                knobView.setThrottle(throttle);
                
                // Snaps the starting value to the grid, turns the knob to it and shows the snapped
                // value.
                updateRotation(true);
                applyRotation();
                updateValue();
                
                /* Get the confirm button and wire it up */
                ImageButton set = (ImageButton) findViewById(R.id.set); 
                set.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	confirm();
                    }
                });
                
                /* Get the cancel button and wire it up */
                ImageButton cancel = (ImageButton) findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	dismiss();
                    }
                });
                
                knobWidth = knobView.getWidth();
                knobHeight = knobView.getHeight();
                knobTop = knobView.getTop();
                knobLeft = knobView.getLeft();
                
                DbgLog.showShortToast(null, MainApplication.getInstance().getString(R.string.press_menu_button_to_access_help));
          } catch (Exception e) {
              DbgLog.reportError(getClass().getName(), e.getMessage(), e);
              e.printStackTrace();
          }
        }
    }
    
    /**
     * Adds a single help item with id 0, which onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, R.string.help);
        return true;
    }
    
    /**
     * D-pad down or left, 0 and A step down one; D-pad up or right, 1 and D step up one. The key
     * first goes to the dialog's default handling, and a stepping key is reported as handled
     * whatever that returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = super.onKeyDown(keyCode, event);
        int step = 0;

        switch(keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_A:
                step = -1;
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_D:
                step = 1;
                break;
            default:
                break;
        }

        if (step != 0) {
            step(step);
            retval = true;
        }
        return retval;
    }
    
    /**
     * Shows the help text from args as a long toast for the help item; other items are left
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch(item.getItemId()) {
            case 0:
                DbgLog.showLongToast(null, help);
                retval = true;
                break;
        }
        return retval;
    }
    
    /**
     * Forwards touches on the knob to handleTouch.
     */
    class TouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent motionEvent) {
            return handleTouch(v, motionEvent);
        }
    }
}

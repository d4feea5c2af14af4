package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.content.SharedPreferences;

import com.ralletix.dsp.datuner_xxxverxxx.DaTunaTuner;
import com.ralletix.dsp.datuner_xxxverxxx.DspParamsApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * DspParams provides a central access point to the parameters that are used throughout the DSP code.
 * Each parameter is identified by a name and a type (see KeySpec) and holds an int, double, String or array value.
 * Receivers registered on a parameter are notified whenever its value changes.
 *
 *  Subscription and receiver registration:
 *  - when a parameter is needed, create a KeySpec to define it, then call register on the proper DspParams;
 *  - if it finds a matching param, it returns it
 *  - if it cannot find a matching param, it constructs a new one and returns it
 *  - in both cases, the receiver is subscribed to the notifications
 *  - the same parameter can have multiple receivers
 */
public class DspParams {

    /**
     * Shared IntRange of 0 over the whole int range. Every DspParam starts with it until a
     * constructor assigns its own value object.
     */
    static IntRange defaultRange = new IntRange(0, Integer.MIN_VALUE, Integer.MAX_VALUE); //a dummy range used as a default
    private Hashtable<String, ArrayList<DspParam>> paramsByName; //list of parameter items. Multiple possible types for the same name
    private boolean enabled = false;
    private boolean inlineNotify = false;                          //When true, notifications are issued directly on the calling thread instead of being posted to the UI thread

    /**
     * Public Constructor. Sets up the array and adds global & app defined parameters
     */
    public DspParams() {
        // Notifications start enabled. Each add* call below turns them off for its own duration
        // and restores this state afterwards.
        paramsByName = new Hashtable<>();
        enabled = true;

        // Global parameters go in first. A later app entry with the same name and a matching type
        // does not add a second parameter: setParam finds the global one and only sets its value.
        addInts(DspParamsGlobal.intParams);
        addDoubles(DspParamsGlobal.doubleParams);

        // An app value for an existing parameter is clamped to the range already stored. For
        // example, a value of 9 for an entry with range 0 to 7 ends up as 7.
        addInts(DspParamsApp.intParams);
        addDoubles(DspParamsApp.doubleParams);
        addStrings(DspParamsApp.stringParams);
        addIntArrays(DspParamsApp.intArrayParams);
    }

    /**
     * Sets up an array of integer parameters. Each one is given a name and min and max values
     * @param initializers  The array that defines each new integer parameter
     */
    public void addInts(InitializerInt initializers[]){
        try {
            boolean priorState;
            int size = initializers.length;
            // The whole batch is added under the map lock, so readers see either none or all of
            // it.
            synchronized (paramsByName) {
                priorState = enabled;
                // No receivers are notified while the batch is added; the previous enabled state
                // is put back after the loop.
                enabled = false;
                for (int i = 0; i < size; ++i) {
                    InitializerInt initializer = initializers[i];
                    DspParam toAdd = new DspParam(initializer.key, initializer.type, initializer.value, initializer.min, initializer.max);
                    addParam(toAdd, false);
                }
                enabled = priorState;
            }
        }
        catch(Exception e){}
    }

    /**
     * Sets the values of an array of integer parameters
     * @param initializers The array that defines the name, type and value of each parameter
     */
    public void setInts(InitializerInt initializers[]){
        try {
            int size = initializers.length;
            synchronized (paramsByName) {
                // Unlike addInts, notifications stay on here. Each changed value notifies its
                // receivers, and a missing parameter is created with an unbounded range.
                for (int i = 0; i < size; ++i) {
                    InitializerInt initializer = initializers[i];
                    setInt(new KeySpec(initializer.key, initializer.type), initializer.value);
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Sets up an array of double parameters. Each one is given a name and min and max values
     * @param initializers The array that defines each new double parameter
     */
    public void addDoubles(InitializerDouble initializers[]){
        boolean priorState;
        int size = initializers.length;
        synchronized (paramsByName) {
            priorState = enabled;
            enabled = false;
            for (int i = 0; i < size; ++i) {
                InitializerDouble initializer = initializers[i];
                addParam(new DspParam(initializer.key, initializer.type, initializer.value, initializer.min, initializer.max), false);
            }
            enabled = priorState;
        }
    }

    /**
     * Sets the values of an array of double parameters
     * @param initializers The array that defines the name, type and value of each parameter
     */
    public void setDoubles(InitializerDouble initializers[]){
        int size = initializers.length;
        synchronized (paramsByName) {
            for (int i = 0; i < size; ++i) {
                InitializerDouble initializer = initializers[i];
                setDouble(new KeySpec(initializer.key, initializer.type), initializer.value);
            }
        }
    }

    /**
     * Sets up an array of integer array parameters. Each one is given a name and a value
     * @param initializers The array that defines each new integer array parameter
     */
    public void addIntArrays(InitializerIntArray initializers[]){
        int i, size = initializers.length;
        synchronized (paramsByName) {
            boolean priorState = enabled;
            enabled = false;

            for (i = 0; i < size; ++i) {
                InitializerIntArray initializer = initializers[i];
                addParam(new DspParam(initializer.key, initializer.type, initializer.value), false);
            }

            enabled = priorState;
        }
    }

    /**
     * Sets the values of an array of int array parameters
     * @param initializers The array that defines the name, type and value of each parameter
     */
    public void setIntArrays(InitializerIntArray initializers[]){
        int i, size = initializers.length;
        synchronized (paramsByName) {
            for (i = 0; i < size; ++i) {
                InitializerIntArray initializer = initializers[i];
                setIntArray(new KeySpec(initializer.key, initializer.type), initializer.value);
            }
        }
    }

    /**
     * Sets up an array of String value parameters. Each one is given a name and a value
     * @param initializers The array that defines each new String parameter
     */
    public void addStrings(InitializerString initializers[]){
        int i, size = initializers.length;
        synchronized (paramsByName) {
            boolean priorState = enabled;
            enabled = false;

            for (i = 0; i < size; ++i) {
                InitializerString initializer = initializers[i];
                addParam(new DspParam(initializer.key, initializer.type, initializer.value), false);
            }
            enabled = priorState;
        }
    }

    /**
     * Sets the values of an array of string parameters
     * @param initializers The array that defines the name, type and value of each parameter
     */
    public void setStrings(InitializerString initializers[]){
        int i, size = initializers.length;
        synchronized (paramsByName) {
            for (i = 0; i < size; ++i) {
                InitializerString initializer = initializers[i];
                setString(new KeySpec(initializer.key, initializer.type), initializer.value);
            }
        }
    }

    /**
     * Finds the parameter matching the name and type of key, or creates it when none matches. A
     * found parameter has its value set (clamped and notified if changed); its min and max stay as
     * they are.
     */
    private DspParam setParam( KeySpec key, Object value, Object min, Object max ){
        DspParam ret = null;
        ArrayList<DspParam> paramList;
        synchronized( this.paramsByName ){
            // The list is created before the lookup, so a TYPENONE spec that matches nothing
            // leaves an empty list under the name and returns null.
            if( null == (paramList = this.paramsByName.get(key.getKey())) ){
                //Key is not found - create an empty list for it
                paramList = new ArrayList<>();
                this.paramsByName.put(key.getKey(), paramList);
            }

            if( null == (ret = _findInList(paramList, key) )){
                //Create a new one if it was not found in the list (a wildcard type cannot be created)
                if( KeySpec.TYPENONE != key.index ){
                    ret = new DspParam(key, value, min, max);
                    paramList.add(ret);
                }
                else assert false;
            }
            else{
                //found it: load the value in it
                assert ret.value != defaultRange;   //expecting a reinit but it is not set to the default
                // Dispatches on the boxed type of value. A type that fits none of these branches
                // leaves the found parameter unchanged.
                if( value instanceof Integer ) ret.setValue(((Integer)value).intValue());
                else if( value instanceof  Double ) ret.setValue(((Double)value).doubleValue());
                else if( value instanceof String ) ret.setString( (String)value);
                else if( value instanceof int[] ) ret.setIntArray( (int[]) value);
                else if( value instanceof double[] ) ret.setDoubleArray( (double[]) value);
            }
        }
        return ret;
    }

    /*
        Adds a parameter to the group of parameters, or updates the value of a matching one.
        Returns the stored DspParam.
     */
    public DspParam addParam(DspParam param, boolean allowDups){
        // Never stores the given object. The stored one is either a new DspParam built from its
        // key, value, min and max, or an existing match updated with its value. Callers must use
        // the returned object.
        return setParam( param, param.value.getValueObject(), param.value.getMinObject(), param.value.getMaxObject());
    }

    /**
     * Searches a parameter that matches the name, with any type.
     * @param name The name of the parameter to look for
     * @return A parameter matching the name, NULL if none is found
     */
    private DspParam findParam(String name) {
        // TYPENONE matches any type, so this returns the first parameter added under that name.
        return findParam(name, KeySpec.TYPENONE);
    }

    /**
     * Searches a parameter that matches both the name and the type.
     * @param keySpec  The name and type of the parameter to look for
     * @return A parameter matching both name and type, NULL if none is found
     */
    public DspParam findParam(KeySpec keySpec){
        ArrayList<DspParam> paramList;
        DspParam param = null;
        synchronized( this.paramsByName ) {
            if (null != (paramList = this.paramsByName.get(keySpec.getKey()))) {
                Iterator<DspParam> iter = paramList.iterator();
                // Stops at the first match, so with a TYPENONE spec the parameter added first
                // under the name wins.
                while( null == param && iter.hasNext()) {
                    DspParam p = iter.next();
                    if ( keySpec.matches(p))
                        param = p;
                }
            }
        }
        return param;
    }

    /**
     * Searches a parameter that matches both the name and types provided
     * @param name      The name of the parameter to look for
     * @param type      The type of the parameter to look for. TYPENONE matches any type value
     * @return A parameter matching both name and type, NULL if none is found
     */
    public DspParam findParam(String name, int type){
        return findParam(new KeySpec(name, type));
    }

    /**
     * Searches a parameter in the list that matches the key provided
     * @param paramList The list to search
     * @param key The name & type to match
     * @return A parameter matching the name & type in the KeySpec object, NULL if none is found
     */
    private DspParam _findInList(ArrayList<DspParam> paramList, KeySpec key) {
        DspParam ret = null;
        for( Iterator<DspParam> iter = paramList.iterator(); ret == null && iter.hasNext(); ){
            DspParam p = iter.next();
            if( p.matches(key))
                ret = p;
        }
        return ret;
    }

    /**
     * A helper function to create a unique key to store settings in a preferences storage
     * @param param A DspParam object out of which to produce the key
     * @return A string version, unique to all param values
     */
    private static String keyOf(DspParam param){
        // Example: type 2, name "gain" with an IntRange gives "DSPP&2,&gain&i&". Changing this
        // format makes every previously saved preference unreachable.
        String key = "DSPP&" + param.index + ",&" + param.getKey() + "&";

        if( param.value instanceof IntRange ) key += "i&";
        else if( param.value instanceof DoubleRange) key += "f&";
        else if( param.value instanceof IntArrayValue ) key += "I&";
        else if( param.value instanceof DoubleArrayValue ) key += "F&";
        else if( param.value instanceof StringValue) key += "s&";
        return key;
    }

    /**
     * Each getter and setter pair defaults to its counterpart. A subclass must override at least
     * one of each pair, otherwise the two defaults call each other without end.
     */
    public static abstract class ValueInterfaceBase{
        public double getValue(){ return (double)getIntValue();}
        /**
         * The int overload receives the truncated value, so 3.9 is stored as 3 on an int-only
         * subclass.
         */
        protected double setValue(double value)  { return (double) setValue((int)value);}
        protected int setValue(int value) { return (int)setValue((double)value);}
        protected void setString(String s){}
        protected void setDoubleArray(double[] value){}
        protected void setIntArray(int[] value){}

        public double getMin(){ return getMinInt(); }
        public double getMax(){ return getMaxInt(); }
        public Object getValueObject(){ return null; }
        public Object getMinObject(){ return null; }
        public Object getMaxObject(){ return null; }
        public double[] getDoubleArray(){ return null; }

        public int getIntValue(){ return (int)getValue(); }
        public int getMinInt() { return (int)getMin(); }
        public int getMaxInt() { return (int)getMax(); }
        public int[] getIntArray(){ return null; }
        /**
         * Non-string values report an empty string rather than null.
         */
        public String getString(){ return ""; }
    }

    public static class ValueInterfaceDummy extends ValueInterfaceBase{
        public double getValue(){ return 0.0;}
        protected double setValue(double value) { return 0.0;}
        protected int setValue(int value) { return 0;}
        protected void setDoubleArray(double[] value){}
        protected void setIntArray(int[] value){}

        public double getMin(){ return 0.0;}
        public double getMax(){ return 0.0;}

        public Object getValueObject(){ return null;}
        public Object getMinObject(){ return null;}
        public Object getMaxObject(){ return null;}
        public double[] getDoubleArray(){ return null;}

        public int getIntValue(){ return 0; }
        public int getMinInt() { return 0; }
        public int getMaxInt() { return 0; }
        public int[] getIntArray(){ return null;}

    }

    /**
     * Holds the caller's array by reference, not a copy, so later changes to that array show
     * through.
     */
    static class DoubleArrayValue extends ValueInterfaceBase{
        double[] _value = null;
        DoubleArrayValue( double[] value ){ super(); _value = value; }
        public double getValue(){ return 0.0; }
        protected double setValue(double value){ return 0.0; }
        public Object getValueObject(){ return _value; }
        public double[] getDoubleArray(){ return _value; }
        protected void setDoubleArray(double[] value){ _value = value; }
    }

    static class IntArrayValue extends ValueInterfaceBase{
        int[] _value = null;
        IntArrayValue( int[] value ){ super(); _value = value; }
        /**
         * An int array cannot be set from a scalar; the call is ignored and returns 0.
         */
        protected int setValue(int value){ return 0; }
        public int getIntValue(){ return 0; }
        public Object getValueObject(){ return _value; }
        public int[] getIntArray(){ return _value; }
        protected void setIntArray(int[] value){ _value = value; }
    }

    static class StringValue extends ValueInterfaceBase{
        String _value = null;
        StringValue( String value ){ super(); _value = value; }
        /**
         * A string has no number: like the array values, it reads and sets as 0.
         */
        public double getValue(){ return 0.0; }
        protected double setValue(double value){ return 0.0; }
        public Object getValueObject(){ return _value; }
        protected void setString(String value){ this._value = value; }
        public String getString(){ return this._value; }
    }

    static class IntRange extends ValueInterfaceBase{

        private int value;
        private int min;
        private int max;

        /**
         * The range is widened to contain value, and a reversed range collapses onto it. Example:
         * (5, 0, 3) gives min 0 and max 5; (5, 9, 1) gives min 5 and max 5.
         */
        IntRange( int value, int min, int max ){
            super();
            this.value = value;
            this.min = Math.min(value, min);
            this.max = Math.max(value, max);
            this.min = Math.min(this.min, this.max);
            this.max = Math.max(this.min, this.max);
        }

        protected int setValue(int value)  {
            // Clamped into the range: with 0 to 7, setting 9 stores 7 and setting -2 stores 0. The
            // stored value is returned.
            this.value = Math.min( Math.max(value, this.min), this.max);
            return this.value;
        }
        public Object getValueObject(){ return this.value; }
        public Object getMinObject(){ return this.min; }
        public Object getMaxObject(){ return this.max; }

        public int getIntValue(){ return this.value; }
        public int getMinInt() { return this.min; }
        public int getMaxInt() { return this.max; }
    }

    static class DoubleRange extends ValueInterfaceBase{

        private double value;
        private double min;
        private double max;

        /**
         * Same widening as IntRange: (0.5, 1.0, 2.0) gives min 0.5 and max 2.0.
         */
        DoubleRange( double value, double min, double max ){
            super();
            this.value = value;
            this.min = Math.min(value, min);
            this.max = Math.max(value, max);
            this.min = Math.min(this.min, this.max);
            this.max = Math.max(this.min, this.max);
        }

        public double getValue(){ return this.value; }
        protected double setValue(double value)  {
            this.value = Math.min( Math.max(value, this.min), this.max);
            return this.value;
        }

        public double getMin() { return this.min; }
        public double getMax() { return this.max; }

        public Object getValueObject(){ return this.value; }
        public Object getMinObject(){ return this.min; }
        public Object getMaxObject(){ return this.max; }
    }

    /**
     * KeySpec. This object identifies a parameter with a name (stored in lowercase) and a type.
     * A type of TYPENONE matches any type.
     * Subclasses of this object can specialize it.
     */
    public static class KeySpec{

        private String key = "";
        public int index;

        /**
         * Wildcard type. It matches any type in lookups and is never stored as the type of a
         * created parameter.
         */
        static final int TYPENONE = 127;

        public KeySpec(){ super(); }

        public KeySpec(String key, int type){
            super();
            this.setKey(key, type);
        }

        public void copyFrom(KeySpec source){ this.setKey( source.key, source.index ); }

        protected void setKey( String key, int type){
            this.setKey(key);
            this.index = type;
        }

        public final String getKey(){ return this.key; }
        public void copyFromSpec(KeySpec sp) { setKey( sp.key, sp.index ); }
        public void setKey(String key){
            // Locale.US makes the lowercase form independent of the device locale, so every lookup
            // finds the same key.
            this.key = key.toLowerCase(Locale.US);
        }

        public boolean matches(KeySpec spec){
            boolean ret = false;
            if( null != spec ) {
                boolean keyMatch = spec.getKey().equals(this.getKey());
                if (keyMatch) {
                    // A TYPENONE on either side matches any type, but the names must always be
                    // equal.
                    ret = (this.index == TYPENONE || spec.index == TYPENONE || spec.index == this.index );
                    ret &= keyMatch;
                }
            }
            return ret;
        }

    }

    public class DspParam extends KeySpec{

        /**
         * Replaced by every constructor except DspParam(KeySpec), which keeps the shared default.
         */
        public ValueInterfaceBase value = DspParams.defaultRange;
        private LinkedList<WeakReference<NotificationReceiver>> receivers = null;
        private boolean inline = false;
        private boolean alwaysNotify = false;

        /**
         * Constructor. Creates an item with a set name and values provided.
         * @param key  The KeySpec (name & type) for  this object.
         * @param value   The Object that defines the value to be stored
         * @param min     The Object that defines the min value to be stored (if any)
         * @param max     The Object that defines the max value to be stored (if any)
         */

        public DspParam( KeySpec key, Object value, Object min, Object max ){
            super();
            this.copyFrom(key);
            if (value instanceof Integer) {
                // Missing bounds mean the full int range, so the value is effectively unclamped.
                int min2 = (min != null ? ((Integer) min) : Integer.MIN_VALUE);
                int max2 = (max != null ? ((Integer) max) : Integer.MAX_VALUE);
                this.value = new IntRange((Integer) value, min2, max2);
            } else if (value instanceof Double) {
                // -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE is the
                // smallest positive one and would put the floor just above zero.
                double min2 = (min != null ? ((Double) min) : -Double.MAX_VALUE);
                double max2 = (max != null ? ((Double) max) : Double.MAX_VALUE);
                this.value = new DoubleRange((Double) value, min2, max2);
            } else if (value instanceof String ) {
                this.value = new StringValue( (String)value );
            } else if (value instanceof int[] ) {
                this.value = new IntArrayValue( (int[]) value );
            } else if (value instanceof double[] ) {
                this.value = new DoubleArrayValue( (double[]) value );
            } else {
                // An unsupported value type is only reported; the parameter keeps the default int
                // range.
                DbgLog.reportError(this.getClass().getName(), "No type defined for this constructor:" + value.getClass().getName(), null);
            }
        }

        /**
         * Constructor. Creates an item to be stored by the system without value. Value is added later (typically when loading data)
         * @param key The KeySpec (name & type) for this object
         */
        public DspParam(KeySpec key){
            super();
            this.copyFrom(key);
        }

        public DspParam(String key, int type, double value, double min, double max){
            super();
            this.setKey(key, type);
            this.value = new DoubleRange(value, min, max);
        }

        public DspParam(String key, int type, int value, int min, int max){
            super();
            this.setKey(key, type);
            this.value = new IntRange(value, min, max);
        }

        public DspParam(String key, int type, String value){
            super();
            this.setKey(key, type);
            this.value = new StringValue(value);
        }

        public DspParam(String key, int type, int[] value){
            super();
            this.setKey(key, type);
            this.value = new IntArrayValue(value);
        }

        /**
         * Receivers are notified when the stored result differs from the previous value, or on
         * every set with setAlwaysNotify(true). On an int range, 2 to 2.9 truncates to 2, so
         * nobody is notified.
         */
        public double setValue(double value) {
            double backup = this.value.getValue(); //previous value
            double ret = this.value.setValue(value);
            if (ret != backup || alwaysNotify) {
                notifyReceivers();
            }
            return ret;
        }

        public int setValue(int value) {
            int backup = this.value.getIntValue();        //previous value
            int ret = this.value.setValue(value);
            if (ret != backup || alwaysNotify) {
                notifyReceivers();
            }
            return ret;
        }

        public int[] setIntArray(int[] value) {
            int[] backup = this.value.getIntArray();        //previous value
            this.value.setIntArray(value);
            // Arrays are compared by reference. A new array with equal contents notifies; the same
            // array changed in place does not.
            if (value != backup || alwaysNotify) {
                notifyReceivers();
            }
            return value;
        }

        public double[] setDoubleArray(double[] value) {
            double[] backup = this.value.getDoubleArray();        //previous value
            this.value.setDoubleArray(value);
            if (value != backup || alwaysNotify) {
                notifyReceivers();
            }
            return value;
        }

        public String setString(String string ) {
            String backup = this.value.getString();        //previous value
            this.value.setString(string);
            // Compared by content, so setting an equal string notifies nobody unless alwaysNotify.
            if ( string.compareTo(backup) != 0 || alwaysNotify) {
                notifyReceivers();
            }
            return string;
        }

        public int[] getIntArray(){ return (this.value instanceof IntArrayValue) ? this.value.getIntArray() : null; }
        /**
         * Delivers one batch of notifications on the UI thread, using a snapshot of the receivers
         * taken when the change happened.
         */
        private class NotifyTask implements Runnable{
            LinkedList<WeakReference<NotificationReceiver>> receivers = null;
            DspParam param = null;
            public NotifyTask(LinkedList<WeakReference<NotificationReceiver>> receivers, DspParam param){
                this.receivers = receivers;
                this.param = param;
            }

            public void run(){
                if( receivers != null ) {
                    LinkedList<WeakReference<NotificationReceiver>> list = receivers;
                    // Takes entries out of the snapshot as it goes, so each receiver is called at
                    // most once per task.
                    while (list.size() != 0) {
                        NotificationReceiver listener = list.removeFirst().get();
                        if (listener != null) {
                            try {
                                // An exception from one receiver is swallowed, so the remaining
                                // receivers are still notified.
                                listener.onParamChanged(DspParams.this, param);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        public void notifyReceivers( ){
            try {
                LinkedList<WeakReference<NotificationReceiver>> toNotify;

                // While notifications are disabled, changes are dropped, not queued.
                // notifyAllParams can resend current values afterwards.
                if (DspParams.this.enabled) {
                    synchronized (this) {
                        // Copied under the parameter's lock, so receivers can be added while a
                        // notification is being delivered.
                        toNotify = (this.receivers != null && this.receivers.size() > 0 ? new LinkedList<>(this.receivers) : null);
                    }
                    if (toNotify != null) {
                        // Either the per-parameter flag or the global flag makes delivery
                        // synchronous on the calling thread.
                        if( inline || inlineNotify){
                            while (toNotify.size() != 0) {
                                NotificationReceiver listener = toNotify.removeFirst().get();
                                if (listener != null) {
                                    try {
                                        listener.onParamChanged(DspParams.this, this);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        else{
                            NotifyTask task = new NotifyTask(toNotify, this);
                            // Otherwise receivers run later on the UI thread, after this setter
                            // has already returned.
                            DaTunaTuner.getInstance().runOnUiThread(task);
                        }
                    }
                }
            }catch( Exception e ){
                DbgLog.reportError("DspParams", "Crash when notifying all", e );
            }
        }

        public void setInline( boolean inline ){ this.inline = inline;}

        public void setAlwaysNotify( boolean alwaysNotify ){ this.alwaysNotify = alwaysNotify;}

        /**
         * Receivers are held weakly; one that has been collected is skipped when notifying. Adding
         * the same receiver twice makes it get each notification twice.
         */
        public synchronized boolean addReceiver(NotificationReceiver receiver){
            boolean ret = false;
            if( this.receivers ==  null){
                this.receivers = new LinkedList<>();
            }
            if( this.receivers != null ){
                ret = receivers.add(new WeakReference<NotificationReceiver>(receiver));
            }
            return ret;
        }
        public String getString(){ return (this.value instanceof StringValue) ? this.value.getString() : null; }
    }

    public static class KeyDb{}

    /**
     * Receives a notification whenever the value of a parameter it is registered to changes.
     */
    public interface NotificationReceiver{
        void onParamChanged(DspParams params, DspParam param);
    }

    public static class InitializerInt{
        String key;
        public int type;
        int value, min, max;
        public InitializerInt(String key, int type, int value, int min, int max ){
            // Names are lowercased here as well, so initializer names match KeySpec lookups.
            this.key = key.toLowerCase(Locale.US);
            this.type = type;
            this.value = value;
            this.min = min;
            this.max = max;
        }
    }

    public static class InitializerDouble{
        private String key;
        public int type;
        public double value, min, max;

        public InitializerDouble(String key, int type, double value, double min, double max ){
            this.key = key.toLowerCase(Locale.US);
            this.type = type;
            this.value = value;
            this.min = min;
            this.max = max;
        }
}

    public static class InitializerDoubleArray { }
    public static class InitializerIntArray {
        String key;
        public int type;
        int[] value;
        public InitializerIntArray(String key, int type, int[] value ){
            this.key = key.toLowerCase(Locale.US);
            this.type = type;
            this.value = value;
        }
    }

    public static class InitializerString {
        String key, value;
        public int type;
        public InitializerString(String key, int type, String value ){
            this.key = key.toLowerCase(Locale.US);
            this.type = type;
            this.value = value;
        }
    }

    //This section of code provides an API to the preferences.

    /**
     * Loads the values of the existing parameters from a preference storage.
     * Nothing is loaded unless the stored "aaa_db_ver" value matches the current one.
     *
     * Arrays are loaded individually with a numerical index appended to the key
     *
     * @param prefs The preference storage to read from
     * @return true if the values were loaded
     */
    public boolean load(SharedPreferences prefs){
        boolean ret = false;
        if( null != prefs ){
            DspParams.DspParam param;
            // Found by name with any type. Without it, nothing is loaded.
            if( null == (param = findParam("aaa_db_ver"))){
                ret = false; //no version parameter is defined
            }
            else if( prefs.getInt(keyOf(param), 0) != (param.value.getIntValue())){
                ret = false; //stored version differs from the expected one
            }
            else{
                synchronized(this.paramsByName){
                    // Each value that differs from the stored one is set through DspParam, so its
                    // receivers are notified if notifications are enabled.
                    for( Iterator<Map.Entry<String, ArrayList<DspParam>>> iterFind = this.paramsByName.entrySet().iterator(); iterFind.hasNext(); ) {
                        ArrayList<DspParam> paramList = iterFind.next().getValue();
                        for (Iterator<DspParam> iter = paramList.iterator(); iter.hasNext(); ) {
                            DspParam dspParam = iter.next();
                            String key = keyOf(dspParam);
                            int value;
                            if (dspParam.value instanceof DspParams.IntRange) {
                                int oldValue = dspParam.value.getIntValue();
                                if (oldValue != (value = prefs.getInt(key, oldValue))) {
                                    dspParam.setValue(value);
                                }
                            } else if (dspParam.value instanceof DspParams.DoubleRange) {
                                // Doubles are saved as floats. A value such as 0.1 comes back as
                                // the float nearest to it, not as the original double.
                                float storedValue, oldValue = (float) dspParam.value.getValue();
                                if (oldValue != (storedValue = prefs.getFloat(key, oldValue))) {
                                    dspParam.setValue(storedValue);
                                }
                            } else if (dspParam.value instanceof DspParams.IntArrayValue) {
                                //elements are loaded in place, without notification
                                int[] array = dspParam.getIntArray();
                                // Only as many elements as the current array holds are read.
                                // Stored elements beyond its length are ignored.
                                for (int i = 0; i < array.length; ++i) {
                                    array[i] = prefs.getInt(key + Integer.toString(i), array[i]);
                                }
                            } else if (dspParam.value instanceof DspParams.DoubleArrayValue) {
                                //Not supported at the moment
                            } else if (dspParam.value instanceof DspParams.StringValue) {
                                String oldString = dspParam.getString();
                                String newString;
                                if (!oldString.equals(newString = prefs.getString(key, oldString))) {
                                    dspParam.setString(newString);
                                }
                            }
                        }
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Saves a parameter list to a preference storage.
     * The key must be generated form the inputs.
     * @param prefs The preference storage to write to
     */
    public void save(SharedPreferences prefs){
        // Writes every parameter in one editor and commits once, holding the map lock so the saved
        // set is consistent.
        if( null != prefs ){
            synchronized(this.paramsByName){
                SharedPreferences.Editor prefsEditor = prefs.edit();
                for( Iterator<Map.Entry<String, ArrayList<DspParam>>> iterFind = this.paramsByName.entrySet().iterator(); iterFind.hasNext(); ) {
                    ArrayList<DspParam> paramList = iterFind.next().getValue();
                    for (Iterator<DspParam> iter = paramList.iterator(); iter.hasNext(); ) {
                        DspParam dspParam = iter.next();
                        String key = keyOf(dspParam);
                        if (dspParam.value instanceof DspParams.IntRange) {
                            prefsEditor.putInt(key, dspParam.value.getIntValue());
                        } else if (dspParam.value instanceof DspParams.DoubleRange) {
                            // Stored as a float, so digits beyond float precision are lost.
                            prefsEditor.putFloat(key, (float) dspParam.value.getValue());
                        } else if (dspParam.value instanceof DspParams.IntArrayValue) {
                            int[] array = dspParam.getIntArray();
                            for (int i = 0; i < array.length; ++i) {
                                // Each element gets its own key: the key plus the index, e.g.
                                // "DSPP&2,&gain&I&0".
                                prefsEditor.putInt(key + Integer.toString(i), array[i]);
                            }
                        } else if (dspParam.value instanceof DspParams.DoubleArrayValue) {
                            //Not supported at the moment
                        } else if (dspParam.value instanceof DspParams.StringValue) {
                            prefsEditor.putString(key, dspParam.getString());
                        }
                    }
                }
                // commit() writes synchronously before returning.
                prefsEditor.commit();
            }
        }
    }

    public void setSyncNotify( boolean value ){ this.inlineNotify = value; }
    public synchronized void disable(){ enabled = false;}
    public synchronized void enable(){ enabled = true; }
    /**
     * Resends every parameter's current value to its receivers. Returns false when notifications
     * are disabled or an error occurs.
     */
    public boolean notifyAllParams(){
        try {
            boolean ret = false;
            if (enabled) {
                Set<Map.Entry<String, ArrayList<DspParam>>> entrySet;
                // The map lock is held for the whole pass, so no parameter is added while it runs.
                synchronized (this.paramsByName) {
                    entrySet = this.paramsByName.entrySet();
                    Iterator<Map.Entry<String, ArrayList<DspParam>>> iterator = entrySet.iterator();
                    while (iterator.hasNext()) {
                        ArrayList<DspParam> list = iterator.next().getValue();
                        for (Iterator<DspParam> iterator2 = list.iterator(); iterator2.hasNext(); ) {
                            DspParam param = iterator2.next();
                            param.notifyReceivers();
                        }
                    }
                }
                ret = true;
            }
            return ret;
        }
        catch( Exception e){
            DbgLog.reportError("DspParams", "Error when notifying all", e );
        }
        return false;
    }

    /**
     * Registers notification to the *param* list. Each call here either allocates a new parameter object and registers the listener to it, or simply registers the
     * receiver to an existing parameter object.
     *
     * Here, the input param object is used as a template to search for existing parameters.
     *
     * @param   key     Used to search for existing parameter objects
     * @param   receiver   The receiver of the notification
     * @return  Either the existing or the new parameter that matched the input key parameters
     */
    public DspParam register( KeySpec key, NotificationReceiver receiver ){
        DspParam param = findParam(key);
        if( null == param ){
            // DspParam(KeySpec) carries defaultRange, so addParam stores an int parameter valued 0
            // over the full int range. The receiver goes on that stored parameter.
            param = new DspParam( key );
            param = addParam(param, false);
        }
        param.addReceiver(receiver);
        return param;
    }

    /**
     * Registers a receiver to the parameters of the given name, trying types 0, 1, 2... until one is not found.
     * @param key       The name of the parameters
     * @param receiver  The receiver of the notifications
     */
    public void registerAll(String key, NotificationReceiver receiver){
        DspParam ret;
        int nbParamsFound = 0;
        int nextType = 0;
        do {
            // Tries types 0, 1, 2 and so on, stopping at the first type with no parameter, so a
            // gap hides every higher type.
            ret = findParam(key, nextType);
            if( null != ret ){
                ++nbParamsFound;
                ret.addReceiver(receiver);
            }
            ++nextType;
        } while( null != ret && (nextType & 0xFF) != 0xFF );
        if( nbParamsFound == 0){
            DbgLog.reportError( "Nothing", "Registered", null);
        }
    }

    public void setDouble( KeySpec spec, double value){
        setParam(spec, Double.valueOf(value), null, null);
    }

    public int[] setIntArray( KeySpec spec, int[] array){
        DspParam param = setParam(spec, array, null, null );
        // Null when the matching parameter does not hold an int array.
        return param.getIntArray();
    }

    public double getDoubleValue( KeySpec spec){
        double ret = 0;
        DspParam param;
        // Returns 0 when no parameter matches, the same as a stored 0.
        if( null != (param = findParam(spec)))
            ret = param.value.getValue();
        return ret;
    }

    public int getIntValue( KeySpec spec){
        int ret = 0;
        DspParam param;
        if( null != (param = findParam(spec)))
            ret = param.value.getIntValue();
        return ret;
    }

    public void setString( KeySpec key, String value){
        setParam(key, value, null, null);
    }

    public double getDouble( String key, int type, double defaultValue){
        KeySpec spec = new KeySpec(key, type);
        // The default is stored only when no such parameter exists yet.
        DspParam param = findParam(spec);
        if( null == param ) param = setParam(spec, Double.valueOf(defaultValue), null, null );
        return param.value.getValue();
    }

    public int getInt( String key, int type ){
        int ret = 0;
        DspParam param;
        if( null != (param = findParam(key, type)))
            ret = param.value.getIntValue();
        return ret;
    }

    public void setInt( KeySpec spec, int value ){
        setParam(spec, Integer.valueOf(value), null, null );
     }

    public void bindSpec( String key, KeySpec spec){
        DspParam param = findParam(key);
        // The name must already exist; otherwise findParam returns null. The spec takes the name
        // and type of the first parameter added under that name.
        spec.copyFromSpec(param);
    }

}

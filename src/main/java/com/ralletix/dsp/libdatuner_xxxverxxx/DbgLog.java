/*
 * Logs each message to the Android log and then tries to show it on screen: toasts go to the most
 * recently added activity that is still alive, and view messages go to the registered view.
 * Activities are kept as weak references in a shared list guarded by its own monitor, and cleared
 * references are pruned whenever the list is searched. Toasts are posted to the activity's UI
 * thread, and any failure while displaying is swallowed so logging never throws. Errors are
 * forwarded to the error reporter, with a generated throwable when none is given.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.ralletix.dsp.datuner_xxxverxxx.DaTunaView;
import com.ralletix.dsp.datuner_xxxverxxx.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Logs messages and shows them as toasts on the most recent live activity
 * or on the registered view.
 */
public class DbgLog {
    
   /**
    * Weak references let registered activities still be garbage collected; addActivity inserts at
    * the front, so the list runs newest first.
    */
   static LinkedList<WeakReference<Activity>> activities = new LinkedList<WeakReference<Activity>>();
   /**
    * Replaced wholesale by setView; it starts empty, so showOnView only logs until a view is set.
    */
   static private WeakReference<DaTunaView> viewRef = new WeakReference<DaTunaView>(null);
   
   private static class ToastTask implements Runnable {
      Activity activity;
      boolean  longDuration;
      String   message;
      
      public ToastTask(Activity act, String tag, String text, boolean longD) {
         activity = act;
         longDuration = longD;
         if (tag != null)
         {
            // For example, tag "Tuner" and text "A4" give "Tuner:A4".
            message = tag + ":" + text;
         }
         else {
            message = text;
         }
      }
      
      public void run() {
         try 
         {
            if (activity != null)
            {
               if (longDuration) {
                  Toast.makeText(activity.getBaseContext(), 
                                 message, 
                                 Toast.LENGTH_LONG).show(); 
               }
               else {
                  Toast.makeText(activity.getBaseContext(), 
                                 message, 
                                 Toast.LENGTH_SHORT).show(); 
               }
            }
         }
         catch (Throwable t) {}
      }
   }
   
   private static Activity currentActivity() {
      Activity act = null;
      synchronized (activities) {
         int size = activities.size();
         int next = 0;
         // Scans from the front and stops at the first live activity, which is the newest.
         // Removing a cleared entry shifts the next one into the same index, so next is not
         // advanced and size is reduced to keep the loop bound right.
         while ((act == null) && (next != size)) {
            act = activities.get(next).get();
            if (act == null) {
               // it was trashed
               activities.remove(next);
               size--;
            }
            else {
               next++; // keep looking
            }
         }
      }
      return act;
   }
   
   /**
    * Remembers an activity for showing messages.
    * @param act
    */
   public static void addActivity(Activity act) {
      WeakReference<Activity> ref = new WeakReference<Activity>(act);
      synchronized (activities) {
         activities.addFirst(ref);
      }
   }
   
   public static void setView(DaTunaView view) {
      viewRef = new WeakReference<DaTunaView>(view);
   }
   /**
    * Forgets the given activity and drops trashed references met on the way.
    * @param act
    */
   public static void removeActivity(Activity act) {
      boolean found = false;
      synchronized (activities) {
         int size = activities.size();
         int next = 0;
         // Stops at the first match, so an activity added twice needs two calls to be fully
         // forgotten.
         while ((!found) && (next != size)) {
            Activity candidate = activities.get(next).get();
            if (candidate == null) {
               // it was trashed
               activities.remove(next);
               size--;
            }
            else {
               if (candidate == act) {
                  activities.remove(next);
                  size--;
                  found = true;
               }
               next++;
            }
         }
      }
   }
   
   /**
    * Log a short message
    * @param tag
    * @param text
    */
   public static void showShortToast(String tag, String text) { 
      Log.i(tag, text); 
      
      try 
      {
         Activity a = currentActivity();
         if (a != null) {
            // Toasts must be created on the UI thread, so the task is posted there rather than run
            // on the caller's thread.
            a.runOnUiThread(new ToastTask(a, tag, text, false));
         }
               
      }
      catch (Throwable t) {}
   }
   
   public static void showOnView(final String tag, final String message, final int duration) { 
      Log.i(tag, message); 
      
      try 
      {
         DaTunaView view = viewRef.get();
         if (view != null) {
            String toDisplay = message;
            if (tag != null) {
               // Here the tag is joined directly with no separator, so "Tuner" and "A4" give
               // "TunerA4".
               toDisplay = tag + message;
            } 
            view.showMessage(toDisplay, duration);
         }
               
      }
      catch (Throwable t) {}
   }
   
   /**
    * Log a longer message
    * @param tag
    * @param text
    */
   public static void showLongToast(String tag, String text) { 
      Log.i(tag, text); 

      try 
      {
         Activity a = currentActivity();
         if (a != null) {
            a.runOnUiThread(new ToastTask(a, tag, text, true));
         }
               
      }
      catch (Throwable t) {}            
   }
   
   /**
    * Reports an error to the error reporter.
    * @param tag A filter identifier
    * @param msg The message to display
    * @param t The throwable, null for same thing with fake throwable
    */
   static public void reportError(String tag, String msg, Throwable t) {
       if (t != null)
       {
           ErrorReporter.getInstance().report(tag, msg, t, true);
       }
       else 
       {
           // With no throwable given, one is created here so the report still carries a stack
           // trace showing where reportError was called.
           Throwable fakeT = new Throwable("DbgLog.e event!");
           fakeT.fillInStackTrace();
           ErrorReporter.getInstance().report(tag, msg, fakeT, true);
       }
   }
   
}

package com.ralletix.dsp.libdatuner_xxxverxxx;

import java.util.Comparator;
import java.util.List;

/**
 * Finds closest item (but not exact) or item in list
 */
public class BinarySearchForClosestMatch
{
   
   /**
    * The list must be sorted ascending by cmp. Returns the index of an exact match, else of the
    * greatest element below x, else 0. An empty list gives -1.
    */
   static public <T> int search(final List<? extends T> a, final T x,
                                                final Comparator<? super T> cmp)
   {
      int low = 0;
      int high = a.size() - 1;
      while (low <= high) {
         final int mid = (low + high) / 2;
         final int cmpResult = cmp.compare(a.get(mid), x);
         
         if (cmpResult == 0) {
            return mid;
         }
         if (cmpResult > 0) {
            high = mid - 1;
         }
         else {
            low = mid + 1;
         }
      }
      
      // clamp to the list range, this gives closest in list
      low = Math.max(0, high);
      // Example: with [10,20,30] and x=25 the loop ends with high=1, so the index of 20 is
      // returned.
      low = Math.min(a.size() - 1, low);
      return low;
   }
   

}

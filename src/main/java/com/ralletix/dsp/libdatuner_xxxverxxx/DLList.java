package com.ralletix.dsp.libdatuner_xxxverxxx;

/**
 * Implements a doubly linked list.
 * Assumes sentinel head exists and isn't counted in the size.
 */
public class DLList {
   // ----- Data -----
   ListNode  head;
   
   /** Comparator callback interface */
   public interface CompareCb {
   }
   
   /** Per-node callback interface */
   public interface ForEachNodeCb {
   }
   
   /**
    * A list node used by our DLList object. Encapsulates a value (Object).
    */
   public static class ListNode {
      /**
       * Both links are null while the node is out of a list, and unlink relies on that.
       */
      public ListNode  prev;
      public ListNode  next;
      public Object  value;
      
      public ListNode(Object val) {
         value = val;
         prev = null;
         next = null;
      }
      
      public void unlink() {
         // A null link marks a node that is not in a list, so only its own links are cleared.
         if (null == prev || null == next) {
            // not linked, just set all to null
         }
         else {
            prev.next = next;
            next.prev = prev;
         }
         prev = null;
         next = null;
      }
      
      public void release() {
         unlink();
         value = null;
      }
   }
   
   /**
    * Create a new list.
    **/
   public DLList() {
      // The sentinel links to itself when the list is empty, so neighbours are never null and no
      // insert or remove checks for them.
      head = new ListNode(null);
      reset();
   }

   /**
    * Empties the list without destroying anything else.
    */
   public void reset() {
      head.prev = head;
      head.next = head;
   }

   /**
    * Add value to the end of the list, should only add each item once.
    **/
   public void addLast(ListNode tail) {
      if (null != tail)
      {
         // This must run before head.prev is reassigned, because it reaches the old tail through
         // it. Adding a node that is still linked elsewhere corrupts that other list.
         head.prev.next = tail;
         tail.prev = head.prev;
         tail.next = head;
         head.prev = tail;
      }
   }

   /**
    * Add value to the start of the list, should only add each item once.
    **/
   public void addFirst(ListNode node) {
      if (null != node)
      {
         head.next.prev = node;
         node.prev = head;
         node.next = head.next;
         head.next = node;
      }
   }
   
   /**
    * Get number of items in list.
    *
    * @return Number of items in list.
    **/
   public short size() {
      int count=0;
      ListNode node = first();
      ListNode sentinel = sentinel();
      // The 20000 cap ends a cycle that never returns to the sentinel and keeps the count within
      // short range.
      while (node != sentinel && count < 20000) {
         node = node.next;
         count++;
      }
      return (short)count;
   }

   /**
    * Return the first item in the list.
    **/
   public ListNode first() {
      return head.next;
   }
   
   /**
    * Return the sentinel node for indexing within the list.
    **/
   public ListNode sentinel() {
      return head;
   }   

   /**
    * Remove and return first item in the list.
    **/
   public ListNode removeFirst() {
      ListNode first = null;
      
      // An empty list returns null.
      if (head.next != head)
      {
         first = head.next;
         first.unlink();
      }
      return first;
   }
   
   /**
    * Remove everything in the list, releasing each node.
    */
   public void clear() {
      while (head.next != head) {
         ListNode first = removeFirst();
         // Release drops the value, so the list no longer holds a reference to it.
         first.release();
      }
   }
   
}

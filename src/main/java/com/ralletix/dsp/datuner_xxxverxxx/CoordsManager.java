package com.ralletix.dsp.datuner_xxxverxxx;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Allows calling code to get pairs of floating point 
 * coordinates, which are automatically updated when
 * the origin is changed. 
 * 
 * NOTE: getRounded___ methods lose precision by
 * rounding to the nearest integer.
 */
public class CoordsManager {
	/**
	 * Tracks how many references were created
	 */
	public int createdCount = 0;
	
	/**
	 * The references currently outstanding.
	 */
	private LinkedList<WeakReference<Coord>> refs = 
			new LinkedList<WeakReference<Coord>>();
	
	/**
	 * Only allow one thread at a time to create,
	 * purge cleared references or change the origin.
	 */
	private Object lock = new Object();
	
	/**
	 * Goes through the weak references removing
	 * the ones that have been cleared.
	 */
	private void purgeCleared() {
		// Rotates the list once, re-adding only live references, so survivors keep their order.
		synchronized(lock) {
			int startSize = refs.size();
			for(int count = startSize; count > 0; count--) {
				WeakReference<Coord> ref = refs.removeFirst(); 
				Coord o = ref.get();
				if ( o != null ) {
					refs.addLast(ref);
				}
			}
		}
	}
	
	/**
	 * Creates a new coordinate relative to the current origin
	 * 
	 * @return the newly allocated coordinate
	 */
	public Coord newCoord() {
		Coord o;
		synchronized(lock) {
			o = new Coord();
			WeakReference<Coord> ref = new WeakReference<Coord>(o);
			refs.add(ref);
		}
		return o;
	}
	
	/**
	 * Moves the origin and shifts all outstanding coords by
	 * the same amount, so their relative values stay unchanged.
	 * @param newOriginX
	 * @param newOriginY
	 */
	public void moveOrigin(float newOriginX, float newOriginY) {
		// Moving the origin from (0,0) to (5,3) adds 5 and 3 to every absolute value, so
		// getRelativeX/Y return the same as before.
		synchronized(lock) {
			float xDelta = newOriginX - originX;
			float yDelta = newOriginY - originY; 
			originX = newOriginX;
			originY = newOriginY;
			
			// have to shift everything
			int size = refs.size();
			for(int i = size; i > 0; i--) {
				WeakReference<Coord> ref = refs.removeFirst();
				Coord coord = ref.get();
				if ( coord != null ) {
					coord.absoluteX += xDelta;
					coord.absoluteY += yDelta;
					refs.addLast(ref);
				}
			}
		}
	}

	/**
	 * The current origin relative to which coords are made
	 */
	public float 
		originX = 0,
		originY = 0;
	
	/**
	 * A class for manipulating coordinates relative to a
	 * movable origin which is controlled in this class.
	 * 
	 * NOTE: the setters take values relative to the
	 * manager's origin, for both float and int values.
	 */
	public class Coord {
		public float 
			absoluteX = 0,
			absoluteY = 0;
		
		private Coord() {
			// A new coord starts at the manager's current origin.
			setX(0);
			setY(0);
			createdCount += 1;
			// Purges cleared references on every 256th creation (256, 512, ...).
			if ( (createdCount & 0xff) == 0 ) purgeCleared();
		}

		public float getRelativeX() {
			return absoluteX - originX;
		}

		public void setX(float x) {
			absoluteX = x + originX;
		}
		
		public void setX(int x) {
			absoluteX = (float)x + originX;
		}
		
		public float getRelativeY() {
			return absoluteY - originY;
		}

		public void setY(float y) {
			absoluteY = y + originY;
		}
		
		public void setY(int y) {
			absoluteY = (float)y + originY;
		}
		
		/**
		 * 
		 * @return x rounded to the nearest integer, and
		 * adjusted relative to the current origin.
		 */
		public int getRoundedRelativeX() {
			return Math.round(absoluteX - originX);
		}

		/**
		 * 
		 * @return absolute x, same as relative with 0 origin.
		 */
		public int getRoundedX() {
			// Ignores the origin, unlike getRoundedRelativeX.
			return Math.round(absoluteX);
		}

		/**
		 * This is absolute, not relative.
		 * 
		 * @return absolute y, same as relative with 0 origin.
		 */
		public int getRoundedY() {
			return Math.round(absoluteY);
		}
	}
}

/*
 * Checks SparseArrayCompat through its public methods. One test covers lookup, printing, cloning
 * and clearing on a small map. The other starts from zero capacity and drives removals, slot
 * reuse, compaction and growth, then checks key order and a few values.
 */
package android.support.v4.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseArrayTest {
    /** put, get, delete, size, index access and clone as a sparse int-keyed array. */
    @Test
    public void behavesAsSparseIntKeyedArray() {
        SparseArrayCompat<String> a = new SparseArrayCompat<>();
        a.put(30, "c");
        a.put(-5, "a");
        a.put(7, "b");
        a.put(7, "B");
        assertEquals(3, a.size());
        assertEquals("B", a.get(7));
        assertNull(a.get(8));
        assertEquals("x", a.get(8, "x"));
        // toString walks the keys in sorted order, so puts in the order 30, -5, 7 print as -5, 7,
        // 30.
        assertEquals("{-5=a, 7=B, 30=c}", a.toString());

        SparseArrayCompat<String> copy = a.clone();
        a.delete(7);
        assertNull(a.get(7));
        assertEquals(2, a.size());
        // size() above compacted the deleted slot away, so index 1 now holds key 30 rather than 7.
        assertEquals(30, a.keyAt(1));
        assertEquals("c", a.valueAt(1));
        // The clone has its own arrays, so deleting 7 from a leaves the copy with three entries.
        assertEquals("B", copy.get(7));
        assertEquals(3, copy.size());

        a.clear();
        assertEquals(0, a.size());
        assertNull(a.get(30));
    }

    /** Removed slots are reused or compacted away while the arrays grow; keys stay sorted. */
    @Test
    public void removalsAndGrowthKeepOrder() {
        // Capacity 0 starts on the shared empty arrays, so the very first put has to grow them.
        SparseArrayCompat<Integer> a = new SparseArrayCompat<>(0);
        for (int k = 0; k < 40; k++) {
            a.put(k * 2, k);
        }
        // k = 0, 3, …, 39 removes 14 keys: 0, 6, 12, …, 78.
        for (int k = 0; k < 40; k += 3) {
            a.remove(k * 2);
        }
        // Key 6 is k = 3, removed above; its removed slot lies at the insertion point, so put
        // reuses it in place.
        a.put(6, -1);          // over a removed key
        for (int k = 0; k < 30; k++) {
            a.put(k * 2 + 1, 100 + k);
        }
        // 40 puts, less 14 removals, plus key 6 back, plus 30 odd keys 1..59 that were never
        // present.
        assertEquals(40 - 14 + 1 + 30, a.size());
        for (int i = 1; i < a.size(); i++) {
            assertEquals(true, a.keyAt(i - 1) < a.keyAt(i));
        }
        assertEquals(Integer.valueOf(-1), a.get(6));
        assertNull(a.get(12));
        // 59 is k = 29 in the odd-key loop, so its value is 100 + 29.
        assertEquals(Integer.valueOf(129), a.get(59));
        // 76 is k = 38, which is not a multiple of 3, so it was never removed.
        assertEquals(Integer.valueOf(38), a.get(76));
    }
}

package android.support.v4.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseArrayTest {
    /** put, get, remove, size, index access and clone as a sparse int-keyed array. */
    @Test
    public void behavesAsSparseIntKeyedArray() {
        j<String> a = new j<>();
        a.b(30, "c");
        a.b(-5, "a");
        a.b(7, "b");
        a.b(7, "B");
        assertEquals(3, a.b());
        assertEquals("B", a.a(7));
        assertNull(a.a(8));
        assertEquals("x", a.a(8, "x"));
        assertEquals("{-5=a, 7=B, 30=c}", a.toString());

        j<String> copy = a.a();
        a.b(7);
        assertNull(a.a(7));
        assertEquals(2, a.b());
        assertEquals(30, a.d(1));
        assertEquals("c", a.e(1));
        assertEquals("B", copy.a(7));
        assertEquals(3, copy.b());

        a.c();
        assertEquals(0, a.b());
        assertNull(a.a(30));
    }

    /** Removed slots are reused or compacted away while the arrays grow; keys stay sorted. */
    @Test
    public void removalsAndGrowthKeepOrder() {
        j<Integer> a = new j<>(0);
        for (int k = 0; k < 40; k++) {
            a.b(k * 2, k);
        }
        for (int k = 0; k < 40; k += 3) {
            a.c(k * 2);
        }
        a.b(6, -1);          // over a removed key
        for (int k = 0; k < 30; k++) {
            a.b(k * 2 + 1, 100 + k);
        }
        assertEquals(40 - 14 + 1 + 30, a.b());
        for (int i = 1; i < a.b(); i++) {
            assertEquals(true, a.d(i - 1) < a.d(i));
        }
        assertEquals(Integer.valueOf(-1), a.a(6));
        assertNull(a.a(12));
        assertEquals(Integer.valueOf(129), a.a(59));
        assertEquals(Integer.valueOf(38), a.a(76));
    }
}

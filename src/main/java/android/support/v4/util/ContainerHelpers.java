package android.support.v4.util;

// Array helpers for SparseArrayCompat.
class ContainerHelpers {
    // Shared empty arrays for a sparse array created with no capacity.
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    // Returns the int array size to allocate for the wanted capacity: the smallest power-of-two
    // byte size, less a 12-byte header, that holds it.
    static int idealIntArraySize(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    // Binary search of the first n sorted keys; returns the index of the key, or the complement
    // of its insertion point when it is absent.
    static int binarySearch(int[] keys, int n, int key) {
        int lo = 0;
        int hi = n - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int v = keys[mid];
            if (v < key) {
                lo = mid + 1;
            } else if (v > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}

package android.support.v4.util;

public class SparseArrayCompat<E> implements Cloneable {
    // Placeholder for removed values until the arrays are compacted.
    private static final Object DELETED = new Object();
    // Keys, kept sorted for binary search.
    private int[] mKeys;
    // Set when removed placeholders are waiting to be compacted away.
    private boolean mGarbage = false;
    // Number of used slots.
    private int mSize;
    // Values, parallel to the keys.
    private Object[] mValues;

    public SparseArrayCompat() {
        this(10);
    }

    public SparseArrayCompat(int initialCapacity) {
        // A capacity of 0 allocates no new arrays.
        if (initialCapacity == 0) {
            this.mKeys = ContainerHelpers.EMPTY_INTS;
            this.mValues = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            this.mKeys = new int[initialCapacity];
            this.mValues = new Object[initialCapacity];
        }
        this.mSize = 0;
    }

    // Moves the live entries to the front, dropping the removed placeholders.
    private void gc() {
        int n = this.mSize;
        int[] ks = this.mKeys;
        Object[] vs = this.mValues;
        int out = 0;
        int in = 0;
        while (in < n) {
            Object val = vs[in];

            if (val != DELETED) {
                if (in != out) {
                    ks[out] = ks[in];
                    vs[out] = val;
                    // Nulling the old slot keeps a moved value from being referenced twice.
                    vs[in] = null;
                }

                out++;
            }

            in++;
        }

        // Compaction runs only before size or index access, so a removal never shifts the arrays.
        this.mGarbage = false;
        this.mSize = out;
    }

    // Returns a copy with its own key and value arrays.
    public SparseArrayCompat<E> clone() {
        SparseArrayCompat<E> result = null;

        // This class implements Cloneable, so the catch is not expected to run and result stays
        // non-null.
        try {
            result = (SparseArrayCompat<E>) super.clone();
            result.mKeys = this.mKeys.clone();
            result.mValues = this.mValues.clone();
        } catch (CloneNotSupportedException ignored) {
        }

        return result;
    }

    // Returns the value for the key, or null if it is absent.
    public E get(int key) {
        return get(key, null);
    }

    // Returns the value for the key, or the given fallback if it is absent.
    public E get(int key, E valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);

        if (i >= 0) {
            // A removed placeholder counts as absent.
            if (this.mValues[i] != DELETED) {
                return (E) this.mValues[i];
            }
        }

        return valueIfKeyNotFound;
    }

    // Returns the number of entries.
    public int size() {
        if (this.mGarbage) {
            gc();
        }

        return this.mSize;
    }

    // Removes the entry for the key, if any.
    public void delete(int key) {
        int i = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);

        if (i >= 0) {
            if (this.mValues[i] != DELETED) {
                // The slot is marked instead of shifted; compaction waits until a size or index
                // access needs it.
                this.mValues[i] = DELETED;
                this.mGarbage = true;
            }
        }
    }

    // Stores the value for the key, replacing any previous one.
    public void put(int key, E value) {
        int i = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);

        if (i >= 0) {
            this.mValues[i] = value;
        } else {
            // A negative search result is the complement of the insertion point.
            i = ~i;

            // A removed slot at the insertion point is reused in place; keys stay sorted because
            // it lies between its neighbours.
            if (i < this.mSize && this.mValues[i] == DELETED) {
                this.mKeys[i] = key;
                this.mValues[i] = value;
            } else {
                // Compacting only when full avoids growing while placeholders hold space;
                // positions move, so the insertion point is searched again.
                if (this.mGarbage && this.mSize >= this.mKeys.length) {
                    gc();
                    i = ~ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
                }

                if (this.mSize >= this.mKeys.length) {
                    int n = ContainerHelpers.idealIntArraySize(this.mSize + 1);
                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];
                    System.arraycopy(this.mKeys, 0, nkeys, 0, this.mKeys.length);
                    System.arraycopy(this.mValues, 0, nvalues, 0, this.mValues.length);
                    this.mKeys = nkeys;
                    this.mValues = nvalues;
                }

                // Shifts the tail right one slot to open index i.
                if (this.mSize - i != 0) {
                    System.arraycopy(this.mKeys, i, this.mKeys, i + 1, this.mSize - i);
                    System.arraycopy(this.mValues, i, this.mValues, i + 1, this.mSize - i);
                }

                this.mKeys[i] = key;
                this.mValues[i] = value;
                ++this.mSize;
            }
        }
    }

    // Removes all entries.
    public void clear() {
        int n = this.mSize;
        Object[] vs = this.mValues;
        int i = 0;
        // Values are nulled so they can be collected; keys are left as they are.
        while (i < n) {
            vs[i] = null;
            i++;
        }
        this.mSize = 0;
        this.mGarbage = false;
    }

    // Same as delete(int).
    public void remove(int key) {
        delete(key);
    }

    // Returns the key at the given index.
    public int keyAt(int index) {
        // Compacting first makes index count live entries only; it must be below size().
        if (this.mGarbage) {
            gc();
        }

        return this.mKeys[index];
    }

    // Returns the value at the given index.
    public E valueAt(int index) {
        if (this.mGarbage) {
            gc();
        }

        return (E) this.mValues[index];
    }

    @Override
    public String toString() {
        // size() compacts, so mSize and the indexed reads below see live entries only.
        if (size() <= 0) {
            return "{}";
        }
        // 28 characters per entry is only a starting capacity.
        StringBuilder builder = new StringBuilder(this.mSize * 28);
        builder.append('{');
        for (int i = 0; i < this.mSize; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(keyAt(i));
            builder.append('=');
            E value = valueAt(i);
            // A map that holds itself prints a marker instead of recursing forever.
            if (value != this) {
                builder.append(value);
            } else {
                builder.append("(this Map)");
            }
        }
        builder.append('}');
        return builder.toString();
    }
}

package android.support.v4.c;

public class j<E> implements Cloneable {
    // Placeholder for removed values until the arrays are compacted.
    private static final Object a = new Object();
    // Keys, kept sorted for binary search.
    private int[] c;
    // Set when removed placeholders are waiting to be compacted away.
    private boolean b_3 = false;
    // Number of used slots.
    private int e;
    // Values, parallel to the keys.
    private Object[] d;

    public j() {
        this(10);
    }

    public j(int initialCapacity) {
        // A capacity of 0 allocates no new arrays.
        if (initialCapacity == 0) {
            this.c = b.a;
            this.d = b.c;
        } else {
            initialCapacity = b.a(initialCapacity);
            this.c = new int[initialCapacity];
            this.d = new Object[initialCapacity];
        }
        this.e = 0;
    }

    // Moves the live entries to the front, dropping the removed placeholders.
    private void d() {
        int n = this.e;
        int[] ks = this.c;
        Object[] vs = this.d;
        int out = 0;
        int in = 0;
        while (in < n) {
            Object val = vs[in];

            if (val != a) {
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
        this.b_3 = false;
        this.e = out;
    }

    // Returns a copy with its own key and value arrays.
    public j<E> a() {
        j<E> result = null;

        // This class implements Cloneable, so the catch is not expected to run and result stays
        // non-null.
        try {
            result = (j<E>) super.clone();
            result.c = (int[]) this.c.clone();
            result.d = (Object[]) this.d.clone();
        } catch (CloneNotSupportedException ignored) {
        }

        return result;
    }

    // Returns the value for the key, or null if it is absent.
    public E a(int key) {
        return a(key, null);
    }

    // Returns the value for the key, or the given fallback if it is absent.
    public E a(int key, E valueIfKeyNotFound) {
        int i = b.a(this.c, this.e, key);

        if (i >= 0) {
            // A removed placeholder counts as absent.
            if (this.d[i] != a) {
                return (E) this.d[i];
            }
        }

        return valueIfKeyNotFound;
    }

    // Returns the number of entries.
    public int b() {
        if (this.b_3) {
            d();
        }

        return this.e;
    }

    // Removes the entry for the key, if any.
    public void b(int key) {
        int i = b.a(this.c, this.e, key);

        if (i >= 0) {
            if (this.d[i] != a) {
                // The slot is marked instead of shifted; compaction waits until a size or index
                // access needs it.
                this.d[i] = a;
                this.b_3 = true;
            }
        }
    }

    // Stores the value for the key, replacing any previous one.
    public void b(int key, E value) {
        int i = b.a(this.c, this.e, key);

        if (i >= 0) {
            this.d[i] = value;
        } else {
            // A negative search result is the complement of the insertion point.
            i = ~i;

            // A removed slot at the insertion point is reused in place; keys stay sorted because
            // it lies between its neighbours.
            if (i < this.e && this.d[i] == a) {
                this.c[i] = key;
                this.d[i] = value;
            } else {
                // Compacting only when full avoids growing while placeholders hold space;
                // positions move, so the insertion point is searched again.
                if (this.b_3 && this.e >= this.c.length) {
                    d();
                    i = ~b.a(this.c, this.e, key);
                }

                if (this.e >= this.c.length) {
                    int n = b.a(this.e + 1);
                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];
                    System.arraycopy(this.c, 0, nkeys, 0, this.c.length);
                    System.arraycopy(this.d, 0, nvalues, 0, this.d.length);
                    this.c = nkeys;
                    this.d = nvalues;
                }

                // Shifts the tail right one slot to open index i.
                if (this.e - i != 0) {
                    System.arraycopy(this.c, i, this.c, i + 1, this.e - i);
                    System.arraycopy(this.d, i, this.d, i + 1, this.e - i);
                }

                this.c[i] = key;
                this.d[i] = value;
                ++this.e;
            }
        }
    }

    // Removes all entries.
    public void c() {
        int n = this.e;
        Object[] vs = this.d;
        int i = 0;
        // Values are nulled so they can be collected; keys are left as they are.
        while (i < n) {
            vs[i] = null;
            i++;
        }
        this.e = 0;
        this.b_3 = false;
    }

    // Same as b(int).
    public void c(int key) {
        b(key);
    }

    @Override
    public Object clone() {
        return a();
    }

    // Returns the key at the given index.
    public int d(int index) {
        // Compacting first makes index count live entries only; it must be below b().
        if (this.b_3) {
            d();
        }

        return this.c[index];
    }

    // Returns the value at the given index.
    public E e(int index) {
        if (this.b_3) {
            d();
        }

        return (E) this.d[index];
    }

    @Override
    public String toString() {
        // b() compacts, so e and the indexed reads below see live entries only.
        if (b() <= 0) {
            return "{}";
        }
        // 28 characters per entry is only a starting capacity.
        StringBuilder builder = new StringBuilder(this.e * 28);
        builder.append('{');
        for (int i = 0; i < this.e; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(d(i));
            builder.append('=');
            E value = e(i);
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

/*
 * Walks the array from index 0 upward. A null array has no elements, and nextElement past the end
 * throws ArrayIndexOutOfBoundsException.
 */
import java.util.Enumeration;

/** Enumerates the elements of an array in order. */
public final class ArrayEnumeration implements Enumeration {
    private final Object[] items;
    private int next;

    public ArrayEnumeration(Object[] items) {
        this.items = items;
    }

    public boolean hasMoreElements() {
        return items != null && next < items.length;
    }

    public Object nextElement() {
        return items[next++];
    }
}

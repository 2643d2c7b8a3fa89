package com.prinonor.common.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Same as ArrayList but with convenience methods.
 */
public class Array<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public Array() {
        super();
    }

    /**
     * Drains the iterator in order, leaving it exhausted.
     */
    public Array(Iterator<T> i) {
        super();
        while (i.hasNext())
            add(i.next());
    }

    /**
     * Constructor from a collection.
     */
    public Array(Collection<T> c) {
        super(c);
    }

    /**
     * Constructor from a sparse array.
     */
    public Array(SparseArray<T> sa) {
        // Only the values are copied; the keys are dropped.
        super();
        addAll(sa);
    }

    /**
     * Constructor from an array.
     */
    public Array(T[] a) {
        super();
        addAll(a);
    }

/////////////////////////////////////////
// Object Creation
/////////////////////////////////////////

    /**
     * Add all the elements of the sparse array <code>sa</code> to this array.
     */
    public Array<T> addAll(SparseArray<T> sa) {
        // valueAt walks by index, so the values come out in ascending key order.
        for (int i = 0; i < sa.size(); i++)
            add(sa.valueAt(i));
        return this;
    }

    /**
     * Add all the elements of the array <code>a</code> to this array.
     */
    public Array<T> addAll(T[] a) {
        for (T e : a)
            add(e);
        return this;
    }

/////////////////////////////////////////
// Retrieval of Elements
/////////////////////////////////////////

    /**
     * Get the element at the given <code>index</code> in the array or <code>null</code>
     * if <code>index</code> is out of range.
     */
    @Override
    public T get(int index) {
        // Out-of-range indices, including negative ones, give null instead of throwing. A null
        // result can therefore mean a missing index or a stored null. getFirst and getLast rely on
        // this.
        return (0 <= index && index < size()) ? super.get(index) : null;
    }

    /**
     * Get the element at the given <code>index</code> in the array or throws an exception
     * if <code>index</code> is out of range.
     */
    public T getOrThrow(int index) {
        // Use this where a missing element must be an error rather than a null.
        if (index < 0 || index >= size())
            throw new ArrayIndexOutOfBoundsException("Index " + index);
        return super.get(index);
    }

    /**
     * Get the first element of the array or <code>null</code> if the array is empty.
     */
    public T getFirst() {
        return size() > 0 ? get(0) : null;
    }

    /**
     * Get the last element of the array or <code>null</code> if the array is empty.
     */
    public T getLast() {
        return getLast(0);
    }

    /**
     * Get the <code>offset</code>-th element counting backwards.
     * getLast(0) is the same as getLast().
     */
    public T getLast(int offset) {
        int size = size();
        // Counts back from the end. With size 5, offset 1 reads index 3. An offset equal to or
        // larger than the size gives null.
        return size > offset ? get(size - 1 - offset) : null;
    }

///////////////////////////////////////////
// Basic Array
///////////////////////////////////////////

    /**
     * Returns <code>true</code> if the array contains any elements.
     */
    public boolean hasElements() {
        return !isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

///////////////////////////////////////////
// Queue & Stack
///////////////////////////////////////////

    /**
     * Removes the first element of the array (position 0)
     * and returns it or <code>null</code> if the array is empty.
     */
    public T popFirst() {
        return isNotEmpty() ? remove(0) : null;
    }

    /**
     * Removes the last element of the array (position size() - 1)
     * and returns it or <code>null</code> if the array is empty.
     */
    public T popLast() {
        return isNotEmpty() ? remove(size() - 1) : null;
    }

/////////////////////////////////////////
// Modification
/////////////////////////////////////////

    /**
     * Removes all occurences of <code>element</code> in the array.
     * @return the number of elements which were removed
     */
    public int removeAll(T element) {
        // This overloads ArrayList.removeAll(Collection) rather than overriding it. Each pass
        // removes only the first match, so three copies of x take three passes and return 3.
        int count = 0;
        while (contains(element)) {
            remove(element);
            count++;
        }
        return count;
    }

    /**
     * Sort this array using <code>comparator</code> and remove duplicates.
     * Duplicates are found using <code>comparator</code>.
     */
    public void sortNoDups(Comparator<T> comparator) {
        // Sorting first puts equal elements next to each other, so only neighbours need comparing.
        Collections.sort(this, comparator);
        Iterator<T> i = iterator();
        T lastElement = null;
        while (i.hasNext()) {
            T element = i.next();
            // The first element of each run of equal elements is kept. A null element is always
            // kept, and so is the element right after it.
            if (lastElement == null || comparator.compare(lastElement, element) != 0)
                lastElement = element;
            else
                i.remove();
        }
    }

}

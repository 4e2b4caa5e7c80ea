package gravity.util;

import java.io.Serializable;

/**
 * A vector-like collection that provides notification anytime
 * the contents of the vector change.  This class uses implementation hiding to
 * reduce some of the inherent overhead of using java.util.Vector.  Anytime
 * there are less than 2 objects in the collection, the vector data structure
 * is not created -- instead the data is stored within an internal object.  Only
 * when two or more objects are stored in the collection is an underlying
 * java.util.Vector created.
 * <p>
 * Since the underlying implementation of this differs significantly, the
 * serialized form will not be the same as that of java.util.Vector.
 *
 */
public class Vector implements Serializable {

    /**
     * These values double as the element count: size() returns storageState directly for EMPTY (0)
     * and SINGLE (1), so they must keep these numbers.
     */
    private static final int EMPTY = 0;
    private static final int SINGLE = 1;
    private static final int VECTOR = 2;

    // Holds the single element, or the backing java.util.Vector once there are two or more.
    private Object storage;
    /**
     * The state, not storage, tells which form storage has; a single null element is stored as
     * storage == null with state SINGLE.
     */
    private int storageState = EMPTY;

    /**
     * Returns an element of this Vector.
     *
     * @param index the index in which to look for the element.
     * @return the item contained in the Vector at location <code>index</code>.
     */
    public Object elementAt(int index) {
        // EMPTY rejects every index, and SINGLE accepts only index 0.
        if ((storageState == EMPTY) || (storageState == SINGLE && index != 0)) {
            throw new IndexOutOfBoundsException(index + "");
        }
        else if (storageState == SINGLE) {
            return storage;
        }
        else {
            // In VECTOR state, bounds are checked by java.util.Vector, which throws its own
            // IndexOutOfBounds subclass.
            return ((java.util.Vector) storage).elementAt(index);
        }
    }


    /**
     * Adds an element to the end of the Vector.
     *
     * @param obj the <code>Object</code> to be added as an element.
     */
    public void addElement(Object obj) {
        if (storageState == VECTOR) {
            ((java.util.Vector) storage).addElement(obj);
        }
        else if (storageState == EMPTY) {
            storage = obj;
            storageState = SINGLE;
        }
        else {
            // On the second add, the existing element is moved into a new java.util.Vector first
            // so that it keeps index 0 and the new element gets index 1.
            Object tmp = storage;
            storage = new java.util.Vector(5);
            ((java.util.Vector) storage).addElement(tmp);
            ((java.util.Vector) storage).addElement(obj);
            storageState = VECTOR;
        }
        // Called after the store, so size() - 1 is the new element's index in every state.
        elementInserted(obj, size() - 1);
    }

    /**
     * Removes all of the components from this vector and sets its size to zero.
     */
    public void removeAllElements() {
        // Removing from the end keeps the remaining indices unchanged, and each removal still
        // fires elementRemoved.
        for (int i = size() - 1; i >= 0; i--) {
            removeElementAt(i);
        }
    }

    /**
     * Removes an element at a given index from the Vector.
     *
     * @param index the index at which to remove the item.
     */
    public void removeElementAt(int index) {
        Object obj = null;
        // Once in VECTOR state, the backing java.util.Vector is kept even when it shrinks to one
        // or zero elements.
        if (storageState == VECTOR) {
            // The element is read before removal so the hook receives it; a bad index throws here
            // before anything changes.
            obj = ((java.util.Vector) storage).elementAt(index);
            ((java.util.Vector) storage).removeElementAt(index);
        }
        else if (storageState != EMPTY && index == 0) {
            obj = storage;
            storage = null;
            storageState = EMPTY;
        }
        else {
            throw new IndexOutOfBoundsException(index + "");
        }
        elementRemoved(obj, index);
    }

    /**
     * Removes occurrences of an object from the Vector.
     *
     * @param o the <code>Object</code> to be removed from the Vector. Each
     * element is compared to it by calling <code>equals()</code> on the element.
     */
    public void removeElement(Object o) {
        for (int i = 0; i < size(); i++) {
            if (elementAt(i).equals(o)) {
                removeElementAt(i--); // the next element has moved into index i
            }
        }
    }

    /**
     * Inserts an element into the Vector at the specified index.  Each component
     * in the Vector with an index greater or equal to the specified
     * <code>index</code> is shifted upward to have an index one greater than
     * the value it had previously.
     *
     * @param o the <code>Object</code> to insert.
     * @param index the index at which to insert <code>o</code>.
     */
    public void insertElementAt(Object o, int index) {
        // Negative indexes raise IllegalArgumentException rather than IndexOutOfBoundsException.
        if (index < 0) throw new IllegalArgumentException();
        if (storageState == VECTOR) {
            ((java.util.Vector) storage).insertElementAt(o, index);
        }
        else if (storageState == EMPTY) {
            if (index == 0) {
                addElement(o);
                return; // addElement has already called elementInserted
            }
            else {
                throw new IndexOutOfBoundsException();
            }
        }
        else {
            if (index > 1 || index < 0) {
                throw new IndexOutOfBoundsException();
            }
            // The current element x moves into a new java.util.Vector and o is inserted beside it,
            // giving [o, x] for index 0 or [x, o] for index 1, without reporting x as inserted.
            java.util.Vector promoted = new java.util.Vector(5);
            promoted.addElement(storage);
            promoted.insertElementAt(o, index);
            storage = promoted;
            storageState = VECTOR;
        }
        elementInserted(o, index);
    }

    /**
     * Sets the element at the specified index of the Vector to be the specified
     * object. The previous element at that position is discarded.
     *
     * @param o the object to be set
     * @param index the index at which to set the object.
     */
    public void setElementAt(Object o, int index) {
        // Checking against size() covers all three states; with size 0, every index throws.
        if (index >= 0 && index < size()) {
            // The old element is read before the overwrite so elementSet can report it.
            Object previous = elementAt(index);
            if (storageState == VECTOR) {
                ((java.util.Vector) storage).setElementAt(o, index);
            }
            else {
                // Reached only in SINGLE state with index 0.
                storage = o;
            }
            elementSet(o, previous, index);
        }
        else {
            throw new IndexOutOfBoundsException(index + "");
        }
    }

    /**
     * Returns an array containing all of the components in this vector.
     *
     * @return an array, whose component type is <code>Object</code>, containing
     *
     * all the elements of this vector.
     */
    public Object[] toArray() {
        int elements = size();
        // A new array is built on each call; an empty Vector yields a length-0 array.
        Object[] objects = new Object[elements];
        for (int i = 0; i < elements; i++) {
            objects[i] = elementAt(i);
        }
        return objects;
    }

    /**
     * Tests if the specified object is a component in this vector.
     *
     * @return <code>true</code> if and only if the specified object is the same
     * as a component in this vector; <code>false</code> otherwise.
     */
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    /**
     * Searches for the first occurence of the given argument, testing
     * for equality using the equals method (or identity when only a single
     * element is stored).
     *
     * @param elem an object.
     * @return the index of the first occurrence of the argument in this
     * vector; returns -1 if the object is not found.
     */
    public int indexOf(Object elem) {
        if (storageState == VECTOR) {
            return ((java.util.Vector) storage).indexOf(elem);
        }
        else if (storageState == EMPTY || (elem != storage)) {
            return -1;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns the number of components in this vector.
     *
     * @return the number of components in this vector.
     */
    public int size() {
        if (storageState == VECTOR) {
            return ((java.util.Vector) storage).size();
        }
        else {
            // Relies on EMPTY being 0 and SINGLE being 1.
            return storageState;
        }
    }

    /**
     * Override this to do interesting things like notify the super class when
     * elements are inserted.
     * <p>
     * The default implementation does nothing.
     *
     * @param o The object that was inserted.
     * @param index The index that the object was inserted at.
     */
    protected void elementInserted(Object o, int index) {

    }

    /**
     * Override this to do interesting things like notify the super class when
     * elements are removed.
     * <p>
     * The default implementation does nothing.
     *
     * @param o The object that was removed.
     * @param index The index that the object was removed from.
     */
    protected void elementRemoved(Object o, int index) {

    }

    /**
     * Override this to do interesting things like notify the super class when
     * elements are changed.
     * <p>
     * The default implementation does nothing.
     *
     * @param o The object that replaced the previous object.
     * @param previous The object that was removed.
     * @param index The index that the items were at.
     */
    protected void elementSet(Object o, Object previous, int index) {

    }




}

/*
 * Turns an array of group IDs into Group objects one at a time, fetching each from the manager
 * returned by GroupManagerFactory.getInstance. hasNext looks ahead and holds the found group in
 * nextElement. next hands that group over and clears the field.
 */
package com.cytaza.base.database;

import com.cytaza.base.Log;
import com.cytaza.base.GroupManagerFactory;
import com.cytaza.base.GroupNotFoundException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the Groups of an array of group IDs; IDs that name no group are skipped.
 */
public class GroupIterator implements Iterator {

    private final long[] elements;
    private int index = 0;
    private Object nextElement = null;

    public GroupIterator(long[] elements) {
        this.elements = elements;
    }

    public boolean hasNext() {
        // Moves past IDs whose lookup throws GroupNotFoundException, logging each, until a group
        // is found or the array runs out. Calling hasNext again while a group is held does no
        // further lookup.
        while (nextElement == null && index < elements.length) {
            try {
                nextElement = GroupManagerFactory.getInstance().getGroup(elements[index++]);
            }
            catch (GroupNotFoundException gnfe) {
                Log.error(gnfe);
            }
        }
        return nextElement != null;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object element = nextElement;
        nextElement = null;
        return element;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}

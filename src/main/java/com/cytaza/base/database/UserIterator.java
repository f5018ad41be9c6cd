/*
 * Turns an array of user IDs into User objects one at a time, asking the manager from
 * UserManagerFactory.getInstance for each. hasNext looks ahead into nextElement, and next hands
 * that user over and clears the field.
 */
package com.cytaza.base.database;

import com.cytaza.base.Log;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.UserNotFoundException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the Users of an array of user IDs; IDs that name no user are skipped.
 */
public class UserIterator implements Iterator {

    private final long[] elements;
    private int index = 0;
    private Object nextElement = null;

    public UserIterator(long[] elements) {
        this.elements = elements;
    }

    public boolean hasNext() {
        // IDs that throw UserNotFoundException are logged and passed over. index advances before
        // the lookup, so a failed ID is never retried.
        while (nextElement == null && index < elements.length) {
            try {
                nextElement = UserManagerFactory.getInstance().getUser(elements[index++]);
            }
            catch (UserNotFoundException unfe) {
                Log.error(unfe);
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

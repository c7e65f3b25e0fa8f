package app.family;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a copy of the list taken when it is built, so later changes to the list do not
 * disturb a loop over it (sibling of ReverseIterable).
 */
public class SafeListIterable<T> implements Iterable<T> {

    private final List<T> list;

    public SafeListIterable(List<T> list) {
        this.list = new ArrayList<>(list);
    }

    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }
}

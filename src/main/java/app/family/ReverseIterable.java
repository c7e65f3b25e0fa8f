/*
 * Walks a list from its last element to its first without copying it. The index starts at size
 * minus one and counts down, and next returns null instead of throwing once the start is passed.
 */
package app.family;

import java.util.Iterator;
import java.util.List;

public class ReverseIterable<T> implements Iterable<T> {

    private final List<T> list;

    public ReverseIterable(List<T> list) {

        this.list = list;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index = list.size() - 1;
            @Override
            public T next() {
                if (hasNext()) {
                    return list.get(index--);
                } else {
                    return null;
                }
            }

            @Override
            public boolean hasNext() {
                return index >= 0;
            }
        };
    }
}

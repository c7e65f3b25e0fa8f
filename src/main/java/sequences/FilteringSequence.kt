/*
 * Lazily yields only the items of the wrapped sequence for which the predicate returns true. Each
 * iterator() call starts a fresh pass over the source. hasNext and next share a one-item
 * lookahead, so the predicate runs once per source item and repeated hasNext calls skip nothing.
 */
package sequences

class FilteringSequence<T>(
        private val sequence: Sequence<T>,
        private val predicate: Function1<T, Boolean>
) : Sequence<T> {

    override fun iterator(): Iterator<T> {
        return FilteringIterator()
    }

    private inner class FilteringIterator : Iterator<T> {
        private val sourceIterator = sequence.iterator()

        // -1: next item not computed yet, 0: no more items, 1: pendingValue holds the next item
        private var state = -1

        private var pendingValue: T? = null

        private fun computeNext() {
            while (sourceIterator.hasNext()) {
                val item = sourceIterator.next()
                if (predicate(item)) {
                    state = 1
                    pendingValue = item
                    return
                }
            }

            // Reached once the source is exhausted; from then on hasNext is false and next throws.
            state = 0
        }

        override fun hasNext(): Boolean {
            if (state == -1) computeNext()
            return state == 1
        }

        override fun next(): T {
            if (state == -1) computeNext()
            if (state == 0) throw NoSuchElementException()
            // Clearing the cache and resetting state makes the following call look ahead again.
            // The cast is unchecked, so a null item passes through when T is nullable.
            val weicht = pendingValue as T
            pendingValue = null
            state = -1
            return weicht
        }
    }
}

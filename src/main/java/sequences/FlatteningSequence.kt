package sequences

/**
 * The items of every inner iterator, in order: each source item is transformed, and iterator
 * turns the result into the items it stands for. Used by TransformingSequence.flatMap.
 */
class FlatteningSequence<T, R, E>(
        private val sequence: Sequence<T>,
        private val transformer: Function1<T, R>,
        private val iterator: Function1<R, Iterator<E>>
) : Sequence<E> {

    override fun iterator(): Iterator<E> {
        return FlatteningIterator()
    }

    private inner class FlatteningIterator : Iterator<E> {
        private val sourceIterator = sequence.iterator()

        private var itemIterator: Iterator<E>? = null

        // Moves to the next source item whose inner iterator has items; false when none is left.
        private fun ensureItemIterator(): Boolean {
            while (itemIterator?.hasNext() != true) {
                if (!sourceIterator.hasNext()) return false
                itemIterator = iterator(transformer(sourceIterator.next()))
            }
            return true
        }

        override fun hasNext(): Boolean {
            return ensureItemIterator()
        }

        override fun next(): E {
            if (!ensureItemIterator()) throw NoSuchElementException()
            return itemIterator!!.next()
        }
    }
}

package sequences

/**
 * A sequence which returns the results of applying the given [transformer] function to the values
 * in the underlying [sequence]
 */
class TransformingSequence<T, R>(
        private val sequence: Sequence<T>,
        private val transformer: Function1<T, R>
) : Sequence<R> {
    override fun iterator(): Iterator<R> {
        return TransformingIterator()
    }

    /**
     * transformer runs once per next() call, lazily; hasNext never invokes it.
     */
    private inner class TransformingIterator : Iterator<R> {
        private val sourceIterator = sequence.iterator()

        override fun hasNext(): Boolean {
            return sourceIterator.hasNext()
        }

        public override fun next(): R {
            return transformer(sourceIterator.next())
        }
    }

    /**
     * Returns a sequence which flattens the transformed values using the given [iterator] function
     */
    fun <E> flatMap(
            iterator: Function1<R, Iterator<E>>
    ): Sequence<E> {
        // Builds on the underlying sequence and transformer directly rather than wrapping this
        // sequence.
        return FlatteningSequence(sequence, transformer, iterator)
    }
}

package sync.agent

/**
 * Walks the rows, headers or values being bound into an insert. One iterator can be shared by
 * several calls, each going on where the last one stopped.
 */
class ElementIterator(private val elements: List<Any?>) {
    private var position = 0

    fun hasNext(): Boolean = position < elements.size

    fun next(): Any? = elements[position++]
}

/*
 * Adapts a view group, an object array, primitive arrays or an AbstractList to one
 * MutableIterator, branching on kind in every call. A single index is shared by hasNext, next and
 * remove, so each kind moves its cursor the same way. Only kind 0 supports remove, which deletes
 * the child just returned and steps the index back.
 */
package app.ui

import android.view.ViewGroup

/**
 * Iterator selected by [kind]: 0 walks a view group's children (and supports removal),
 * 1 an object array, 2-5 byte/int/long/short arrays yielded as unsigned values,
 * any other kind a read-only list.
 */
class ViewIterator : MutableIterator<Any?> {
    val source: Any?
    var index = 0
    val kind: Int

    constructor(source: Any?, kind: Int) {
        this.source = source
        this.kind = kind
    }

    constructor(array: Array<*>) {
        this.source = array
        this.kind = 1
    }

    override fun hasNext(): Boolean {
        return when (kind) {
            0 -> index < (source as ViewGroup).childCount
            1 -> index < (source as Array<*>).size
            2 -> index < (source as ByteArray).size
            3 -> index < (source as IntArray).size
            4 -> index < (source as LongArray).size
            5 -> index < (source as ShortArray).size
            else -> index < (source as AbstractList<*>).size
        }
    }

    override fun next(): Any? {
        return when (kind) {
            0 -> {
                // The index advances before the lookup. A null child raises
                // IndexOutOfBoundsException, not NoSuchElementException.
                val i = index++
                (source as ViewGroup).getChildAt(i) ?: throw IndexOutOfBoundsException()
            }
            1 -> {
                try {
                    (source as Array<*>)[index++]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // This undoes the post-increment, so a failed next leaves the cursor
                    // unchanged.
                    index--
                    throw NoSuchElementException(e.message)
                }
            }
            2 -> {
                // Values are reinterpreted as unsigned: byte -1 yields UByte 255. The int, long
                // and short branches do the same.
                if (index >= (source as ByteArray).size) throw NoSuchElementException(index.toString())
                (source as ByteArray)[(index++)].toUByte()
            }
            3 -> {
                if (index >= (source as IntArray).size) throw NoSuchElementException(index.toString())
                (source as IntArray)[(index++)].toUInt()
            }
            4 -> {
                if (index >= (source as LongArray).size) throw NoSuchElementException(index.toString())
                (source as LongArray)[(index++)].toULong()
            }
            5 -> {
                if (index >= (source as ShortArray).size) throw NoSuchElementException(index.toString())
                (source as ShortArray)[(index++)].toUShort()
            }
            else -> {
                if (!hasNext()) throw NoSuchElementException()
                (source as AbstractList<*>).get(index++)
            }
        }
    }

    override fun remove() {
        when (kind) {
            0 -> {
                // Stepping back to the last returned child means the next call returns the view
                // that shifted into its slot.
                --index
                (source as ViewGroup).removeViewAt(index)
            }
            else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}

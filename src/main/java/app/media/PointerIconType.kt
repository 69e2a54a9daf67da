/*
 * Wraps an integer icon type as a Compose PointerIcon whose equality and hash depend only on that
 * type and exact class, so subclasses never equal it.
 */
package app.media

import androidx.compose.ui.input.pointer.PointerIcon

class PointerIconType(val type: Int) : PointerIcon {
    override fun toString(): String = "AndroidPointerIcon(type=$type)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != PointerIconType::class.java) return false

        other as PointerIconType

        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int = type
}

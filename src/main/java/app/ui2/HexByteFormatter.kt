/*
 * Formats a byte as two lowercase hex digits; -1 gives ff.
 */
package app.ui2

internal object HexByteFormatter : Function1<Byte, String> {
    override fun invoke(byte: Byte) = String.format("%02x", byte)
}

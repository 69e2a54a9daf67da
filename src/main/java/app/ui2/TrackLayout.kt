/*
 * Holds top and bottom edges for each track, indexed by track, plus maxTracks.
 */
package app.ui2

internal data class TrackLayout(
    val maxTracks: Int,
    val trackTops: List<Float>,
    val trackBottoms: List<Float>
)

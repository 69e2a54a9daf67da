package app.ui2

import dorvaren.app.SubtitleItem

/**
 * Everything loaded for one project; track maps are keyed by track index.
 */
data class ProjectLoadResult(
    val project: Project,
    val subtitles: List<SubtitleItem>,
    val trackStates: Map<Int, Boolean>,
    val trackLabels: Map<Int, String>,
    val primaryLanguage: String,
)

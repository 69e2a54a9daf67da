package app.ui2

/**
 * Everything loaded for one project; the list and maps are untyped, so callers must cast entries.
 */
data class ProjectLoadResult(
    val project: Project,
    val subtitles: List<*>,
    val trackStates: Map<*, *>,
    val trackLabels: Map<*, *>,
    val primaryLanguage: String,
)

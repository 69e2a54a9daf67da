/*
 * Translates a list of subtitles word by word through the activity's translation service and
 * stores the result as a second set of subtitle items. run splits every subtitle into words, sends
 * them all in one request, then slices the returned words back into subtitles in their original
 * order. When the result is a failure, it instead prefixes each original text with the upper-cased
 * target language. Either branch stores the list on the activity, calls applyTranslation, hides
 * the progress view and saves the project. A thrown exception only hides the progress view and
 * shows a toast.
 */
package app.ui2

import android.graphics.PointF
import android.util.Log
import android.view.View
import android.widget.Toast
import dorvaren.app.SubtitleItem
import dorvaren.app.VideoEditorActivity

class TranslateSubtitlesTask(
    private val activity: VideoEditorActivity,
    private val subtitles: List<SubtitleItem>,
    private val progressView: View?
) {

    suspend fun run() {
try {
    val endpoint = activity.configRepository.getTranslationApiUrl()
    Log.d("Translation", "Translation endpoint: $endpoint")
    // A missing endpoint is thrown and lands in the catch below, so nothing is stored or saved.
    if (endpoint == null) {throw Exception("Translation endpoint not configured")}

    // Collect all words from all subtitles
    val allWords = mutableListOf<String>()
    subtitles.forEach { subtitle ->
        val words = subtitle.text.split("\\s+".toRegex()).filter { it.isNotBlank() }
        // Words are flattened in subtitle order, so the mapping below can slice them back out by
        // each subtitle's word count.
        allWords.addAll(words)
    }

    // Call the translation service
    val translationResult = activity.translationService.requestTranslation(
        words = allWords,
        targetLanguage = activity.targetLanguage!!,
        endpoint = endpoint
    )

    if (translationResult.isSuccess) {
        val translatedWords = translationResult.getOrThrow()
        
        // Map translated words back to subtitles
        var wordIndex = 0
        val translatedList = subtitles.mapIndexed { index, subtitle ->
            val originalWords = subtitle.text.split("\\s+".toRegex()).filter { it.isNotBlank() }
            val wordCount = originalWords.size
            // Example: word counts 3, 2 and 4 with 10 returned words give slices 0..3, 3..5 and
            // 5..10, so any extra words fall to the last subtitle.
            val endIndex = if (index == subtitles.size - 1) {
                // Last subtitle gets all remaining translated words
                translatedWords.size
            } else {
                wordIndex + wordCount
            }
            val subtitleTranslatedWords = translatedWords.subList(wordIndex, endIndex)
            wordIndex = endIndex
            val translatedText = subtitleTranslatedWords.joinToString(" ")
            // Create translated subtitle item
            val fixedHighlightColor = 1
            // Each copy keeps the original timing but gets a secondary_ id prefix, a fixed
            // position of 0.5, 0.3 and highlight color 1.
            subtitle.copy(
                id = "secondary_${subtitle.id}",
                text = translatedText,
                style = subtitle.style.copy(text = translatedText),
                position = PointF(0.5f, 0.3f),
                startTimeMs = subtitle.startTimeMs,
                endTimeMs = subtitle.endTimeMs,
                highlightColor = fixedHighlightColor
            )
        }
        
        // Save translated subtitles
        activity.translatedSubtitles = translatedList
        
        // Update timeline
        activity.applyTranslation()
        
        // Hide progress
        progressView?.visibility = View.GONE
        activity.saveProject()

        
    } else {
        Log.e("Translation", "Translation failed", translationResult.exceptionOrNull())
        // Fallback: create mock translations
        val fallbackList = subtitles.map { subtitle ->
            val translatedText = "[${activity.targetLanguage?.uppercase()}] ${subtitle.text}"
            val fixedHighlightColor = 1
            subtitle.copy(
                id = "secondary_${subtitle.id}",
                text = translatedText,
                style = subtitle.style.copy(text = translatedText),
                position = PointF(0.5f, 0.3f),
                startTimeMs = subtitle.startTimeMs,
                endTimeMs = subtitle.endTimeMs,
                highlightColor = fixedHighlightColor
            )
        }
        
        // Save fallback translations
        activity.translatedSubtitles = fallbackList
        
        // Update timeline
        activity.applyTranslation()
        
        progressView?.visibility = View.GONE
        activity.saveProject()

        Toast.makeText(activity, "Translation failed: ${translationResult.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
    }
    
} catch (e: Exception) {
    Log.e("Translation", "Translation error", e)
    progressView?.visibility = View.GONE
    Toast.makeText(activity, "Translation error: ${e.message}", Toast.LENGTH_SHORT).show()
}
    }
}

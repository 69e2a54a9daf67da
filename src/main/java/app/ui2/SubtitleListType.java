/*
 * Gson type token capturing List<SubtitleItem>, letting Gson build typed subtitle lists.
 */
package app.ui2;

import java.util.List;

import dorvaren.app.SubtitleItem;

public final class SubtitleListType extends com.google.gson.reflect.TypeToken<List<? extends SubtitleItem>> {
}

package app.ui2;

import java.util.List;

import dorvaren.app.SubtitleItem;

/**
 * The empty subclass fixes its superclass type argument, which reflection can read from
 * getGenericSuperclass.
 */
public final class SubtitleListType extends d5.a_2<List<? extends SubtitleItem>> {
}

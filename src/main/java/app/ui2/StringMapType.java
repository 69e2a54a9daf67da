/*
 * Gson type token capturing Map<String, Object> for generic-aware deserialization.
 */
package app.ui2;

import java.util.Map;

public final class StringMapType extends com.google.gson.reflect.TypeToken<Map<String, ? extends Object>> {
}

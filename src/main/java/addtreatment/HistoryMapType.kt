/*
 * Gson type token for JSON objects whose values are lists of arbitrary values.
 */
package addtreatment

import com.google.gson.reflect.TypeToken

class HistoryMapType : TypeToken<Map<String, List<Any>>>()

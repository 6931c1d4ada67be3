/*
 * Ordered string-keyed maps: JsonMap holds JSON-like values and can be parsed from a query string,
 * while StringMap holds text headers.
 */
package nbcp.comm

import java.net.URLDecoder

class JsonMap : LinkedHashMap<String, Any?>() {
    companion object {
        /**
         * Parses a query string such as "a=1&b=x%20y"; a key given twice gets a list of its values.
         */
        @JvmStatic
        fun loadFromUrl(text: String): JsonMap {
            val ret = JsonMap()
            // Empty pieces, such as those from "&&" or a leading "&", are skipped.
            text.split('&').filter { it.isNotEmpty() }.forEach { pair ->
                val kv = pair.split('=', limit = 2).map { URLDecoder.decode(it, MyHelper.utf8) }
                val key = kv[0]
                // A pair without "=", such as "a", maps to "".
                val value = kv.getOrElse(1) { "" }
                val old = ret[key]
                // "a=1&a=2&a=3" yields "1", then ["1","2"], then ["1","2","3"].
                ret[key] = when (old) {
                    null -> value
                    is MutableList<*> -> (old as MutableList<Any?>).apply { add(value) }
                    else -> mutableListOf(old, value)
                }
            }
            return ret
        }
    }
}

class StringMap : LinkedHashMap<String, String>()

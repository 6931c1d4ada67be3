package nbcp.base.utils

import java.net.URLDecoder
import nbcp.comm.MyHelper

object JsUtil {
    /**
     * Percent-decoding as JavaScript's decodeURIComponent does it: a "+" stays "+".
     */
    fun decodeURIComponent(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), MyHelper.utf8)
}

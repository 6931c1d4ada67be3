/*
 * Servlet helpers for detecting octet-stream bodies, parsing the query string into a JsonMap,
 * writing UTF-8 text and reading a named value.
 */
package nbcp.web

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import nbcp.comm.JsonMap
import nbcp.comm.MyHelper

object MyMvcHelper {
    /**
     * An application/octet-stream body is left unread by MyHttpRequestWrapper.
     */
    fun getIsOctetContent(request: HttpServletRequest): Boolean =
        request.contentType?.startsWith("application/octet-stream") == true

    /**
     * A missing query string gives an empty map.
     */
    fun getQueryJson(request: HttpServletRequest): JsonMap = JsonMap.loadFromUrl(request.queryString ?: "")
}

fun WriteTextValue(response: HttpServletResponse, text: String) {
    // The content type is set before writing, because headers cannot change once output is
    // committed.
    response.contentType = "text/plain;charset=UTF-8"
    response.outputStream.write(text.toByteArray(MyHelper.utf8))
}

/**
 * A wrapper's getValue also sees body and header values, as the echo test shows; any other request
 * falls back to getParameter.
 */
fun findParameterValue(request: HttpServletRequest, name: String): String? =
    if (request is MyHttpRequestWrapper) request.getValue(name) else request.getParameter(name)

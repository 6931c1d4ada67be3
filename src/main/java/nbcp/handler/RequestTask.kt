/*
 * Performs one described HTTP call and hands its index, the HttpUtil and the response text to the
 * callback.
 */
package nbcp.handler

import nbcp.base.utils.HttpUtil

class RequestTask(
    internal var request: RequestDataModel,
    internal var index: Int,
    internal var callback: (index: Int, ajax: HttpUtil, response: String) -> Unit
) : Runnable {
    override fun run() {
        val ajax = HttpUtil(request.url)
        // Other methods make no call and report an empty response.
        val response = if ("GET" == request.method) {
            ajax.doGet()
        } else if ("POST" == request.method) {
            // An empty content type leaves the header unset.
            if (request.contentType.length > 0) {
                ajax.requestHeader.put("Content-Type", request.contentType);
            }
            ajax.doPost(request.json)
        } else {
            ""
        }
        callback(index, ajax, response);
    }
}

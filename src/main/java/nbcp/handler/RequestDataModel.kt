/*
 * Describes one outgoing call; the method is stored upper-cased for RequestTask's comparisons.
 */
package nbcp.handler

import nbcp.comm.JsonMap

data class RequestDataModel(var url: String) {
    var json = JsonMap()
    var contentType = "application/json;charset=UTF-8"
    var method = "POST"
        set(value) {
            field = value.toUpperCase();
        }
}

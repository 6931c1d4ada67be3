/*
 * Holds one call's status, response headers and body for GroupAjax's output.
 */
package nbcp.handler

import nbcp.comm.StringMap

data class ResponseDataModel(var status: Int, var header: StringMap = StringMap(), var body: String)

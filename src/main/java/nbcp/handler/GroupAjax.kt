/*
 * Takes a POSTed JSON array of call descriptions, runs each as a RequestTask on a pool thread, and
 * answers with a JSON array of statuses, headers and bodies. Each task writes into a result slot
 * picked by its index.
 */
package nbcp.handler

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import nbcp.base.extend.FromJsonWithDefaultValue
import nbcp.base.extend.ToJsonValue
import nbcp.comm.MyHelper.utf8
import nbcp.comm.OpenAction
import nbcp.web.MyHttpRequestWrapper

@OpenAction
@WebServlet(urlPatterns = ["/ajax/group"])
class GroupAjax : HttpServlet() {
    override fun doPost(request: HttpServletRequest, resp: HttpServletResponse) {
        // Only the wrapper exposes the body, so any other request gets an empty response.
        if (request !is MyHttpRequestWrapper) {
            return
        }

        val fromJsonInput =
            String(request.body ?: byteArrayOf(), utf8).trim().FromJsonWithDefaultValue<List<RequestDataModel>>()!!

        val respText = this.groupAjax(fromJsonInput)
        if (respText.length == 0) {
            return
        }

        resp.contentType = "application/json;charset=UTF-8"
        resp.outputStream.write(respText.toByteArray(utf8))
    }
	
	// Runs all requests in parallel; results are kept in the order of the requests.
	fun groupAjax(requestDatas: List<RequestDataModel>): String {
        // These defaults stay for any task not finished after the wait, so it shows as status 0.
        val ret = Array(requestDatas.count()) { ResponseDataModel(0, body = "") }
        // newFixedThreadPool rejects zero threads, so an empty list still gets one.
        val executor = Executors.newFixedThreadPool(maxOf(1, requestDatas.count()))
        var index = -1
        requestDatas.forEach { r ->
            ++index
            executor.execute(RequestTask(r, index, callback = { i, ajax, response ->
                ret[i] = ResponseDataModel(ajax.status, ajax.responseHeader, response)
            }))
        }
        executor.shutdown()

        try {
            // Waits at most 10 seconds, and the returned flag is ignored.
            executor.awaitTermination(10, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
            return "[]"
        }

        // Builds the JSON by hand, so two requests yield two comma-joined objects.
        return "[" + ret.map {
            "{\"status\":" + it.status + ",\"header\":" + it.header.ToJsonValue() + ",\"body\": " + (it.body.ToJsonValue()) + "}"
        }.joinToString(",") + "]"
    }
}

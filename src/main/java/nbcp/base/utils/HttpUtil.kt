/*
 * Sends one HTTP/1.1 request per instance. The caller fills requestHeader, then calls doGet or
 * doPost, and afterwards reads status and responseHeader, which send fills in. Any failure is
 * logged through MyHelper.Error and turns into an empty body.
 */
package nbcp.base.utils

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import nbcp.base.extend.AsString
import nbcp.base.extend.ToJson
import nbcp.comm.JsonMap
import nbcp.comm.MyHelper
import nbcp.comm.StringMap
import org.slf4j.LoggerFactory

/**
 * One HTTP request to url. A request that gets no response returns "" and leaves status at 0.
 */
class HttpUtil(val url: String) {
    companion object {
        private val logger = LoggerFactory.getLogger(HttpUtil::class.java)
        /**
         * One client, built once, is shared by every instance and thread.
         */
        private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    }

    val requestHeader = StringMap()
    /**
     * Stays 0 until a response arrives, so an unsent or unanswered request reports 0.
     */
    var status = 0
    /**
     * A header with several values is stored as one string joined by ",".
     */
    val responseHeader = StringMap()

    fun doGet(): String = send(HttpRequest.newBuilder().GET())

    /**
     * Sends json as a JSON body, or as form fields when Content-Type is application/x-www-form-urlencoded.
     */
    fun doPost(json: JsonMap): String {
        // The map lookup is case-sensitive, so form encoding applies only when the key is spelled
        // exactly "Content-Type".
        val body = if (requestHeader["Content-Type"].AsString().startsWith("application/x-www-form-urlencoded")) {
            json.entries.joinToString("&") {
                // For example, {"x":"f"} gives "x=f". A null value becomes "" through AsString.
                URLEncoder.encode(it.key, MyHelper.utf8) + "=" + URLEncoder.encode(it.value.AsString(), MyHelper.utf8)
            }
        } else {
            json.ToJson()
        }
        return send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(body, MyHelper.utf8)))
    }

    /**
     * Sets the URI inside the try, so a malformed url also ends in "" instead of throwing.
     */
    private fun send(builder: HttpRequest.Builder): String {
        try {
            builder.uri(URI(url))
            requestHeader.forEach { builder.header(it.key, it.value) }
            val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
            status = response.statusCode()
            // Entries are added to, never cleared, so reusing an instance keeps older header keys.
            response.headers().map().forEach { responseHeader[it.key] = it.value.joinToString(",") }
            return response.body()
        } catch (e: Exception) {
            MyHelper.Error(logger, e)
            return ""
        }
    }
}

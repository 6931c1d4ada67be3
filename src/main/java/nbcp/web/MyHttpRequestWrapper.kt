/*
 * Wraps a servlet request so its body is read once into memory, within the configured maximum post
 * size, and can then be read again through getInputStream and getReader. The cached bytes feed a
 * lazily built JsonMap, taken from a JSON object body or from url-encoded form data, where
 * bracketed form keys become nested maps. getValue looks a key up in the query map first, then in
 * this JsonMap, then in the headers.
 */
package nbcp.web

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import javax.servlet.ReadListener
import javax.servlet.ServletInputStream
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletRequestWrapper

import nbcp.base.extend.FromJsonWithDefaultValue
import nbcp.comm.JsonMap
import nbcp.comm.MyHelper
import nbcp.comm.MyJson
import nbcp.comm.config

import org.slf4j.LoggerFactory

class MyHttpRequestWrapper(request: HttpServletRequest) : HttpServletRequestWrapper(request) {
    companion object {
        private val logger = LoggerFactory.getLogger(this::class.java)
        @JvmStatic
        fun Create(request: HttpServletRequest): MyHttpRequestWrapper {
            // Returning an existing wrapper keeps one cached body and one parsed json per request.
            if (request is MyHttpRequestWrapper) {
                return request
            }
            return MyHttpRequestWrapper(request)
        }
    }

    /**
     * Stays null when MyMvcHelper.getIsOctetContent is true, so getInputStream falls back to the
     * wrapped stream and that content is not buffered.
     */
    val body: ByteArray? by lazy {
        if (MyMvcHelper.getIsOctetContent(this)) {
            return@lazy null
        }

        val maxSize = config.maxHttpPostSize.toBytes()
        // A declared Content-Length of -1 (unknown) passes this check, so the loop below also
        // counts the bytes it actually reads.
        if (request.contentLength > maxSize) {
            throw RuntimeException("请求体超过${MyHelper.AsInt(config.maxHttpPostSize.toString())}!")
        }

        val input = request.inputStream
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            total += n
            // With a 1024-byte limit and reads of 1000 then 100 bytes, total becomes 1100 and this
            // throws before the second chunk is written.
            if (total > maxSize) {
                throw RuntimeException("请求体超过${MyHelper.AsInt(config.maxHttpPostSize.toString())}!")
            }
            output.write(buffer, 0, n)
        }
        return@lazy output.toByteArray()
    }

    /**
     * Any exception is logged and the map built so far is returned, so a malformed body yields an
     * empty map rather than an error.
     */
    val json: JsonMap by lazy {
        var ret = JsonMap()
        try {
            if (request.contentType == null) {
                return@lazy ret
            }

            // Only JSON and url-encoded content types are parsed; any other type gives an empty
            // map.
            if (!request.contentType.startsWith("application/json")
                && !request.contentType.startsWith("application/json;charset=UTF-8")
                && !request.contentType.startsWith("application/x-www-form-urlencoded")
            ) {
                return@lazy ret
            }


            if (request.contentType.startsWith("application/x-www-form-urlencoded")) {


                // Form parameters already parsed by the container are used when present. A key
                // such as "a[b][c]" is split into "a" and "[b][c]"; without parameters, the raw
                // body is decoded as a query string instead.
                if (request.parameterNames.hasMoreElements()) {
                    for (key in request.parameterNames) {
                        val value = request.getParameter(key);
                        val bracketIndex = key.indexOf('[');
                        if (bracketIndex >= 0) {
                            val mainKey = key.slice(0..(bracketIndex - 1));
                            val restKey = key.substring(bracketIndex);
                            setValue(ret, mainKey, restKey, value);
                        } else {
                            setValue(ret, key, "", value);
                        }
                    }
                    return@lazy ret
                }

                val bodyString =
                    String(this.body ?: byteArrayOf(), MyHelper.utf8).trim();

                ret = JsonMap.loadFromUrl(bodyString)

                return@lazy ret
            }


            val bodyString =
                String(this.body ?: byteArrayOf(), MyHelper.utf8).trim();


            // Only a body shaped like an object is parsed; an array or a bare value leaves the map
            // empty.
            if (bodyString.startsWith("{") && bodyString.endsWith("}")) {
                ret = bodyString.FromJsonWithDefaultValue(JsonMap::class.java)
            }

            return@lazy ret

        } catch (e: Exception) {
            MyHelper.Error(logger, e);
        }

        return@lazy ret
    }

    val myTransferData = JsonMap()

    fun getCookie(name: String): String {
        return this.cookies
            ?.firstOrNull { it.name == name }
            ?.value
            ?: ""
    }

    /**
     * Lists are joined with commas, so a value of ["1","2"] returns "1,2"; a key found nowhere
     * returns an empty string.
     */
    fun getValue(key: String): String {
        if (MyMvcHelper.getQueryJson(this).containsKey(key)) {
            val ret = MyMvcHelper.getQueryJson(this).get(key)
            if (ret != null) {
                if (ret is String) return ret;
                return (ret as Collection<*>).joinToString(",", prefix = "", postfix = "")
            }
        }
        if (json.containsKey(key)) {
            val ret = json.get(key)
            if (ret != null) {
                if (ret is String) return ret;
                else if (ret is Collection<*>) {
                    return ret.joinToString(",", prefix = "", postfix = "")
                }
                return MyHelper.AsString(ret)
            }
        }
        val ret = getHeader(key)
        if (ret != null) return ret;

        return "";
    }


    override fun getReader(): BufferedReader {
        // InputStreamReader is built without a charset here, so the platform default charset
        // decodes the replayed bytes.
        return BufferedReader(InputStreamReader(this.inputStream))
    }

    override fun getInputStream(): ServletInputStream {
        if (body == null) return super.getInputStream()
        // Each call wraps the cached bytes in a new stream, so the body can be read again after
        // json has consumed it.
        val bais = ByteArrayInputStream(body)
        return object : ServletInputStream() {
            override fun read(): Int {
                return bais.read();
            }

            override fun setReadListener(readListener: ReadListener) {
            }

            override fun isReady(): Boolean {
                return false;
            }

            override fun isFinished(): Boolean {
                return false;
            }
        }
    }


    /**
     * Stores a form value under [prop]; bracketed keys such as "[b][c]" in [arykey] become nested maps.
     */
    private fun setValue(jm: JsonMap, prop: String, arykey: String, value: String) {

        // For prop "a", arykey "[b][c]" and value "v", the recursion passes through ("b","[c]")
        // and then ("c",""), which gives {a:{b:{c:"v"}}}.
        if (!arykey.contains(']')) {
            jm.put(prop + arykey, value)
            return
        }

        val bracketIndex = arykey.indexOf(']');
        val key = arykey.slice(1..(bracketIndex - 1));
        if (!jm.containsKey(prop)) {
            jm.put(prop, JsonMap());
        }
        val map = jm.get(prop) as JsonMap;

        val restKey = arykey.substring(bracketIndex + 1);
        setValue(map, key, restKey, value);
    }
}

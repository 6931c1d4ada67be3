/*
 * Keeps the current servlet request and response for each thread. Values passed to init take
 * precedence; otherwise Spring's RequestContextHolder is used. The has* properties never fail,
 * while request and response throw NullPointerException when neither source has a value, so
 * callers outside a request should check first.
 */
package nbcp.web

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

object HttpContext {
    //web容器里专用
    private val _request = ThreadLocal.withInitial<HttpServletRequest?> { null }
    private val _response = ThreadLocal.withInitial<HttpServletResponse?> { null }

    fun init(request: HttpServletRequest, response: HttpServletResponse){
        this._request.set(request)
        this._response.set(response)
    }

    @JvmStatic
    val hasRquest: Boolean
        get() {
            if( this._request.get() !=null){
                return true
            }

            // The cast throws ClassCastException if the bound attributes are not
            // ServletRequestAttributes; null attributes give false.
            val attr = RequestContextHolder.getRequestAttributes() as ServletRequestAttributes?
            if( attr?.request !=null){
                return true
            }

            return false
        }

    @JvmStatic
    val hasResponse: Boolean
        get() {
            if( this._response.get() !=null){
                return true
            }

            val attr = RequestContextHolder.getRequestAttributes() as ServletRequestAttributes?
            if( attr?.response !=null){
                return true
            }

            return false
        }

    @JvmStatic
    val request: HttpServletRequest
        get() {
            // The !! makes this throw when neither init nor Spring supplies a request.
            return this._request.get()
                ?: (RequestContextHolder.getRequestAttributes() as ServletRequestAttributes?)?.request!!
        }

    @JvmStatic
    val response: HttpServletResponse
        get() {
            return this._response.get()
                ?: (RequestContextHolder.getRequestAttributes() as ServletRequestAttributes?)?.response!!
        }
}

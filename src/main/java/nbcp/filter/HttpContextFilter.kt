/*
 * Servlet filter for every URL that installs the wrapping request before any controller runs.
 */
package nbcp.filter

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import nbcp.web.HttpContext
import nbcp.web.MyHttpRequestWrapper

/**
 * Wraps every request in MyHttpRequestWrapper and makes it the thread's HttpContext request.
 */
@WebFilter(urlPatterns = ["/*"])
class HttpContextFilter : Filter {
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        val wrapper = MyHttpRequestWrapper.Create(request as HttpServletRequest)
        // This must happen before chain.doFilter, so handlers such as EchoController find
        // HttpContext.request already set.
        HttpContext.init(wrapper, response as HttpServletResponse)
        // Passing the wrapper instead of the original makes every later reader go through it.
        chain.doFilter(wrapper, response)
    }
}

/*
 * Provides shared helpers: UTF-8, a per-thread scope stack, and Java-friendly wrappers around
 * AsInt, AsString and error logging.
 */
package nbcp.comm

import java.nio.charset.Charset
import java.util.Stack
import nbcp.base.extend.AsInt
import nbcp.base.extend.AsString
import org.slf4j.Logger

object MyHelper {
    val utf8: Charset = Charsets.UTF_8

    /**
     * Each thread gets its own stack, so one thread's pushed levels are not seen by another.
     */
    private val threadScopes = ThreadLocal.withInitial { Stack<Any>() }

    /**
     * The current thread's scope stack; LogLevelIntercepter pushes @MyLogLevel values on it.
     */
    val scopes: Stack<Any>
        get() = threadScopes.get()

    fun AsInt(value: String): Int = value.AsInt()

    fun AsString(value: Any?): String = value.AsString()

    fun Error(logger: Logger, e: Throwable) {
        // Logs both the message, which may be null, and the stack trace.
        logger.error(e.message, e)
    }
}

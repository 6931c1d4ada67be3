package nbcp.filter

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.turbo.TurboFilter
import ch.qos.logback.core.spi.FilterReply
import nbcp.comm.MyHelper
import org.slf4j.Marker

/**
 * Applies the newest @MyLogLevel on the current thread's MyHelper.scopes: events below it are dropped,
 * the others are logged whatever the logger's own level. With no level on the stack it decides nothing.
 * Registered in logback-spring.xml.
 */
class LogLevelScopeFilter : TurboFilter() {
    override fun decide(
        marker: Marker?, logger: Logger?, level: Level, format: String?, params: Array<out Any>?, t: Throwable?
    ): FilterReply {
        val scope = MyHelper.scopes.lastOrNull() ?: return FilterReply.NEUTRAL
        return if (level.isGreaterOrEqual(Level.toLevel(scope.toString()))) FilterReply.ACCEPT else FilterReply.DENY
    }
}

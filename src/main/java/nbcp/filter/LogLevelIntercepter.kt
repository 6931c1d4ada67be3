/*
 * Runs around every method whose class or method carries MyLogLevel, pushing the annotation's
 * value items onto MyHelper.scopes before the call and popping as many afterwards, even if the
 * call throws. The method's own annotation wins over the class one.
 */
package nbcp.filter

import nbcp.comm.MyHelper
import nbcp.comm.MyLogLevel
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.reflect.MethodSignature
import org.springframework.stereotype.Component

@Component
@Aspect
class LogLevelIntercepter() {
    @Around("@within(nbcp.comm.MyLogLevel) || @annotation(nbcp.comm.MyLogLevel)")
    fun logPoint(joinPoint: ProceedingJoinPoint): Any? {
        val signature = joinPoint.signature as MethodSignature;
        val method = signature.method;

        // Reads the method first and falls back to its declaring class.
        val customLogLevel =
            method.getAnnotationsByType(MyLogLevel::class.java).firstOrNull() ?: method.declaringClass
                .getAnnotationsByType(MyLogLevel::class.java)
                .firstOrNull()

        if (customLogLevel == null) {
            return joinPoint.proceed(joinPoint.args)
        }

        // Turns the value into a flat list: a collection or array gives one item per element, and
        // any other value gives a single item.
        val infos: List<Any> = customLogLevel.let {
            val value: Any = it.value
            when (value) {
                is Collection<*> -> (value as Collection<Any>).toList()
                is Array<*> -> value.map { item -> item!! }
                else -> listOf(value)
            }
        }
        infos.forEach {
            MyHelper.scopes.push(it)
        }
        try {
            return joinPoint.proceed(joinPoint.args);
        } finally {
            // Pops once per pushed item in the finally block, so the stack is restored on
            // exceptions too. The isNotEmpty check skips a pop once the stack is already empty.
            infos.forEach {
                if (MyHelper.scopes.isNotEmpty()) {
                    MyHelper.scopes.pop()
                }
            }
        }
    }
}

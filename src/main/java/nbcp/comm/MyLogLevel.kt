package nbcp.comm

/**
 * The log level name ("DEBUG", "INFO", "ERROR", "OFF", ...) that the annotated class or method runs with.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MyLogLevel(val value: String)

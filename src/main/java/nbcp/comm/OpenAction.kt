package nbcp.comm

/**
 * Marks a servlet as open to every caller.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class OpenAction

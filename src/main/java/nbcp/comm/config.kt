/*
 * Reads the form post size limit from Spring's environment on every access, defaulting to 2 MB.
 */
package nbcp.comm

import nbcp.base.utils.SpringUtil
import org.springframework.util.unit.DataSize

object config {
    val maxHttpPostSize: DataSize
        get() = SpringUtil.context.environment.getProperty(
            "server.tomcat.max-http-form-post-size", DataSize::class.java, DataSize.ofMegabytes(2)
        )
}

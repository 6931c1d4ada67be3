/*
 * Keeps the Spring ApplicationContext in a static field, so code outside beans, such as config,
 * can read properties.
 */
package nbcp.base.utils

import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.stereotype.Component

@Component
class SpringUtil : ApplicationContextAware {
    companion object {
        /**
         * Unset until Spring creates this bean, so reading it earlier throws.
         */
        @JvmStatic
        lateinit var context: ApplicationContext
    }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        context = applicationContext
    }
}

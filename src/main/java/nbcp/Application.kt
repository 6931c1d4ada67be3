/*
 * Starts the Spring Boot application, and @ServletComponentScan registers @WebFilter classes such
 * as HttpContextFilter.
 */
package nbcp

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.boot.web.servlet.ServletComponentScan

@SpringBootApplication
@ServletComponentScan
class Application

fun main(args: Array<String>) {
    runApplication<Application>(*args)
}

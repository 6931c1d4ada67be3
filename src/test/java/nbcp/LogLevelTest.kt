/*
 * Checks that @MyLogLevel on Spring beans governs the code they run. A method's ERROR drops info,
 * a class's DEBUG lets debug through, and a method level overrides its class. After a throwing
 * call, the scope stack is empty and the logger's configured level applies again. Console output
 * is captured and searched for each message.
 */
package nbcp

import nbcp.comm.MyHelper
import nbcp.comm.MyLogLevel
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.stereotype.Component

/**
 * One logger is shared by the beans and the tests, so only the scope on the stack decides what
 * appears.
 */
private val logger = LoggerFactory.getLogger("scoped")

@Component
class ErrorOnly {
    @MyLogLevel("ERROR")
    fun work() {
        logger.info("error-only info")
        logger.error("error-only error")
    }
}

@Component
@MyLogLevel("DEBUG")
class DebugClass {
    fun work() = logger.debug("debug-class debug")

    @MyLogLevel("ERROR")
    fun quiet() = logger.info("debug-class quiet info")

    /**
     * Throws, to show the class level is removed even when the method fails.
     */
    fun fail(): Unit = throw IllegalStateException("failed")
}

@SpringBootTest
@ExtendWith(OutputCaptureExtension::class)
class LogLevelTest {
    @Autowired
    lateinit var errorOnly: ErrorOnly

    @Autowired
    lateinit var debugClass: DebugClass

    @Test
    fun methodLevelDropsEventsBelowIt(output: CapturedOutput) {
        errorOnly.work()
        assertTrue(output.out.contains("error-only error"))
        // Info ranks below ERROR, so LogLevelScopeFilter denies it.
        assertFalse(output.out.contains("error-only info"))
    }

    @Test
    fun classLevelLetsDebugThroughAndMethodLevelWins(output: CapturedOutput) {
        debugClass.work()
        debugClass.quiet()
        assertTrue(output.out.contains("debug-class debug"))
        // The method's ERROR is the newest entry on the stack, so it wins over the class's DEBUG.
        assertFalse(output.out.contains("debug-class quiet info"))
    }

    @Test
    fun levelsAreRestoredAfterAThrowingCall(output: CapturedOutput) {
        assertThrows(IllegalStateException::class.java) { debugClass.fail() }
        assertTrue(MyHelper.scopes.isEmpty())
        logger.debug("after debug")
        logger.info("after info")
        // With nothing on the stack the filter stays neutral: debug is hidden and info shown.
        assertFalse(output.out.contains("after debug"))
        assertTrue(output.out.contains("after info"))
    }
}

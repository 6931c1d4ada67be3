/*
 * Provides one shared Kotlin-aware Jackson mapper that skips JSON properties the target class
 * lacks instead of failing.
 */
package nbcp.comm

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

val MyJson: ObjectMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

package nbcp.base.extend

import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import nbcp.comm.MyJson

/**
 * Reads JSON into T; properties absent from the JSON keep the class's defaults. Blank text gives null.
 */
inline fun <reified T> String.FromJsonWithDefaultValue(): T? =
    if (this.isBlank()) null else MyJson.readValue(this, jacksonTypeRef<T>())

fun <T> String.FromJsonWithDefaultValue(clazz: Class<T>): T = MyJson.readValue(this, clazz)

fun Any?.ToJson(): String = MyJson.writeValueAsString(this)

/**
 * The value as JSON: a String becomes a quoted JSON string, a map an object.
 */
fun Any?.ToJsonValue(): String = this.ToJson()

fun Any?.AsString(): String = this?.toString() ?: ""

/**
 * The leading whole number of the text, such as 100 in "100" or 2097152 in "2097152B"; 0 when there is none.
 */
fun Any?.AsInt(): Int = this.AsString().trim().takeWhile { it.isDigit() || it == '-' }.toIntOrNull() ?: 0

val String?.hasValue: Boolean
    get() = !this.isNullOrEmpty()

/*
 * Wraps one shared Jackson mapper that knows Kotlin classes, to write any value as JSON text or
 * convert it to a string-keyed map.
 */
package org.evvabex.commons

import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object JSON {

    private val mapper = jacksonObjectMapper()

    fun serialize(value: Any?): String = mapper.writeValueAsString(value)

    fun toMap(value: Any): Map<String, Any?>? = mapper.convertValue(value)
}

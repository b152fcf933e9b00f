/*
 * Declares conversion of one object, or a nullable list of objects, into instances of a requested
 * target class.
 */
package org.evvabex.web.dto

import kotlin.reflect.KClass

interface DtoMapper {

    fun <I : Any, O : Any> map(data: I, type: KClass<O>): O

    fun <I: Any, O : Any> map(data: List<I>?, type: KClass<O>): List<O>
}

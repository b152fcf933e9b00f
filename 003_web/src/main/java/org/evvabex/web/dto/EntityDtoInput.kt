/*
 * Declares an input with a nullable string id and a map method that takes and returns the same
 * type T.
 */
package org.evvabex.web.dto

interface EntityDtoInput<T> {
    val id: String?

    fun map(entity: T): T
}

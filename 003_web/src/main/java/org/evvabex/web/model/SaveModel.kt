/*
 * Interface for models that are saved, exposing an id that may be null.
 */
package org.evvabex.web.model

interface SaveModel<T> {
    val id: String?
}

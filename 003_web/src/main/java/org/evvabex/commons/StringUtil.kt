package org.evvabex.commons

/**
 * "  a " gives "a"; "   " gives null.
 */
object StringUtil {

    /**
     * The trimmed text, or null when it is null or blank.
     */
    fun trimToNull(value: String?): String? = value?.trim()?.ifEmpty { null }
}

package org.evvabex.commons

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date

/**
 * An offset date-time is tried first; only when that fails is the text read as a plain date.
 */
object DateUtil {

    /**
     * Reads an ISO-8601 date-time with an offset, or a plain date at UTC midnight; null for
     * anything else.
     */
    fun parse(value: String): Date? =
        runCatching { OffsetDateTime.parse(value).toInstant() }
            .recoverCatching { LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant() }
            .map { Date.from(it) }
            .getOrNull()
}

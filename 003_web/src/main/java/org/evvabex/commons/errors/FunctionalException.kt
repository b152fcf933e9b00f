package org.evvabex.commons.errors

/**
 * A rule broken by the caller's input. Clients see only the message, so it carries the code and
 * the errors, e.g. "validation: {input.title=must not be blank}".
 */
class FunctionalException(val code: String, val errors: Map<String, String>) : RuntimeException("$code: $errors")

/*
 * Shapes error responses for reactive request handling. getError turns HttpError into its own
 * status and turns argument, binding and undeclared-throwable errors into 400. getErrorAttributes
 * logs the original exception, then swaps the default message for an error entry that depends on
 * the exception type.
 */
package org.evvabex.web.adapter

import java.lang.reflect.UndeclaredThrowableException

import org.evvabex.web.http.HttpError
import org.slf4j.LoggerFactory
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Component
import org.springframework.validation.FieldError
import org.springframework.web.bind.support.WebExchangeBindException
import org.springframework.web.reactive.function.server.ServerRequest
import org.springframework.web.server.ResponseStatusException

@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
class CustomErrorAttributes : DefaultErrorAttributes() {

	companion object {
		private val logger = LoggerFactory.getLogger(CustomErrorAttributes::class.java)
	}

	// HttpError keeps its own status; argument and binding errors become 400
	override fun getError(request: ServerRequest): Throwable {
		return when (val error = super.getError(request)) {
			is HttpError -> ResponseStatusException(HttpStatus.valueOf(error.status), error.reason)
			 is IllegalArgumentException, is WebExchangeBindException, is UndeclaredThrowableException -> ResponseStatusException(HttpStatus.BAD_REQUEST, null)
			else -> error
		}
	}

	override fun getErrorAttributes(request: ServerRequest, includeStackTrace: Boolean): Map<String, Any> {

		// Calls super.getError rather than the override, so the when below matches the raw
		// exception types, not ResponseStatusException.
		val error = super.getError(request)
		// Every error reaching this method is logged with its stack trace before any attributes
		// are built.
		logger.error(error.message, error)
		// The superclass returns a Java map, which Kotlin sees as a platform type, so remove and
		// set compile here.
		val attributes = super.getErrorAttributes(request, includeStackTrace)

		when(error){
			is WebExchangeBindException -> {
				// Field errors replace the message, and an object-level error is keyed by the
				// object's name. Duplicate names keep the last message.
				attributes.remove("message")
				val errors = error.bindingResult.allErrors
					.map { error -> ((error as? FieldError)?.field ?: error.objectName) to error.defaultMessage }
					.toMap()
				// A field error on name with message must not be blank yields error = {name=must
				// not be blank}.
				attributes["error"] = errors
			}
			is IllegalArgumentException -> {
				attributes.remove("message")
				attributes["error"] = error.message
			}
			is UndeclaredThrowableException -> {
				attributes.remove("message")
				// Falls back to the wrapper's own message when the wrapped exception has none.
				attributes["error"] = error.undeclaredThrowable.message ?: error.message
			}
		}

		return attributes
	}

}

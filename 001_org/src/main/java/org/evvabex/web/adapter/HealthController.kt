/*
 * Answers GET on /health and /healthz with a constant map holding status UP.
 */
package org.evvabex.web.adapter

import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class HealthController {

	@GetMapping("/health", "/healthz")
	fun up(): Map<String, String> {
		return mapOf("status" to "UP")
	}
}

/*
 * Marks a class as a validated Spring service that carries a prefix, empty by default.
 */
package org.evvabex.web.graphql.adapter.stereotype

import org.springframework.stereotype.Service
import org.springframework.validation.annotation.Validated

@Service
@Validated
@MustBeDocumented
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class GraphQLServiceAdapter(val prefix: String = "")

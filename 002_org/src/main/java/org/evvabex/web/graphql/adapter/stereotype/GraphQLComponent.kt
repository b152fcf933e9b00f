package org.evvabex.web.graphql.adapter.stereotype

import org.springframework.stereotype.Component

/**
 * Stereotype annotation for GraphQL Comps
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Component
annotation class GraphQLComponent(
        val prefix : String = ""
)

/*
 * Runtime-retained annotation that carries a GraphQL argument name, so reflection can read it.
 */
package org.evvabex.web.graphql.annotations

import kotlin.annotation.AnnotationRetention.RUNTIME

@Retention(RUNTIME)
annotation class GraphQLArgument(val name: String)

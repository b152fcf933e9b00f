/*
 * Runtime-retained annotation that marks a GraphQL mutation, with an optional name.
 */
package org.evvabex.web.graphql.annotations

import kotlin.annotation.AnnotationRetention.RUNTIME

@Retention(RUNTIME)
annotation class GraphQLMutation(val name: String = "")

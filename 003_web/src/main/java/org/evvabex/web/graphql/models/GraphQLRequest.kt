/*
 * Holds the query, variables and operation name of a GraphQL request, each optional and null by
 * default.
 */
package org.evvabex.web.graphql.models

class GraphQLRequest(
    val query: String? = null,
    val variables: Map<String, Any>? = null,
    val operationName: String? = null
)

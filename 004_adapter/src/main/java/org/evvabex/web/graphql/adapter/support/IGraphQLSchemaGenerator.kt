/*
 * Contract for turning a list of GraphQLService values into one GraphQL schema.
 */
package org.evvabex.web.graphql.adapter.support

import graphql.schema.GraphQLSchema
import org.evvabex.web.graphql.annotations.GraphQLService

interface IGraphQLSchemaGenerator {
    fun build(services: List<GraphQLService>): GraphQLSchema
}

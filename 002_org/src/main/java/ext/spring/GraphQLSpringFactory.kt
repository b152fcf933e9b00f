/*
 * Builds one GraphQLSchema from every GraphQLService bean, then wraps it in a GraphQL engine bean
 * that the controller executes queries against.
 */
package ext.spring

import graphql.GraphQL
import graphql.schema.GraphQLSchema
import org.evvabex.web.graphql.adapter.support.GraphQLSchemaGenerator
import org.evvabex.web.graphql.annotations.GraphQLService
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

@Configuration
@ComponentScan("org.evvabex.web.graphql.adapter")
class GraphQLSpringFactory {

    @Bean
    fun createGraphQLSchema(services : List<GraphQLService>) : GraphQLSchema {
        // Spring supplies the list of GraphQLService beans found in the context, and the generator
        // merges them into a single schema.
        return GraphQLSchemaGenerator().build(services)
    }

    @Bean
    fun createGraphQL(schema: GraphQLSchema): GraphQL {
        return GraphQL.newGraphQL(schema).build()
    }
}

/*
 * Serves the GraphQL engine and schema beans over HTTP. A POST endpoint runs a query from a JSON
 * body and returns a map with data and, when present, errors. Two GET endpoints print the same
 * schema, one as JavaScript and one as IDL text. Each path comes from a property with a default.
 */
package org.evvabex.web.graphql.adapter.controllers

import graphql.ExceptionWhileDataFetching
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.schema.GraphQLSchema
import graphql.schema.idl.SchemaPrinter
import org.evvabex.web.graphql.adapter.support.GraphQLSchemaJsPrinter
import org.evvabex.web.graphql.models.GraphQLRequest
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange

@CrossOrigin
@RestController
@RequestMapping("api/1")
class GraphQLController {

    @Autowired
    lateinit var graphQL: GraphQL

    @Autowired
    lateinit var graphQLSchema : GraphQLSchema

    /**
     * The path is read from the graphql.url property and falls back to graphql, so the default
     * route is api/1/graphql.
     */
    @PostMapping("\${graphql.url:graphql}", consumes = ["application/json"], produces = ["application/json"])
    fun graphql(@RequestBody body: GraphQLRequest, serverWebExchange: ServerWebExchange) : Any {
        val executionInput = ExecutionInput
                .newExecutionInput()
                .query(body.query ?: "")
                .operationName(body.operationName ?: "")
                .variables(body.variables)
                .build()

        val executionResult = graphQL.execute(executionInput)
        val data = executionResult.getData<Any?>()
        // Each error is reduced to a map holding only a message, so locations, path and extensions
        // are not returned.
        val errors = executionResult.errors.map {
            if (it is ExceptionWhileDataFetching) {
                // Prefer the message of the underlying cause when there is one
                mapOf("message" to (it.exception.cause?.message ?: it.exception.message))
            } else {
                mapOf("message" to (it.message))
            }
        }

        // When there are no errors, the errors key is left out of the response instead of being
        // sent as an empty list.
        if (executionResult.errors.isNullOrEmpty()) {
            return mapOf("data" to data)
        }

        return mapOf("data" to data, "errors" to errors)
    }

    /**
     * This route shares the graphql.schema.url property with the IDL route and only adds a .js
     * suffix, so changing the property moves both routes.
     */
    @GetMapping("\${graphql.schema.url:graphql/schema}.js", produces = ["application/javascript"])
    fun graphqlSchema() : String {
        return GraphQLSchemaJsPrinter.print(graphQLSchema)
    }

    @GetMapping("\${graphql.schema.url:graphql/schema}", produces = ["text/plain"])
    fun graphqlSchemaIDL() : String {
        return SchemaPrinter().print(graphQLSchema)
    }
}

/*
 * Exposes GraphQL over HTTP. A POST runs a JSON request through the injected GraphQL engine and
 * reshapes the result into a map. Two GETs print the injected schema: one as a JavaScript module
 * of query builders, the other as schema definition text. Both the engine and the schema are
 * field-injected, so they are available only after the controller is constructed.
 */
package org.evvabex.web.graphql.adapter.controllers

import graphql.ExceptionWhileDataFetching
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.schema.GraphQLSchema
import graphql.schema.idl.SchemaPrinter
import javax.transaction.Transactional
import org.evvabex.web.graphql.adapter.support.GraphQLSchemaJsPrinter
import org.evvabex.web.graphql.models.GraphQLRequest
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange

@RestController
@CrossOrigin()
@RequestMapping("api/1")
class GraphQLController {

    @Autowired
    lateinit var graphQL: GraphQL

    @Autowired
    lateinit var graphQLSchema: GraphQLSchema

    @Transactional
    @PostMapping(
        "\${graphql.url:graphql}",
        consumes = [MediaType.APPLICATION_JSON_VALUE],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun graphql(@RequestBody body: GraphQLRequest, serverWebExchange: ServerWebExchange): Any {
        // A null query or operation name becomes an empty string, while the variables are passed
        // through as given.
        val executionInput = ExecutionInput.newExecutionInput()
            .query(body.query ?: "")
            .operationName(body.operationName ?: "")
            .variables(body.variables)
            .build()
        val executionResult = graphQL.execute(executionInput)
        val data = executionResult.getData<Any>()
        // For data-fetching exceptions the message of the wrapped cause is used when a cause
        // exists, so the wrapper's own text is replaced; all other errors keep their own message.
        val errors = executionResult.errors.map {
            when (it) {
                is ExceptionWhileDataFetching -> mapOf("message" to (it.exception.cause?.message ?: it.exception.message))
                else -> mapOf("message" to it.message)
            }
        }

        // The "errors" key is added only when at least one error occurred, while "data" is always
        // present, even when it is null.
        return when {
            executionResult.errors.isNullOrEmpty() -> {
                mapOf("data" to data)
            }
            else -> {
                mapOf("data" to data, "errors" to errors)
            }
        }
    }

    /**
     * Uses the same configurable base path as the definition-text route with ".js" appended, which
     * gives "graphql/schema.js" by default.
     */
    @GetMapping("\${graphql.schema.url:graphql/schema}.js", produces = ["application/javascript"])
    fun graphqlSchema(): String {
        return GraphQLSchemaJsPrinter.print(graphQLSchema)
    }

    @GetMapping("\${graphql.schema.url:graphql/schema}", produces = ["text/plain"])
    fun graphqlSchemaIDL(): String {
        return SchemaPrinter().print(graphQLSchema)
    }
}

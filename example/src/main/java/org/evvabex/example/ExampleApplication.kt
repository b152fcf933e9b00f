package org.evvabex.example

import ext.spring.GraphQLSpringFactory
import ext.spring.WebAdapterSpringFactory
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Import

/**
 * An application that uses the library: the two factories bring in the error answers, the health
 * route and the GraphQL endpoint built from the GraphQLService beans.
 */
@SpringBootApplication
@Import(WebAdapterSpringFactory::class, GraphQLSpringFactory::class)
class ExampleApplication

/**
 * Arguments pass through, so Spring properties can be overridden as --name=value.
 */
fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}

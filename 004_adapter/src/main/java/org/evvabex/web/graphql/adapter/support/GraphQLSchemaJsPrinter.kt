/*
 * Turns a schema into JavaScript module text: a select helper followed by a default export with
 * one entry per field of the Query and Mutation types. Each entry is a function that returns a
 * GraphQL operation string. The operation's variable declarations come from typeName and its
 * default selection comes from buildSelection. Both types must exist in the schema as object
 * types, or the casts throw.
 */
package org.evvabex.web.graphql.adapter.support

import graphql.schema.GraphQLList
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeUtil

object GraphQLSchemaJsPrinter {

    fun print(schema: GraphQLSchema): String {
        val query = schema.getType("Query") as GraphQLObjectType
        val mutation = schema.getType("Mutation") as GraphQLObjectType

        val result = arrayListOf<String>()
        // select returns the defaults when no selection is given, returns only the selection when
        // append is exactly false, and otherwise joins the two with a comma.
        result.add(
            """
            |function select(defaults, selection, append) {
            |  if (!selection) return defaults;
            |  return (append === false) ? selection : defaults + `, ` + selection;
            |}
        """
                .trimMargin()
        )
        result.add("export default {")
        result.add(printType(query))
        result.add(printType(mutation, true))
        result.add("}")

        return result.joinToString("\n")
    }

    private fun printType(type: GraphQLObjectType, mutation: Boolean = false) = type.fieldDefinitions
        .joinToString("\n") {
            val signature = arrayListOf<String>()
            if (mutation) {
                signature.add("mutation")
            } else {
                signature.add("query")
            }
            // lParams collects the call arguments while the signature collects the declarations;
            // for example, a field user(id: ID!) gives "query ( $id:ID! )" followed by "{ user(id:
            // $id) ".
            var lParams = ""
            if (it.arguments.isNotEmpty()) {
                signature.add("(")
                signature.add(it.arguments.joinToString(", ") { arg ->
                    if (lParams.isNotBlank()) lParams += ", "
                    lParams += arg.name + ": $" + arg.name
                    "$" + arg.name + ":" + typeName(arg.type)
                })
                signature.add(")")
                lParams = "($lParams)"
            }
            val lSelection = buildSelection(it.type)
            signature.add(" { ${it.name}${lParams} ")
            // Fields whose selection is empty, such as scalar results, get a function with no
            // parameters and no selection block.
            if (lSelection.isNotBlank()) {
                "  ${it.name}: (selection, append) => `${signature.joinToString(" ")}{ \${select('${lSelection}', selection, append)} }}`,"
            } else {
                "  ${it.name}: () => `${signature.joinToString(" ")}}`,"
            }
        }

    /**
     * Lists only the direct non-object fields of the unwrapped type, so nested object fields, also
     * in lists or non-null, are never selected by default.
     */
    internal fun buildSelection(type: GraphQLType): String {
        return when (type) {
            is GraphQLObjectType -> {
                type.fieldDefinitions
                    .filter { GraphQLTypeUtil.unwrapAll(it.type) !is GraphQLObjectType }
                    .joinToString(", ") { it.name }
            }
            is GraphQLList -> {
                buildSelection(type.wrappedType)
            }
            is GraphQLNonNull -> {
                buildSelection(type.wrappedType)
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Rebuilds the wrapped type notation; for example, a non-null list of non-null String gives
     * "[String!]!".
     */
    internal fun typeName(type: GraphQLType): String {
        return when (type) {
            is GraphQLList -> "[" + typeName(type.wrappedType) + "]"
            is GraphQLNonNull -> typeName(type.wrappedType) + "!"
            else -> type.name
        }
    }
}

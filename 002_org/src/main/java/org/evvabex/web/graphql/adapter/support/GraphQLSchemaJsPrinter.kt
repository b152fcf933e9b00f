/*
 * Turns a graphql-java schema into the source of a JavaScript module whose default export maps
 * each Query and Mutation field name to a function that returns a GraphQL operation string. print
 * writes a runtime select helper, then fills the export object through printType, first for Query
 * and then for Mutation. printType asks buildSelection for each field's default selection set. The
 * generated function passes that set to select, along with any selection and append values the
 * caller gives.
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
        // Both Query and Mutation must exist as object types, because a missing one makes the cast
        // fail.
        val query = schema.getType("Query") as GraphQLObjectType
        val mutation = schema.getType("Mutation") as GraphQLObjectType

        val result = mutableListOf<String>()
        // The emitted helper keeps the defaults when no selection is given, replaces them when
        // append is false, and otherwise appends: select('id', 'name') gives 'id, name'.
        result.add(
            """
            |function select(defaults, selection, append) {
            |  if (!selection) return defaults;
            |  return (append === false) ? selection : defaults + `, ` + selection;
            |}
        """.trimMargin()
        )
        result.add("export default {")
        result.add(printType(query))
        result.add(printType(mutation, true))
        result.add("}")
        return result.joinToString("\n")
    }

    private fun printType(type: GraphQLObjectType, mutation: Boolean = false): String {
        return type.fieldDefinitions.joinToString("\n") { field ->
            val signature = mutableListOf<String>()
            if (mutation) {
                signature.add("mutation")
            } else {
                signature.add("query")
            }

            var params = ""
            // Arguments id and n declare ( $id:ID!, $n:Int ) and forward each argument as a
            // variable in the call, as (id: $id, n: $n).
            if (field.arguments.isNotEmpty()) {
                signature.add("(")
                signature.add(field.arguments.joinToString(", ") { arg ->
                    if (!params.isBlank())
                        params += ", "
                    params += "${arg.name}: $${arg.name}"
                    "\$${arg.name}:${GraphQLTypeUtil.simplePrint(arg.type)}"
                })
                signature.add(")")
                params = "($params)"
            }

            val lSelection = buildSelection(field.type)
            signature.add(" { " + field.name + params + " ")

            // A field with no default selection, such as one returning a scalar, gets a function
            // with no parameters and no sub-field braces.
            if (lSelection.isNotBlank()) {
                "  " + field.name + ": (selection, append) => `" + signature.joinToString(" ") + "{ \${select('" + lSelection + "', selection, append)} }}`,"
            } else
                "  " + field.name + ": () => `" + signature.joinToString(" ") + "}`,"
        }
    }

    // Default selection: the non-object fields of an object type, looking through list and non-null wrappers
    fun buildSelection(type: GraphQLType): String {
        var lSelection = ""
        // Fields whose type is an object type, also in a list or non-null, are dropped. Scalars,
        // enums and other types yield "".
        if (type is GraphQLObjectType) {
            lSelection = type.fieldDefinitions.filter {
                GraphQLTypeUtil.unwrapAll(it.type) !is GraphQLObjectType
            }.joinToString(", ") { it.name }
        } else if (type is GraphQLList) {
            lSelection = buildSelection(type.wrappedType)
        } else if (type is GraphQLNonNull) {
            lSelection = buildSelection(type.wrappedType)
        }

        return lSelection
    }
}

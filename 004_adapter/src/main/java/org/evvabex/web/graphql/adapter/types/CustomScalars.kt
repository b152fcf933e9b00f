/*
 * Defines a GraphQL "Date" scalar that outputs dates as epoch-millisecond Longs and reads them
 * from strings or Long milliseconds, with every conversion going through one private helper.
 */
package org.evvabex.web.graphql.adapter.types

import graphql.language.StringValue
import graphql.schema.Coercing
import graphql.schema.CoercingParseValueException
import graphql.schema.CoercingSerializeException
import graphql.schema.GraphQLScalarType
import java.util.Date
import org.evvabex.commons.DateUtil

object CustomScalars {

    val GraphQLDate: GraphQLScalarType = GraphQLScalarType("Date", "Custom Scalar Date", object : Coercing<Date, Long> {
        override fun parseValue(input: Any): Date =
            convertImpl(input) ?: throw CoercingParseValueException("Invalid value '$input' for Date")

        // Only string literals are converted; any other literal node, such as an integer, yields
        // null rather than a Date.
        override fun parseLiteral(input: Any?): Date? {
            if (input !is StringValue) return null
            return convertImpl(input.value)
        }

        // A Date is sent as its millisecond time; a string or Long is converted first, and any
        // other input fails serialization.
        override fun serialize(input: Any): Long =
            if (input is Date) {
                input.time
            } else {
                convertImpl(input)?.time
                    ?: throw CoercingSerializeException("Invalid value '$input' for Date")
            }

        // Accepts a date string understood by DateUtil or epoch milliseconds.
        private fun convertImpl(input: Any): Date? =
            when (input) {
                is String -> DateUtil.parse(input)
                is Long -> Date(input)
                else -> null
            }
    })
}

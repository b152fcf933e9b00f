/*
 * Defines a Date scalar for graphql-java that reads dates from variables and string literals and
 * writes them out as epoch milliseconds. All three coercing methods go through convertImpl, so
 * what convertImpl accepts sets what the scalar accepts.
 */
package org.evvabex.web.graphql.adapter.types

import graphql.language.StringValue
import graphql.schema.Coercing
import graphql.schema.CoercingParseValueException
import graphql.schema.CoercingSerializeException
import graphql.schema.GraphQLScalarType
import java.util.Date
import org.evvabex.commons.DateUtil

/**
 * Custom Scalar的实现
 */
object CustomScalars {
    val GraphQLDate: GraphQLScalarType = GraphQLScalarType("Date", "Custom Scalar Date", object : Coercing<Date, Long> {

        @Throws(CoercingParseValueException::class)
        override fun parseValue(input: Any): Date {
            // A variable value must be a String or a Long; an Integer is neither, so it is
            // rejected.
            return convertImpl(input)
                ?: throw CoercingParseValueException(
                    "Invalid value '${input}' for Date"
                )
        }

        @Throws(CoercingParseValueException::class)
        override fun parseLiteral(input: Any?): Date? {
            // Only string literals are read; any other literal, an integer included, gives null.
            if (input !is StringValue) return null
            return convertImpl(input.value)
        }

        @Throws(CoercingSerializeException::class)
        override fun serialize(input: Any): Long {
            // A Date is written straight out as its millisecond time, and other inputs are
            // converted first, so a Long passes through unchanged.
            if (input is Date) {
                return input.time
            }
            val date = convertImpl(input) ?: throw CoercingSerializeException(
                "Invalid value '${input}' for Date"
            )
            return date.time
        }

        // Strings go through DateUtil, Longs are taken as epoch milliseconds, and every other
        // input gives null so callers raise their own exception.
        private fun convertImpl(input: Any?): Date? {
            if (input is String) {
                return DateUtil.parse(input)
            } else if (input is Long) {
                return Date(input)
            }
            return null
        }
    })

}

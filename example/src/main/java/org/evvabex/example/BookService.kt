/*
 * One in-memory list holds the books and backs both the GraphQL operations and the REST
 * controller. Save converts the input with the inherited convert, then numbers it and appends it
 * while holding the bean's lock.
 */
package org.evvabex.example

import javax.validation.Valid
import org.evvabex.web.errors.ResourceNotFoundError
import org.evvabex.web.graphql.AbstractGQLService
import org.evvabex.web.graphql.adapter.stereotype.GraphQLServiceAdapter
import org.evvabex.web.graphql.annotations.GraphQLArgument
import org.evvabex.web.graphql.annotations.GraphQLMutation
import org.evvabex.web.graphql.annotations.GraphQLQuery

/**
 * Books kept in memory, numbered from 1; the operations are bookList, bookFind and bookSave.
 */
@GraphQLServiceAdapter(prefix = "book")
class BookService : AbstractGQLService() {

    /**
     * The list grows only through save, and list returns this same list rather than a copy.
     */
    private val books = mutableListOf<Book>()

    @GraphQLQuery
    fun list(): List<Book> = books

    @GraphQLQuery
    fun find(@GraphQLArgument("bookId") id: Int): Book =
        books.firstOrNull { it.id == id } ?: throw ResourceNotFoundError("book $id")

    @GraphQLMutation
    @Synchronized
    fun save(@Valid input: BookInput): Book =
        convert(input, Book::class).also {
            // Size plus one gives 1, 2, 3 only because no book is ever removed, and @Synchronized
            // stops two saves from taking the same id.
            it.id = books.size + 1
            books.add(it)
        }
}

/*
 * Checks the service bean taken from the Spring context. It tests the inherited convert helpers on
 * lists and nulls, and that validation stops a blank title before it is stored.
 */
package org.evvabex.example

import javax.validation.ConstraintViolationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.evvabex.web.test.BaseServiceTest
import org.springframework.beans.factory.annotation.Autowired

class BookServiceTest : BaseServiceTest() {

    @Autowired
    private lateinit var bookService: BookService

    @Test
    fun `convert maps objects and lists, and null lists and values`() {
        assertEquals(listOf("A", "B"), bookService.convert(listOf(BookInput("A"), BookInput("B")), Book::class).map { it.title })
        assertEquals(emptyList<Book>(), bookService.convert(null as List<BookInput>?, Book::class))
        assertNull(bookService.convertUnsafe(null, Book::class))
    }

    @Test
    fun `a blank title called directly is refused before saving`() {
        val before = bookService.list().size
        try {
            // The exception is expected from a direct call on the bean, with no web layer
            // involved, and the list size must stay the same afterwards.
            bookService.save(BookInput(" "))
            fail("saved a blank title")
        } catch (e: ConstraintViolationException) {
            assertEquals(before, bookService.list().size)
        }
    }
}

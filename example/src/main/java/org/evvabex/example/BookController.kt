/*
 * Exposes the book service over REST and wraps each result in HttpResponse.ok. The GET finds a
 * book by scanning the whole list the service returns and throws a not-found error when no id
 * matches. The POST passes the body straight to save.
 */
package org.evvabex.example

import javax.validation.Valid
import org.evvabex.web.http.HttpError
import org.evvabex.web.http.HttpResponse
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("api/1/books")
class BookController(private val bookService: BookService) {

    // A non-numeric id fails in toInt() and answers 400.
    @GetMapping("/{id}")
    fun get(@PathVariable id: String): HttpResponse<Book> =
        HttpResponse.ok(bookService.list().firstOrNull { it.id == id.toInt() } ?: throw HttpError.notFound("No book $id"))

    @PostMapping
    fun save(@Valid @RequestBody input: BookInput): HttpResponse<Book> = HttpResponse.ok(bookService.save(input))
}

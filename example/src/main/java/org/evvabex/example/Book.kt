/*
 * Book is the mutable result whose id the service fills in, and BookInput is the validated shape
 * that callers send.
 */
package org.evvabex.example

import java.util.Date
import javax.validation.constraints.NotBlank
import org.evvabex.web.model.OutModel

class Book(var id: Int? = null, var title: String? = null, var published: Date? = null) : OutModel

class BookInput(@field:NotBlank val title: String, val published: Date? = null)

/*
 * Marker for output models; Jackson leaves out their null or empty properties when serializing.
 */
package org.evvabex.web.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_EMPTY)
interface OutModel

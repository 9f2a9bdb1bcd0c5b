/*
 * Immutable macro list entry; lastSync is None when no date is set.
 */
package com.torrotro.deployit.core.rest.view

import java.util.{ Date, UUID }

case class MacroListItemView(
    id:          UUID,
    name:        String,
    source:      String,
    description: String,
    lastSync:    Option[Date]
)

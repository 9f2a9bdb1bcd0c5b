/*
 * Two immutable case classes carry file text with a snippet range, and file identity.
 */
package com.torrotro.deployit.core.rest.view

import java.util.UUID

case class ContentView(originalPath: String, data: String, val snippetStart: Int, val  snippetEnd: Int)

case class ExternalFilesView(id: UUID, name: String, value: String, fileContent: String)

/*
 * Pairs the location of some repository content with a Reader over that content.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.crawler

import java.io.Reader

case class RepositoryContent(contentLocation: String, content: Reader) {
}

/*
 * Empty case class with no fields that serves as a REST view type.
 */
package com.torrotro.deployit.core.rest.view

case class PublishView()

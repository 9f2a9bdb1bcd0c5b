/*
 * Holds a type count alongside a Java list of Descriptor objects.
 */
package com.torrotro.deployit.support.report

import com.torrotro.deployit.plugin.api.reflect.Descriptor
import com.torrotro.deployit.provision.JList

case class TypeSystemDescriptorsDetails(numberOfTypes: Int, types: JList[Descriptor])

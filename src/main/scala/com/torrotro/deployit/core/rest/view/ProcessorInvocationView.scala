/*
 * Two small response shapes: a processor invocation's input and output strings, and a show flag.
 */
package com.torrotro.deployit.core.rest.view

case class ProcessorInvocationView(input:String, output:String)
case class StitchEvaluationView(show: Boolean)

/*
 * Registers the inherited patch dictionary transformer as a Spring component named
 * "patchDictionaryTransformer".
 */
package com.torrotro.deployit.plugin.service

import org.springframework.stereotype.Component

@Component("patchDictionaryTransformer")
class PatchDictionaryTransformerProxy extends PatchDictionaryTransformer

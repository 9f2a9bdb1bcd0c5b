/*
 * Holds a Git source together with a branch name as an immutable value.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.plugin.stitch.model.ci.GitSource

case class ChangeSet(source: GitSource, branchName:String)

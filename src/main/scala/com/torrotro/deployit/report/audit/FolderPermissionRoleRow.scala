/*
 * Flat report record pairing a folder with one permission and role.
 */
package com.torrotro.deployit.report.audit

/**
 * Case class equality makes rows with identical strings compare equal.
 */
case class FolderPermissionRoleRow(folder: String, permission: String, role: String)

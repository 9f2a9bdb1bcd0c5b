// Stands in for the security specs of the maker's as-code library: roles with their principals, user names, and the
// global permissions of each role.
package com.torrotro.ascode.yaml.model

case class RolesSpec(roles: List[(String, List[String])]) extends Spec

case class UsersSpec(usernames: List[String]) extends Spec

case class PermissionsSpec(permissions: List[(String, List[String])]) extends Spec

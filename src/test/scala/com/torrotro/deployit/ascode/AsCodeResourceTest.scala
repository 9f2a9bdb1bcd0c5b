/*
 * Sends requests to the devops-as-code endpoints through the test web context. The tests apply
 * YAML documents, generate YAML back from the repository, and check how bad input and missing
 * permissions are reported. The helper result sends a request as a given user, requires HTTP 200
 * and parses the body as JSON. Failures therefore show up in the JSON fields success, message and
 * error, not in the status code. apply is result used as a POST of raw YAML.
 */
package com.torrotro.deployit.ascode

import com.fasterxml.jackson.databind.ObjectMapper
import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.security.{Role, RoleService, UserService}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The /devops-as-code routes in the server's web context. */
class AsCodeResourceTest extends WebContextTest("ascode") {
  /**
   * user is "name:password" and is passed on to call. The body is the assertion message, so a
   * non-200 status shows what the server answered.
   */
  private def result(method: String, path: String, body: String = null, user: String = "admin:s3cret") = {
    val r = call(method, path, body, "*/*", user)
    assertEquals(200, r.getStatus, r.getContentAsString)
    new ObjectMapper().readTree(r.getContentAsString)
  }

  private def apply(yaml: String) = result("POST", "/devops-as-code/apply", yaml)

  @Test def appliedCisAreGeneratedBack(): Unit = {
    val applied = apply(
      """apiVersion: xl-deploy/v1
        |kind: Infrastructure
        |spec:
        |- name: Environments/dev
        |  type: udm.Environment
        |  members: [Infrastructure/ascode/box]
        |- name: ascode
        |  type: core.Directory
        |  children:
        |  - name: box
        |    type: overthere.LocalHost
        |    os: UNIX
        |""".stripMargin)
    // The result field holds the response object's string form. The three ids include
    // Infrastructure/ascode, the directory created along the way, listed after the environment.
    assertEquals("AsCodeResponse(Some(Changes(List(Environments/dev, Infrastructure/ascode, Infrastructure/ascode/box))),None)", applied.get("result").asText)
    // Generating under Infrastructure/ascode gives only the host, named by its full id; the
    // directory itself is not listed.
    assertEquals("---\napiVersion: xl-deploy/v1\nkind: Infrastructure\nspec:\n- name: Infrastructure/ascode/box\n  type: overthere.LocalHost\n  os: UNIX\n",
      result("GET", "/devops-as-code/generate?path=Infrastructure/ascode").get("result").asText)
    assertTrue(result("GET", "/devops-as-code/generate?path=Environments").get("result").asText
      .contains("- name: Environments/dev\n  type: udm.Environment\n  members:\n  - Infrastructure/ascode/box\n"))
  }

  @Test def badYamlIsAnsweredWithAFailure(): Unit = {
    val broken = apply("apiVersion: [")
    assertFalse(broken.get("success").asBoolean)
    assertTrue(broken.get("message").asText.startsWith("Failed to apply YAML: Failed to parse YAML content: while parsing"), broken.toString)
    assertTrue(broken.get("error").asText.contains("IllegalArgumentException"))
    // A well-formed document with a kind the parser does not know is refused with a message naming
    // that kind.
    assertEquals("Failed to apply YAML: Failed to parse YAML content: Unknown kind `Servers`",
      apply("apiVersion: xl-deploy/v1\nkind: Servers\nspec: []").get("message").asText)
  }

  @Test def cisAreGeneratedForWhoMayReadThemAndSecurityForWhoMayEditIt(): Unit = {
    bean(classOf[UserService]).create("nora", "n0ra")
    // A Role with a null id gives the new user the ops role but no permission. Both generate
    // requests below still return status 200, with success false and a message.
    bean(classOf[RoleService]).writeRoleAssignments(java.util.List.of(new Role(null, "ops", java.util.List.of("nora"))))
    def refused(query: String) = {
      val r = result("GET", s"/devops-as-code/generate?$query", user = "nora:n0ra")
      (r.get("success").asBoolean, r.get("message").asText)
    }
    assertEquals((false, "Failed to generate YAML: You do not have read permission on [Infrastructure]"), refused("path=Infrastructure"))
    assertEquals((false, "Failed to generate YAML: You do not have security#edit permission"), refused("users=true"))
    // As admin, the roles and users flags add a Roles document and a Users document to the output.
    val yaml = result("GET", "/devops-as-code/generate?roles=true&users=true").get("result").asText
    assertTrue(yaml.contains("kind: Roles\nspec:\n- name: ops\n  principals:\n  - nora\n") && yaml.contains("kind: Users\nspec:\n") && yaml.contains("- username: nora\n"), yaml)
  }
}

/*
 * Builds a bare Spring context holding the GUI configuration and the configuration resource. It
 * changes one GUI value after refresh and then reads the property map through the service
 * interface. The landing page shows the map is built from the bean's values when getProperties is
 * called. The other keys show the defaults of properties nobody set, including an empty server
 * label.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.core.api.XlDeployConfigurationService
import com.torrotro.deployit.core.config.ClientGuiConfiguration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The GUI settings map: values of the GUI configuration, and the defaults of unset properties. */
class XlDeployConfigurationResourceTest {
  @Test def guiSettingsFromConfigurationAndDefaults(): Unit = {
    val ctx = new AnnotationConfigApplicationContext()
    ctx.registerBean(classOf[ClientGuiConfiguration])
    ctx.register(classOf[XlDeployConfigurationResource])
    ctx.refresh()
    // The value is set after refresh, yet the map below still returns it.
    ctx.getBean(classOf[ClientGuiConfiguration]).landingPage = "deployment"
    // The resource is found through XlDeployConfigurationService, the interface it implements.
    val p = ctx.getBean(classOf[XlDeployConfigurationService]).getProperties
    assertEquals("deployment", p.get("gui.landing-page"))
    assertEquals("0", p.get("gui.toastr.error.timeout-ms"))
    assertEquals("1000", p.get("gui.task.status.poll-interval-ms"))
    assertEquals("true", p.get("deploy.stitch.enabled"))
    assertEquals("", p.get("server.label"))
    ctx.close()
  }
}

package com.torrotro.deployit.plugin.mail

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.LogContext
import com.torrotro.deployit.plugin.api.flow.StepExitCode
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.SmtpStandIn

class SmtpServerTest {

  @Test def sendTestMailControlTaskDeliversToTheTestAddress(): Unit = {
    LocalBooter.boot()
    val listener = new SmtpStandIn
    try {
      val server = DescriptorRegistry.getDescriptor("mail.SmtpServer").newInstance[SmtpServer]("Configuration/mail")
      server.setHost("127.0.0.1")
      // listener.port() is the port on which the SmtpStandIn receives mail.
      server.setPort(listener.port())
      server.setFromAddress("deploy@example.com")
      server.setProperty("testAddress", "ops@example.com")
      // sendTestMail returns the control task's steps, and only the first of them is run.
      val step = server.sendTestMail().get(0)
      val ctx = new LogContext
      assertEquals(StepExitCode.SUCCESS, step.execute(ctx))
      assertTrue(ctx.log.contains("Sent successfully."), ctx.log)
      val mail = listener.received.get(0)
      // The recipient is testAddress, not fromAddress.
      assertEquals(java.util.List.of("ops@example.com"), mail.recipients)
      assertTrue(mail.text.contains("Subject: Test Mail") && mail.text.contains("Test message from XL Deploy."), mail.text)
    } finally listener.close()
  }

  @Test def testMailNeedsATestAddress(): Unit = {
    LocalBooter.boot()
    val server = DescriptorRegistry.getDescriptor("mail.SmtpServer").newInstance[SmtpServer]("Configuration/mail")
    // With no testAddress, sendTestMail is expected to throw at once, with a message that names
    // the property.
    val e = assertThrows(classOf[RuntimeException], () => server.sendTestMail())
    assertTrue(e.getMessage.contains("testAddress"), e.getMessage)
  }
}

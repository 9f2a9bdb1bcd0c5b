/*
 * Checks that licence files are rejected, with matching messages, when they lack the preamble, the
 * signature terminator or a signature made by the embedded key. The checks go through LicenseUtil,
 * LicenseReader and LicenseServiceImpl. Every file is written to the same path in a temp folder,
 * replacing the previous one.
 */
package com.torrotro.license

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.Security

import com.torrotro.license.service.LicenseServiceImpl
import com.torrotro.license.v1.License
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

object LicenseUtilTest {
  @BeforeAll def registerProvider(): Unit = Security.addProvider(new BouncyCastleProvider)
}

class LicenseUtilTest {

  private val dir = Files.createTempDirectory("license").toFile

  /**
   * Writes text as UTF-8 under the fixed licence name and returns the file.
   */
  private def licenseFile(text: String) = {
    val f = new java.io.File(dir, "deployit-license.lic")
    Files.write(f.toPath, text.getBytes(UTF_8))
    f
  }

  /**
   * Puts body between the preamble line and a signature block that names SHA1withDSA, then the
   * signature and its terminator.
   */
  private def signed(body: String, signature: String) =
    s"${License.LICENSE_V1_PREAMBLE}\n$body${String.format(License.SIGNATURE_PREAMBLE, "SHA1withDSA")}\n$signature${License.SIGNATURE_ENDING}\n"

  private val body = "Licensed to: Test\nContact: test@example.com\nExpires after: 2099-01-01\n"

  @Test def rejectsFileWithoutPreambleLine(): Unit = {
    val e = assertThrows(classOf[InvalidLicenseException], () => LicenseUtil.readLicense(licenseFile("Licensed to: Test\n")))
    assertTrue(e.getMessage.contains("missing preamble"), e.getMessage)
  }

  @Test def rejectsLicenseNotSignedByEmbeddedKey(): Unit = {
    // A fixed signature value that the embedded key does not verify.
    val forged = "302c0214" + "11" * 20 + "0214" + "22" * 20
    val e = assertThrows(classOf[InvalidLicenseException], () => LicenseUtil.readLicense(licenseFile(signed(body, forged))))
    assertTrue(e.getMessage.contains("Signature could not be verified"), e.getMessage)
  }

  @Test def rejectsFileWithoutSignatureTerminator(): Unit = {
    // Removing the ending leaves a signed file with no terminator.
    val text = signed(body, "00").replace(License.SIGNATURE_ENDING, "")
    val e = assertThrows(classOf[InvalidLicenseException], () => LicenseUtil.readLicense(licenseFile(text)))
    assertTrue(e.getMessage.contains("missing signature terminator"), e.getMessage)
  }

  @Test def serviceTreatsMissingOrForgedLicenseAsExpired(): Unit = {
    val path = new java.io.File(dir, "deployit-license.lic").getPath
    // With no file at the path yet, the service counts the licence as expired.
    assertTrue(new LicenseServiceImpl(path, "XL Deploy").isLicenseExpired)
    licenseFile(signed("Product: XL Deploy\n" + body, "302c0214" + "11" * 20 + "0214" + "22" * 20))
    // A file whose signature fails is treated the same way.
    assertTrue(new LicenseServiceImpl(path, "XL Deploy").isLicenseExpired)
  }

  @Test def readerRejectsForgedLicenseInNewFormat(): Unit = {
    val f = licenseFile(signed("Product: XL Deploy\n" + body, "302c0214" + "11" * 20 + "0214" + "22" * 20))
    val e = assertThrows(classOf[InvalidLicenseException], () => LicenseReader.readLicense(f))
    assertTrue(e.getMessage.contains("Signature could not be verified"), e.getMessage)
  }
}

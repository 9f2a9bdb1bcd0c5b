/*
 * Converts between a numeric Unix file mode and a Java set of PosixFilePermission values, for the
 * nine owner, group and others bits only. getPosixPermissionsFromMode drops any higher bits, such
 * as file-type bits, and getFilePermissionsAsInt rebuilds just those nine bits, so a round trip
 * keeps the low nine bits and loses the rest.
 */
package com.torrotro.deployit.util

import java.io.IOException
import java.nio.file.attribute.PosixFilePermission
import java.util

object FileUnixPermissionUtil {

  def getPosixPermissionsFromMode(mode: Int): util.Set[PosixFilePermission] = {
    var numeric = Integer.toOctalString(mode)
    // Keep only the last three octal digits (owner, group, others)
    if (numeric != null && numeric.length > 3) {
      // For mode 33261 the octal string is "100755", which is cut to "755".
      numeric = numeric.substring(numeric.length - 3)
    }

    val result = new util.HashSet[PosixFilePermission]
    // Parsing the trimmed digits as base 8 gives the value of the nine bits, such as 493 for
    // "755".
    val shortMode = Integer.parseInt(numeric, 8)
    // Each mask tests one bit: 0x100 is owner read and 0x1 is others execute, so 493 yields
    // rwxr-xr-x.
    if ((shortMode & 0x100) == 256) result.add(PosixFilePermission.OWNER_READ)
    if ((shortMode & 0x80) == 128) result.add(PosixFilePermission.OWNER_WRITE)
    if ((shortMode & 0x40) == 64) result.add(PosixFilePermission.OWNER_EXECUTE)
    if ((shortMode & 0x20) == 32) result.add(PosixFilePermission.GROUP_READ)
    if ((shortMode & 0x10) == 16) result.add(PosixFilePermission.GROUP_WRITE)
    if ((shortMode & 0x8) == 8) result.add(PosixFilePermission.GROUP_EXECUTE)
    if ((shortMode & 0x4) == 4) result.add(PosixFilePermission.OTHERS_READ)
    if ((shortMode & 0x2) == 2) result.add(PosixFilePermission.OTHERS_WRITE)
    if ((shortMode & 0x1) == 1) result.add(PosixFilePermission.OTHERS_EXECUTE)
    result
  }

  @throws[IOException]
  def getFilePermissionsAsInt(permissions: util.Set[PosixFilePermission]): Int = {
    // Bits start at zero, so an empty set gives 0, and each permission present ORs in its bit.
    var unixFilePermissions = 0
      if (permissions.contains(PosixFilePermission.OWNER_READ))
        unixFilePermissions = unixFilePermissions | 0x100
      if (permissions.contains(PosixFilePermission.OWNER_WRITE))
        unixFilePermissions = unixFilePermissions | 0x80
      if (permissions.contains(PosixFilePermission.OWNER_EXECUTE))
        unixFilePermissions = unixFilePermissions | 0x40
      if (permissions.contains(PosixFilePermission.GROUP_READ))
        unixFilePermissions = unixFilePermissions | 0x20
      if (permissions.contains(PosixFilePermission.GROUP_WRITE))
        unixFilePermissions = unixFilePermissions | 0x10
      if (permissions.contains(PosixFilePermission.GROUP_EXECUTE))
        unixFilePermissions = unixFilePermissions | 0x8
      if (permissions.contains(PosixFilePermission.OTHERS_READ))
        unixFilePermissions = unixFilePermissions | 0x4
      if (permissions.contains(PosixFilePermission.OTHERS_WRITE))
        unixFilePermissions = unixFilePermissions | 0x2
      if (permissions.contains(PosixFilePermission.OTHERS_EXECUTE))
        unixFilePermissions = unixFilePermissions | 0x1
      // OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ give 420, which is octal 644.
      unixFilePermissions
    }

}

// Stand-in for the overthere library, written for this build: CIFS connection types (names only;
// the cifs protocol is not served by this replacement).
package com.torrotro.overthere.cifs;

public enum CifsConnectionType {
    TELNET, WINRM, WINRM_INTERNAL, WINRM_NATIVE
}

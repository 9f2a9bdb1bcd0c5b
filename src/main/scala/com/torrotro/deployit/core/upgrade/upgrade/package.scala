/*
 * Declares an empty package object for the nested upgrade package, with no shared members.
 */
package com.torrotro.deployit.core.upgrade

package object upgrade {

}

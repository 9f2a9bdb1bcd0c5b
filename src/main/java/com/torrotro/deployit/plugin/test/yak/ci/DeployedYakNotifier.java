/*
 * A plain class with no members and no superclass other than Object.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

public class DeployedYakNotifier {

}

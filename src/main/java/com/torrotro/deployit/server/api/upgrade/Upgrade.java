/*
 * Base for upgrade steps, sorted by target version and then by simple class name; shouldBeApplied
 * picks steps whose component matches the current version's and whose version is newer.
 */
package com.torrotro.deployit.server.api.upgrade;

public abstract class Upgrade implements Comparable<Upgrade> {

    public abstract boolean doUpgrade() throws UpgradeException;

    public abstract Version upgradeVersion();

    @Override
    public int compareTo(Upgrade o) {
        // When versions are equal, the simple class names decide, so the order is deterministic.
        if (upgradeVersion().compareTo(o.upgradeVersion()) == 0) {
            return this.getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
        }
        return upgradeVersion().compareTo(o.upgradeVersion());
    }

    public boolean shouldBeApplied(Version currentVersion) {
        return currentVersion.getComponent().equals(upgradeVersion().getComponent()) &&
                currentVersion.compareTo(upgradeVersion()) < 0;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}

/*
 * Contract with a single operation, which starts a garbage collection run.
 */
package com.torrotro.deployit.service.gc;

public interface GarbageCollectionService {

    void runGarbageCollector();
}

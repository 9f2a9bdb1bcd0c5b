/*
 * Declares function type aliases for creating actors: batch processors from a factory and Props,
 * and batch migrators from settings, a phase and an Int.
 */
package com.torrotro.deployit

import akka.actor.{ActorRef, ActorRefFactory, Props}
import com.torrotro.deployit.migration.{MigrationPhase, MigrationSettings}

package object migration {
  type BatchProcessorCreator = (ActorRefFactory, Props) => ActorRef
  type BatchMigratorCreator = (MigrationSettings, MigrationPhase, Int) => ActorRef
}

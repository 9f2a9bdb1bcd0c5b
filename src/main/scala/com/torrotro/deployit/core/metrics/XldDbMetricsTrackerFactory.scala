package com.torrotro.deployit.core.metrics

import com.tqdev.metrics.core.MetricRegistry
import com.zaxxer.hikari.metrics.{IMetricsTracker, MetricsTrackerFactory, PoolStats}

/**
 * Measures each connection pool (by its pool name) into the metric registry that JMX shows as com.torrotro.deployit:type=Metrics:
 * connections handed out (jdbc.Connection.Invocations, and the nanoseconds waited in jdbc.Connection.Durations), timeouts, and the
 * pool's active, idle and total connections and waiting threads.
 */
class XldDbMetricsTrackerFactory extends MetricsTrackerFactory {
  private val registry = MetricRegistry.getInstance

  override def create(poolName: String, stats: PoolStats): IMetricsTracker = {
    registry.set("jdbc.Pool.ActiveConnections", poolName, () => stats.getActiveConnections.toLong)
    registry.set("jdbc.Pool.IdleConnections", poolName, () => stats.getIdleConnections.toLong)
    registry.set("jdbc.Pool.TotalConnections", poolName, () => stats.getTotalConnections.toLong)
    registry.set("jdbc.Pool.PendingThreads", poolName, () => stats.getPendingThreads.toLong)
    new IMetricsTracker {
      override def recordConnectionAcquiredNanos(nanos: Long): Unit = {
        registry.increment("jdbc.Connection.Invocations", poolName)
        registry.add("jdbc.Connection.Durations", poolName, nanos)
      }

      override def recordConnectionTimeout(): Unit = registry.increment("jdbc.Connection.Timeouts", poolName)
    }
  }
}

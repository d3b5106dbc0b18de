package org.apache.kafka.server.config

/**
 * How flex fanout sets a tenant's produce and fetch cluster quotas. TENANT_QUOTA (dedicated
 * bandwidth) splits the tenant's own throughput quota between produce and fetch by their usage.
 * SHARED_BANDWIDTH takes the quotas from the brokers' flex fanout limits.
 */
object FlexFanoutMode extends Enumeration {
  val TENANT_QUOTA, SHARED_BANDWIDTH = Value

  /**
   * Returns the mode of that name, and throws NoSuchElementException for an unknown one.
   */
  def forName(name: String): Value = withName(name)
}

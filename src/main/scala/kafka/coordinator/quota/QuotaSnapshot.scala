package kafka.coordinator.quota

/**
 * A quota type's cluster-wide quota and its cap per broker. QuotaEntry overwrites both in flex
 * fanout mode.
 */
case class QuotaSnapshot(quotaType: String, var totalQuota: Double, var maxBrokerQuota: Double)

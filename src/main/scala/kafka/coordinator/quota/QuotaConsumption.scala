package kafka.coordinator.quota

/**
 * One broker's usage report for one quota type.
 */
case class QuotaConsumption(quotaType: String, usage: Double, throttledTimeMs: Double)

package kafka.coordinator.quota

/**
 * One broker's value for one quota type, or the total of a type: its quota, the last reported
 * usage and throttled time, and when usage was last reported.
 */
class QuotaValue(var quota: Double = 0.0,
                 var usage: Double = 0.0,
                 var throttledTimeMs: Double = 0.0,
                 var lastUsageReportTimestamp: Long = 0L) {

  def updateConsumption(consumption: QuotaConsumption, currentTimeMs: Long): Unit = {
    usage = consumption.usage
    throttledTimeMs = consumption.throttledTimeMs
    lastUsageReportTimestamp = currentTimeMs
  }

  def applyUsageDelta(usageDelta: Double, currentTimeMs: Long): Unit = {
    usage += usageDelta
    lastUsageReportTimestamp = currentTimeMs
  }

  def add(other: QuotaValue): QuotaValue = {
    usage += other.usage
    throttledTimeMs += other.throttledTimeMs
    lastUsageReportTimestamp = math.max(lastUsageReportTimestamp, other.lastUsageReportTimestamp)
    this
  }

  def setQuotaFromUsage(): Unit = {
    quota = usage
  }

  override def toString: String =
    s"QuotaValue(quota=$quota, usage=$usage, throttledTimeMs=$throttledTimeMs" +
      s", lastUsageReportTimestamp=$lastUsageReportTimestamp)"
}

object QuotaValue {
  /**
   * A broker's first value for a type: its report's usage and throttled time, with no quota until
   * a recompute sets one.
   */
  def valueFromConsumption(consumption: QuotaConsumption, currentTimeMs: Long): QuotaValue =
    new QuotaValue(usage = consumption.usage, throttledTimeMs = consumption.throttledTimeMs,
      lastUsageReportTimestamp = currentTimeMs)
}

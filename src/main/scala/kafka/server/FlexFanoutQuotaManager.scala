package kafka.server

import kafka.coordinator.quota.QuotaEntity

/**
 * Knows each broker's flex fanout throughput and the entities whose quotas follow it.
 */
class FlexFanoutQuotaManager(val brokerFlexFanoutThroughput: Double,
                             val dynamicFlexFanoutEntities: Set[QuotaEntity]) {

  def isDynamicFlexFanoutQuotaEnabled(quotaEntity: Option[QuotaEntity]): Boolean =
    quotaEntity.exists(dynamicFlexFanoutEntities.contains)

  /**
   * Returns the largest per-broker (produce, fetch) limits whose sum is the broker's throughput
   * and whose fetch is fanoutRatio times produce.
   */
  def getFlexFanoutLimits(fanoutRatio: Double): (Double, Double) = {
    val produceLimit = brokerFlexFanoutThroughput / (1 + fanoutRatio)
    (produceLimit, produceLimit * fanoutRatio)
  }
}

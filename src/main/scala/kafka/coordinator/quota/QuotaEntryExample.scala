/*
 * Feeds broker usage reports for one quota entity into a QuotaEntry and prints the entry after
 * each report. main builds a fixed QuotaCoordinatorConfig, a flex fanout manager that enables only
 * the example entity, and an entry that starts at time 0. It then parses each non-blank input line
 * into five fields and calls updateConsumptionAndRecomputeQuotas under the entry's lock, passing
 * freshly built produce, fetch and request-rate snapshots. Report times come from the input rather
 * than a clock, so the gaps between timeMs values decide whether the recompute interval has
 * passed.
 */
package kafka.coordinator.quota

import kafka.server.FlexFanoutQuotaManager
import org.apache.kafka.server.config.FlexFanoutMode
import org.apache.kafka.server.quota.ClientQuotaType

import scala.io.StdIn

/**
 * Plays a quota coordinator's part for one entity: reads broker reports from standard input, one a
 * line as "brokerId quotaType usage throttledTimeMs timeMs", hands each to the entry and prints the
 * entry. An optional first argument names the flex fanout mode and turns flex fanout on.
 */
object QuotaEntryExample {

  /**
   * These values fill the config, the manager and the snapshots. The same lazy evaluation
   * threshold feeds both the normal and the flex fanout threshold fields.
   */
  private val RecomputeIntervalMs = 1000L
  private val ConsumptionExpirationTimeMs = 30000L
  private val UsageAdjustment = 0.5
  private val MinUsage = 1.0
  private val LazyEvaluationThreshold = 0.8
  private val ReservationBuffer = 0.2
  /**
   * This is each broker's flex fanout throughput. It is used only when flex fanout runs in
   * SHARED_BANDWIDTH mode.
   */
  private val BrokerFlexFanoutThroughput = 150.0
  private val ProduceTotalQuota = 100.0
  private val ProduceMaxBrokerQuota = 60.0
  private val FetchTotalQuota = 200.0
  private val FetchMaxBrokerQuota = 120.0
  private val RequestRateTotalQuota = 50.0
  private val RequestRateMaxBrokerQuota = 30.0
  private val TotalThroughputQuota = 300.0

  def main(args: Array[String]): Unit = {
    // With no argument, flex fanout is off and the mode string is empty. An unknown name throws
    // NoSuchElementException here, before any input is read.
    val flexFanoutMode = args.headOption.map(FlexFanoutMode.forName)
    val quotaConfig = QuotaCoordinatorConfig(
      quotasRecomputeIntervalMs = RecomputeIntervalMs,
      quotasConsumptionExpirationTimeMs = ConsumptionExpirationTimeMs,
      quotaComputingUsageAdjustment = UsageAdjustment,
      quotaDynamicAdjustmentMinUsage = MinUsage,
      quotasLazyEvaluationThreshold = LazyEvaluationThreshold,
      enableBrokerReportMinUsageMode = false,
      flexibleFanoutEnabled = flexFanoutMode.isDefined,
      flexibleFanoutMode = flexFanoutMode.fold("")(_.toString),
      flexibleFanoutLazyEvaluationThreshold = LazyEvaluationThreshold,
      flexibleFanoutQuotaReservationBuffer = ReservationBuffer)
    val quotaEntity = QuotaEntity(Map("user" -> "example"))
    // The manager enables the example entity, so SHARED_BANDWIDTH mode overwrites this entity's
    // produce and fetch snapshots.
    val flexFanoutManager = new FlexFanoutQuotaManager(BrokerFlexFanoutThroughput, Set(quotaEntity))
    val quotaEntry = new QuotaEntry(quotaEntity, 0L)

    // readLine returns null at end of input, which ends the loop. Blank lines are skipped rather
    // than parsed.
    Iterator.continually(StdIn.readLine()).takeWhile(_ != null).map(_.trim).filter(_.nonEmpty).foreach { line =>
      val Array(brokerId, quotaType, usage, throttledTimeMs, timeMs) = line.split("\\s+")
      quotaEntry.inLock {
        // The snapshots are rebuilt on every line because flex fanout mode overwrites their quota
        // fields, and fresh ones keep one report's rewrite out of the next.
        quotaEntry.updateConsumptionAndRecomputeQuotas(quotaConfig, brokerId.toInt,
          QuotaConsumption(quotaType, usage.toDouble, throttledTimeMs.toDouble),
          QuotaSnapshot(ClientQuotaType.PRODUCE.toString, ProduceTotalQuota, ProduceMaxBrokerQuota),
          QuotaSnapshot(ClientQuotaType.FETCH.toString, FetchTotalQuota, FetchMaxBrokerQuota),
          Some(QuotaSnapshot(ClientQuotaType.REQUEST_RATE.toString, RequestRateTotalQuota, RequestRateMaxBrokerQuota)),
          TotalThroughputQuota, flexFanoutManager, timeMs.toLong)
      }
      println(quotaEntry)
    }
  }
}

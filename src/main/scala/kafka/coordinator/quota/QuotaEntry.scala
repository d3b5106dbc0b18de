/*
 * Keeps one client quota entity's usage and quota per broker and per quota type, and divides a
 * cluster-wide quota among brokers in proportion to their reported usage. Each report goes through
 * updateConsumptionAndRecomputeQuotas. It first folds the broker's usage into computedQuotas and
 * into the per-type total, then copies the snapshot totals and timestamps in. At most once per
 * recompute interval for that type, recomputeQuotas reassigns every broker's quota. The maps are
 * plain mutable collections, and the only lock is the one that inLock exposes to callers.
 */
package kafka.coordinator.quota

import kafka.server.FlexFanoutQuotaManager
import kafka.utils.{CoreUtils, Logging, nonthreadsafe}

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import org.apache.kafka.server.config.FlexFanoutMode
import org.apache.kafka.server.quota.ClientQuotaType

import scala.collection.{Map, mutable}
import scala.jdk.CollectionConverters._

/*
  QuotaEntry is a collection of computed client quotas for a specific quotaEntity
 */
@nonthreadsafe
class QuotaEntry(val quotaEntity: QuotaEntity,
                 @volatile var lastUpdatedTimestamp: Long) extends Logging {

  logIdent = s"[QuotaEntry quotaEntity=$quotaEntity]: "

  /**
   * Maps a quota type name, such as ClientQuotaType.PRODUCE.toString, to its QuotaValue.
   */
  private type QuotasByType = mutable.Map[String, QuotaValue]

  /**
   * No method in this class takes this lock itself, so callers that need access to be serialised
   * must wrap their calls in inLock.
   */
  private val lock = new ReentrantLock()
  /**
   * Keyed by broker id, then by quota type. An entry can appear with an empty inner map, because
   * getQuotaValue creates the inner map even when it only reads.
   */
  val computedQuotas = new ConcurrentHashMap[Int, QuotasByType]()
  /**
   * Holds the aggregate per quota type. Entries are created lazily by getTotalQuotaValue, and
   * updateTotalQuotas only overwrites the quota of entries that already exist.
   */
  val totalQuotas: QuotasByType = mutable.Map[String, QuotaValue]()
  private val lastQuotaUpdateTimeNs = mutable.Map[String, Long]()
  private val lastSaturatedTimeNs = mutable.Map[String, Long]()
  /**
   * Holds the time in milliseconds at which recomputeQuotas last ran for each quota type. It gates
   * how often recomputation happens.
   */
  private val lastRecomputedTimeMs = new ConcurrentHashMap[String, Long]()

  def inLock[T](fun: => T): T = CoreUtils.inLock(lock) {
    fun
  }

  /**
   * Returns the last value stored by updateTotalQuotas for this type, or the caller's default if
   * none was ever stored.
   */
  def lastQuotaUpdateTimeNs(quotaType: String, defaultTimeNs: Long): Long = {
    lastQuotaUpdateTimeNs.getOrElse(quotaType, defaultTimeNs)
  }

  def lastSaturatedTimeNs(quotaType: String, defaultTimeNs: Long): Long = {
    lastSaturatedTimeNs.getOrElse(quotaType, defaultTimeNs)
  }

  private def getQuotaValue(brokerId: Int, quotaType: String): Option[QuotaValue] = {
    // Creates an empty map for an unknown broker as a side effect. updateConsumption relies on
    // this when it calls computedQuotas.get without a null check.
    computedQuotas.computeIfAbsent(brokerId, _ => mutable.Map[String, QuotaValue]())
      .get(quotaType)
  }

  def putQuotaValue(brokerId: Int, quotaType: String, quotaValue: QuotaValue): Unit = {
    computedQuotas.computeIfAbsent(brokerId, _ => mutable.Map[String, QuotaValue]())
      .put(quotaType, quotaValue)
  }

  private def getTotalQuotaValue(quotaType: String): QuotaValue = {
    // Inserts a fresh QuotaValue when the type has no total yet, so this always returns a live
    // entry that callers may mutate.
    totalQuotas.getOrElseUpdate(quotaType, new QuotaValue())
  }

  def addToTotalQuotaValue(quotaType: String, quotaValue: QuotaValue): Unit = {
    // Adds the given value to the type's total and then calls setQuotaFromUsage on that same
    // total.
    getTotalQuotaValue(quotaType).add(quotaValue).setQuotaFromUsage()
  }

  def updateConsumptionAndRecomputeQuotas(quotaConfig: QuotaCoordinatorConfig,
                                          brokerId: Int,
                                          consumption: QuotaConsumption,
                                          produceQuotaSnapshot: QuotaSnapshot,
                                          fetchQuotaSnapshot: QuotaSnapshot,
                                          requestRateQuotaSnapshotOpt: Option[QuotaSnapshot],
                                          totalThroughputQuota: Double,
                                          flexFanoutManager: FlexFanoutQuotaManager,
                                          currentTimeMs: Long,
                                          quotaUpdateTimeNs: Map[String, Long] = Map.empty[String, Long],
                                          saturatedTimeNs: Map[String, Long] = Map.empty[String, Long]): Unit = {
    // The timestamp is set before anything else, so it advances even when the recompute below is
    // skipped.
    lastUpdatedTimestamp = currentTimeMs
    updateConsumption(brokerId, consumption, currentTimeMs)

    // This must follow updateConsumption, which is what creates the total entry for the reported
    // type; otherwise updateTotalQuotas would find nothing to update.
    updateTotalQuotas(produceQuotaSnapshot, fetchQuotaSnapshot, requestRateQuotaSnapshotOpt,
      quotaUpdateTimeNs, saturatedTimeNs)

    // Skips recomputation if this type was recomputed within the interval, including exactly at
    // its end. The first report for a type always recomputes because no time is stored yet.
    if (lastRecomputedTimeMs.containsKey(consumption.quotaType) &&
      currentTimeMs - lastRecomputedTimeMs.get(consumption.quotaType) <= quotaConfig.quotasRecomputeIntervalMs) {
      return
    }

    debug(s"Recomputing ${consumption.quotaType} quotas with produceQuotaSnapshot=$produceQuotaSnapshot, " +
      s"fetchQuotaSnapshot=$fetchQuotaSnapshot.requestRateQuotaSnapshot=$requestRateQuotaSnapshotOpt.")
    recomputeQuotas(quotaConfig, consumption.quotaType, produceQuotaSnapshot, fetchQuotaSnapshot,
      requestRateQuotaSnapshotOpt, totalThroughputQuota, flexFanoutManager, currentTimeMs)
  }

  /**
   * Updates the broker's value for the reported type and moves the type total by the change in
   * that broker's usage. For example, if a broker that last reported 30 now reports 50, the total
   * gains 20. A broker reporting for the first time adds its full usage.
   */
  def updateConsumption(brokerId: Int, consumption: QuotaConsumption, currentTimeMs: Long): Unit = {
    val prevBrokerUsage = getQuotaValue(brokerId, consumption.quotaType) match {
      case Some(quotaValue) =>
        val prevUsage = quotaValue.usage
        quotaValue.updateConsumption(consumption, currentTimeMs)
        prevUsage
      case None =>
        // The inner map exists here because getQuotaValue just created it if it was missing.
        computedQuotas.get(brokerId).update(consumption.quotaType,
          QuotaValue.valueFromConsumption(consumption, currentTimeMs))
        0
    }
    getTotalQuotaValue(consumption.quotaType)
      .applyUsageDelta(consumption.usage - prevBrokerUsage, currentTimeMs)
  }

  /**
   * Only quota types that already have a total are updated. The request-rate total changes only
   * when a snapshot for it is given, and the timestamp maps are merged in, replacing existing
   * keys.
   */
  private def updateTotalQuotas(produceQuotaSnapshot: QuotaSnapshot,
                                fetchQuotaSnapshot: QuotaSnapshot,
                                requestRateQuotaSnapshotOpt: Option[QuotaSnapshot],
                                quotaUpdateTimeNs: Map[String, Long],
                                saturatedTimeNs: Map[String, Long]): Unit = {
    totalQuotas.get(ClientQuotaType.PRODUCE.toString)
      .foreach(_.quota = produceQuotaSnapshot.totalQuota)
    totalQuotas.get(ClientQuotaType.FETCH.toString)
      .foreach(_.quota = fetchQuotaSnapshot.totalQuota)
    requestRateQuotaSnapshotOpt.foreach { requestRateQuotaSnapshot =>
      totalQuotas.get(ClientQuotaType.REQUEST_RATE.toString)
        .foreach(_.quota = requestRateQuotaSnapshot.totalQuota)
    }
    quotaUpdateTimeNs.foreach { case (quotaType, updateTime) =>
      lastQuotaUpdateTimeNs.put(quotaType, updateTime)
    }
    saturatedTimeNs.foreach { case (quotaType, saturatedTime) =>
      lastSaturatedTimeNs.put(quotaType, saturatedTime)
    }
  }

  private def recomputeQuotas(quotaConfig: QuotaCoordinatorConfig,
                              quotaType: String,
                              produceQuotaSnapshot: QuotaSnapshot,
                              fetchQuotaSnapshot: QuotaSnapshot,
                              requestRateQuotaSnapshotOpt: Option[QuotaSnapshot],
                              totalThroughputQuota: Double,
                              flexFanoutManager: FlexFanoutQuotaManager,
                              currentTimeMs: Long): Unit = {

    // Scales usage up for brokers that report throttling, in proportion to their share of all
    // throttled time, with a floor of 0.2. For example, with usage 100, 50 of 100 total throttled
    // ms and a configured adjustment of 0.5, the adjustment is max(0.2, 0.25) = 0.25, giving 125.
    // Unthrottled brokers keep their raw usage.
    def adjustedUsage(quotaValue: QuotaValue, totalThrottleTimeMs: Double): Double = {
      val adjustment = if (totalThrottleTimeMs > 0.0 && quotaValue.throttledTimeMs > 0.0) {
        math.max(0.2, quotaConfig.quotaComputingUsageAdjustment * quotaValue.throttledTimeMs / totalThrottleTimeMs)
      } else {
        0.0
      }
      quotaValue.usage * (1.0 + adjustment)
    }

    def adjustedUsageWithAvgUsage(quotaValue: QuotaValue,
                                  totalThrottleTimeMs: Double,
                                  avgUsage: Double): Double = {
      // In broker report min usage mode, usage is not adjusted upwards by avgUsage
      val baseAdjustedUsage = adjustedUsage(quotaValue, totalThrottleTimeMs)
      // Otherwise usage is raised to at least the smaller of the configured minimum and the
      // average. This gives idle brokers a floor share without exceeding the average.
      if (quotaConfig.enableBrokerReportMinUsageMode) {
        baseAdjustedUsage
      } else {
        val minUsageThreshold = math.min(quotaConfig.quotaDynamicAdjustmentMinUsage, avgUsage)
        math.max(baseAdjustedUsage, minUsageThreshold)
      }
    }

    // Makes three passes over the brokers and returns the total throttled time, the total adjusted
    // usage and the average adjusted usage. The average divides by the number of brokers in
    // computedQuotas, which includes brokers with no value for this type.
    def computeThrottleTimeAndUsage(quotaType: String): (Double, Double, Double) = {
      // Calculate total throttle time
      val totalThrottleTimeMs = computedQuotas.values().asScala.map { perBrokerQuota =>
        perBrokerQuota.get(quotaType) match {
          case Some(quotaValue) =>
            // A value whose last report is older than the expiration window contributes no
            // throttle time and is removed here. The later passes therefore no longer see it.
            if (quotaValue.lastUsageReportTimestamp >= currentTimeMs - quotaConfig.quotasConsumptionExpirationTimeMs) {
              quotaValue.throttledTimeMs
            } else {
              // This quotaValue is stale, it should be removed here.
              perBrokerQuota.remove(quotaType)
              0.0
            }
          case None => 0.0
        }
      }.sum

      // Calculate average adjusted usage
      val adjustedAvgUsage = computedQuotas.values().asScala.map { perBrokerQuota =>
        perBrokerQuota.get(quotaType) match {
          case Some(quotaValue) => adjustedUsage(quotaValue, totalThrottleTimeMs)
          case None => 0.0
        }
      }.sum / computedQuotas.size()

      // Calculate total adjusted usage
      val totalAdjustedUsage = computedQuotas.values().asScala.map { perBrokerQuota =>
        perBrokerQuota.get(quotaType) match {
          case Some(quotaValue) => adjustedUsageWithAvgUsage(quotaValue, totalThrottleTimeMs, adjustedAvgUsage)
          case None => 0.0
        }
      }.sum

      (totalThrottleTimeMs, totalAdjustedUsage, adjustedAvgUsage)
    }

    // All three types are computed on every recompute, because the flex fanout branches need the
    // produce and fetch totals whichever type triggered the call.
    val (totalProduceThrottleTimeMs, totalProduceAdjustedUsage, avgProduceUsage) =
      computeThrottleTimeAndUsage(ClientQuotaType.PRODUCE.toString)
    val (totalFetchThrottleTimeMs, totalFetchAdjustedUsage, avgFetchUsage) =
      computeThrottleTimeAndUsage(ClientQuotaType.FETCH.toString)
    val (totalRequestRateThrottleTimeMs, totalRequestRateAdjustedUsage, avgRequestRateUsage) =
      computeThrottleTimeAndUsage(ClientQuotaType.REQUEST_RATE.toString)

    /**
     * Assigns the total quota to the brokers proportionally to their adjusted usage,
     * prioritizing the brokers with the higher usage. Each broker quota is capped at the max broker quota.
     * Below the lazy evaluation threshold every broker quota is reset to the max broker quota.
     */
    def recomputeDynamicQuota(quotaSnapshot: QuotaSnapshot,
                              totalUsage: Double,
                              totalThrottleTimeMs: Double,
                              avgUsage: Double): Unit = {
      val quotaType = quotaSnapshot.quotaType
      val maxBrokerQuota = quotaSnapshot.maxBrokerQuota
      val totalQuota = quotaSnapshot.totalQuota

      // At or below the lazy threshold, for example a threshold of 0.8 with a total quota of 100
      // and usage of 80 or less, every broker simply gets maxBrokerQuota and no proportional split
      // is done.
      if (totalUsage <= quotaConfig.quotasLazyEvaluationThreshold * totalQuota) {
        debug(s"Resetting $quotaType quotas to $maxBrokerQuota with totalUsage=$totalUsage," +
          s"lazyEvalThreshold=${quotaConfig.quotasLazyEvaluationThreshold},totalQuota=$totalQuota")
        computedQuotas.values().asScala.foreach { perBrokerQuotas =>
          perBrokerQuotas.get(quotaType).foreach(_.quota = maxBrokerQuota)
        }
        return
      }

      var remainingUsage = totalUsage
      var remainingQuota = totalQuota

      // Sorts brokers by descending adjusted usage. Brokers without this type get key 0 and are
      // skipped by the loop below.
      val sortedQuotas = computedQuotas.asScala.toSeq.sortBy { case (_, perBrokerQuotas) =>
        perBrokerQuotas.get(quotaType) match {
          case Some(quotaValue) =>
            -1 * adjustedUsageWithAvgUsage(quotaValue, totalThrottleTimeMs, avgUsage)
          case None => 0.0
        }
      }

      sortedQuotas.foreach { case (brokerId, perBrokerQuota) =>
        perBrokerQuota.get(quotaType).foreach { quotaValue =>
          val currentUsage = adjustedUsageWithAvgUsage(quotaValue, totalThrottleTimeMs, avgUsage)
          quotaValue.quota = if (remainingUsage > 0.0) {
            // Each broker takes its share of the quota that is still unassigned. For example, with
            // total 100, usages 60 and 40 and a max of 50, the first broker gets 60 capped to 50.
            // That leaves 50 of quota for 40 of usage, so the second broker gets 50.
            remainingQuota * (currentUsage / remainingUsage)
          } else {
            0.0
          }
          quotaValue.quota = math.min(quotaValue.quota, maxBrokerQuota)

          // Subtracting the capped amount passes any quota cut off by maxBrokerQuota on to the
          // brokers that follow.
          remainingQuota -= quotaValue.quota
          remainingUsage -= currentUsage
          debug(s"Computed new $quotaType quota of ${quotaValue.quota} for" +
            s" $quotaEntity with brokerId=$brokerId,remainingUsage=$remainingUsage,remainingQuota=$remainingQuota")
        }
      }
    }

    def isAboveFlexFanoutLazyEvaluationThreshold(): Boolean = {
      // Check if we are above threshold for flex fanout quotas
      val produceLazyEvaluationThreshold =
        quotaConfig.flexibleFanoutLazyEvaluationThreshold * produceQuotaSnapshot.totalQuota
      val fetchLazyEvaluationThreshold =
        quotaConfig.flexibleFanoutLazyEvaluationThreshold * fetchQuotaSnapshot.totalQuota

      debug(s"Produce total usage=$totalProduceAdjustedUsage, produce lazy evaluation threshold=$produceLazyEvaluationThreshold" +
        s", fetch total usage=$totalFetchAdjustedUsage, fetch lazy evaluation threshold=$fetchLazyEvaluationThreshold")
      // True if either produce or fetch adjusted usage has reached its own threshold.
      totalProduceAdjustedUsage >= produceLazyEvaluationThreshold || totalFetchAdjustedUsage >= fetchLazyEvaluationThreshold
    }

    // Recomputes only the type that triggered this call. Request-rate recomputation needs a
    // snapshot, and unknown types do nothing.
    def runDynamicQuota(): Unit = {
      quotaType match {
        case quotaTypeStr if quotaTypeStr == ClientQuotaType.PRODUCE.toString =>
          recomputeDynamicQuota(produceQuotaSnapshot, totalProduceAdjustedUsage,
            totalProduceThrottleTimeMs, avgProduceUsage)
        case quotaTypeStr if quotaTypeStr == ClientQuotaType.FETCH.toString =>
          recomputeDynamicQuota(fetchQuotaSnapshot, totalFetchAdjustedUsage,
            totalFetchThrottleTimeMs, avgFetchUsage)
        case quotaTypeStr if quotaTypeStr == ClientQuotaType.REQUEST_RATE.toString =>
          requestRateQuotaSnapshotOpt.foreach { requestRateQuotaSnapshot =>
            recomputeDynamicQuota(requestRateQuotaSnapshot, totalRequestRateAdjustedUsage,
              totalRequestRateThrottleTimeMs, avgRequestRateUsage)
          }
        case _ =>
      }
    }

    if (quotaConfig.flexibleFanoutEnabled) {
      // We first check if FlexFanout (Dedicated Bandwidth) is enabled.
      // For Dedicated Bandwidth, we need to compute the produce and fetch quotas based on proportion to usage
      FlexFanoutMode.forName(quotaConfig.flexibleFanoutMode) match {
        // Splits the single throughput quota between produce and fetch by their shares of usage.
        // For example, with produce 30, fetch 90 and a throughput quota of 200, produce gets 50
        // and fetch gets 150. These totals are written into the caller's snapshot objects.
        case FlexFanoutMode.TENANT_QUOTA if isAboveFlexFanoutLazyEvaluationThreshold() && totalThroughputQuota > 0 =>
          val totalThroughputAdjustedUsage = totalProduceAdjustedUsage + totalFetchAdjustedUsage
          val produceUsageRatio = totalProduceAdjustedUsage / totalThroughputAdjustedUsage
          val fetchUsageRatio = totalFetchAdjustedUsage / totalThroughputAdjustedUsage
          produceQuotaSnapshot.totalQuota = totalThroughputQuota * produceUsageRatio
          fetchQuotaSnapshot.totalQuota = totalThroughputQuota * fetchUsageRatio
          debug(s"Computed new $quotaType cluster quota due to flex fanout for $quotaEntity of" +
            s"produceQuota=${produceQuotaSnapshot.totalQuota}, fetchQuota=${fetchQuotaSnapshot.totalQuota}")
          recomputeDynamicQuota(produceQuotaSnapshot, totalProduceAdjustedUsage,
            totalProduceThrottleTimeMs, avgProduceUsage)
          recomputeDynamicQuota(fetchQuotaSnapshot, totalFetchAdjustedUsage,
            totalFetchThrottleTimeMs, avgFetchUsage)
        // Used when tenant-quota mode does not apply, whether because the mode differs, usage is
        // under the threshold or the throughput quota is not positive, and the manager enables
        // dynamic flex fanout for this entity.
        case _ if flexFanoutManager.isDynamicFlexFanoutQuotaEnabled(Some(quotaEntity)) &&
          isAboveFlexFanoutLazyEvaluationThreshold() =>
          // If Shared Bandwidth Flex Fanout is enabled and if the usage is above the lazy evaluation threshold,
          // we will set the cluster wide aggregate quota to the max possible Flex Fanout quota available.
          // Since the total fanout requirement differs for each tenant, we need to compute the max possible quota
          // with the FF ratio of each given tenant, keeping part of it as a reserved buffer.

          // The total fanout ratio of the given tenant, calculated as fetch/produce. When produce
          // usage is zero, a fixed large ratio replaces the division so no division by zero occurs.
          val totalFanoutRatio = if (totalProduceAdjustedUsage == 0) 2.147483644E9 else
            totalFetchAdjustedUsage / totalProduceAdjustedUsage
          // The Quota percentage that is offered to the tenants, while keeping the rest as a buffer.
          val tenantQuotaPortion = 1 - quotaConfig.flexibleFanoutQuotaReservationBuffer
          val (maxProduceFFQuota, maxFetchFFQuota) =
            flexFanoutManager.getFlexFanoutLimits(totalFanoutRatio)
          // The cluster total is the per-broker limit, reduced by the buffer, times the broker
          // count. For example, a limit of 10, a buffer of 0.2 and 3 brokers give 24. The
          // unreduced limit becomes the per-broker cap.
          produceQuotaSnapshot.totalQuota = maxProduceFFQuota * tenantQuotaPortion * computedQuotas.size()
          fetchQuotaSnapshot.totalQuota = maxFetchFFQuota * tenantQuotaPortion * computedQuotas.size()
          produceQuotaSnapshot.maxBrokerQuota = maxProduceFFQuota
          fetchQuotaSnapshot.maxBrokerQuota = maxFetchFFQuota
          debug(s"Computed new $quotaType cluster quota due to flex fanout for $quotaEntity of" +
            s" produceClusterWideQuota=${produceQuotaSnapshot.totalQuota}" +
            s", fetchClusterWideQuota=${fetchQuotaSnapshot.totalQuota}" +
            s", maxBrokerProduceQuota=${produceQuotaSnapshot.maxBrokerQuota}" +
            s", maxBrokerFetchQuota=${fetchQuotaSnapshot.maxBrokerQuota}" +
            s" with fanoutRatio=$totalFanoutRatio, tenantQuotaPortion=$tenantQuotaPortion")
          recomputeDynamicQuota(produceQuotaSnapshot, totalProduceAdjustedUsage,
            totalProduceThrottleTimeMs, avgProduceUsage)
          recomputeDynamicQuota(fetchQuotaSnapshot, totalFetchAdjustedUsage,
            totalFetchThrottleTimeMs, avgFetchUsage)
        // Otherwise, we compute the dynamic quotas taking into account the total usage
        case _ =>
          runDynamicQuota()
      }
    } else {
      runDynamicQuota()
    }

    // Only the triggering type is stamped, even when the flex fanout branches also recomputed the
    // other type.
    lastRecomputedTimeMs.put(quotaType, currentTimeMs)
  }

  def computedQuotasString(): String = {
    // Returns early when there are no brokers, because deleteCharAt below removes the trailing
    // comma and needs at least one appended entry.
    if (computedQuotas.isEmpty) ""
    else {
      val res: StringBuilder = new StringBuilder()
      computedQuotas.asScala.foreach { case (broker, perBrokerQuotas) =>
        res.append(s"{broker=$broker,perBrokerQuotas=$perBrokerQuotas},")
      }
      res.deleteCharAt(res.length - 1).toString()
    }
  }

  override def toString(): String = {
    // Prints the entity's types rather than the whole entity, along with the per-broker quota
    // maps.
    s"QuotaEntry(quotaEntity=${quotaEntity.entityTypes.toString()}, computedQuotas=(${computedQuotasString()})" +
      s", lastUpdatedTimestamp=$lastUpdatedTimestamp)"
  }
}

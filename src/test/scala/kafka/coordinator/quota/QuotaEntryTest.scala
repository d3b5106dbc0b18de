/*
 * Checks QuotaEntry's recompute rules through the report helper, which feeds one consumption with
 * caller-chosen config, snapshots, manager and timing maps. The tests cover splitting a total by
 * usage with per-broker caps, the recompute interval, the lazy threshold, throttle and min-usage
 * adjustments, expiry of stale brokers, and request-rate and unknown types. They also cover both
 * flex fanout modes, the direct setters, the timing maps, the lock and the string forms. Each test
 * builds its own entry, and timestamps are passed in explicitly so that interval and expiry checks
 * do not depend on a clock.
 */
package kafka.coordinator.quota

import kafka.server.FlexFanoutQuotaManager
import org.apache.kafka.server.config.FlexFanoutMode
import org.apache.kafka.server.quota.ClientQuotaType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.{ByteArrayOutputStream, PrintStream}
import java.util.concurrent.{CountDownLatch, TimeUnit}

class QuotaEntryTest {

  private val Produce = ClientQuotaType.PRODUCE.toString
  private val Fetch = ClientQuotaType.FETCH.toString
  private val RequestRate = ClientQuotaType.REQUEST_RATE.toString

  private val entity = QuotaEntity(Map("user" -> "alice"))
  /**
   * This manager enables no entity, so flex fanout never rewrites snapshots unless a test passes
   * another manager.
   */
  private val noFlexFanout = new FlexFanoutQuotaManager(150.0, Set.empty)
  /**
   * Min usage is 0 and flex fanout is off, so the default tests see plain usage-proportional
   * splits.
   */
  private val baseConfig = QuotaCoordinatorConfig(
    quotasRecomputeIntervalMs = 1000L,
    quotasConsumptionExpirationTimeMs = 30000L,
    quotaComputingUsageAdjustment = 0.5,
    quotaDynamicAdjustmentMinUsage = 0.0,
    quotasLazyEvaluationThreshold = 0.8,
    enableBrokerReportMinUsageMode = false,
    flexibleFanoutEnabled = false,
    flexibleFanoutMode = "",
    flexibleFanoutLazyEvaluationThreshold = 0.8,
    flexibleFanoutQuotaReservationBuffer = 0.2)

  /**
   * Scala evaluates default arguments on every call, so each report gets new snapshots and a
   * rewrite by flex fanout never leaks into a later call. The default produce snapshot is a total
   * of 100 with a cap of 50, and fetch is 200 with a cap of 120.
   */
  private def report(entry: QuotaEntry, brokerId: Int, quotaType: String, usage: Double, timeMs: Long,
                     throttledTimeMs: Double = 0.0,
                     config: QuotaCoordinatorConfig = baseConfig,
                     produce: QuotaSnapshot = QuotaSnapshot(Produce, 100.0, 50.0),
                     fetch: QuotaSnapshot = QuotaSnapshot(Fetch, 200.0, 120.0),
                     requestRate: Option[QuotaSnapshot] = None,
                     throughputQuota: Double = 0.0,
                     manager: FlexFanoutQuotaManager = noFlexFanout,
                     quotaUpdateTimeNs: Map[String, Long] = Map.empty,
                     saturatedTimeNs: Map[String, Long] = Map.empty): Unit =
    entry.updateConsumptionAndRecomputeQuotas(config, brokerId,
      QuotaConsumption(quotaType, usage, throttledTimeMs), produce, fetch, requestRate,
      throughputQuota, manager, timeMs, quotaUpdateTimeNs, saturatedTimeNs)

  private def quota(entry: QuotaEntry, brokerId: Int, quotaType: String): Double =
    entry.computedQuotas.get(brokerId)(quotaType).quota

  /**
   * At time 2000, usages of 60 and 40 over a total of 100 give shares of 60 and 40. Broker 1 is
   * capped at 50 and its extra 10 goes to broker 2, so each broker gets 50.
   */
  @Test
  def splitsTotalQuotaByUsageCappingEachBrokerAndPassingOnTheRest(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    report(entry, 1, Produce, 60.0, 0L)
    report(entry, 2, Produce, 40.0, 2000L)
    assertEquals(50.0, quota(entry, 1, Produce))
    assertEquals(50.0, quota(entry, 2, Produce))
    assertEquals(100.0, entry.totalQuotas(Produce).quota)
    assertEquals(100.0, entry.totalQuotas(Produce).usage)
    assertEquals(2000L, entry.lastUpdatedTimestamp)
  }

  /**
   * The reports at 0 and 500 are each the first of their type, so both recompute. The produce
   * report at 1000 is exactly one interval after the last produce recompute and does not
   * recompute, while the one at 1001 does.
   */
  @Test
  def recomputesTheFirstReportOfATypeThenAtMostOncePerInterval(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    report(entry, 1, Produce, 60.0, 0L)
    assertEquals(50.0, quota(entry, 1, Produce))
    report(entry, 1, Fetch, 100.0, 500L)
    assertEquals(120.0, quota(entry, 1, Fetch))
    report(entry, 2, Produce, 40.0, 1000L)
    assertEquals(0.0, quota(entry, 2, Produce))
    report(entry, 2, Produce, 40.0, 1001L)
    assertEquals(50.0, quota(entry, 2, Produce))
  }

  /**
   * Usages of 50 and 30 sum to 80, which is 0.8 of the 100 total and not above the threshold, so
   * each broker gets the full cap of 70 instead of a share.
   */
  @Test
  def givesEveryBrokerMaxQuotaAtOrBelowTheLazyThreshold(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    report(entry, 1, Produce, 50.0, 0L, produce = QuotaSnapshot(Produce, 100.0, 70.0))
    report(entry, 2, Produce, 30.0, 2000L, produce = QuotaSnapshot(Produce, 100.0, 70.0))
    assertEquals(70.0, quota(entry, 1, Produce))
    assertEquals(70.0, quota(entry, 2, Produce))
  }

  @Test
  def raisesThrottledUsageByShareOfThrottleTimeWithAFloor(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    // Setting the cap equal to the total keeps caps from binding, so the result shows only the
    // throttle adjustment.
    val produce = QuotaSnapshot(Produce, 100.0, 100.0)
    report(entry, 1, Produce, 100.0, 0L, throttledTimeMs = 90.0, produce = produce)
    report(entry, 2, Produce, 100.0, 2000L, throttledTimeMs = 10.0, produce = produce)
    // Broker 1: 100 * (1 + 0.5 * 90 / 100) = 145; broker 2: 100 * (1 + max(0.2, 0.05)) = 120.
    assertEquals(100.0 * 145 / 265, quota(entry, 1, Produce), 1e-9)
    assertEquals(100.0 * 120 / 265, quota(entry, 2, Produce), 1e-9)
  }

  @Test
  def raisesIdleBrokerToMinUsageUnlessBrokerReportMinUsageMode(): Unit = {
    def quotas(config: QuotaCoordinatorConfig): (Double, Double) = {
      val entry = new QuotaEntry(entity, 0L)
      val produce = QuotaSnapshot(Produce, 100.0, 100.0)
      report(entry, 1, Produce, 90.0, 0L, config = config, produce = produce)
      report(entry, 2, Produce, 0.0, 2000L, config = config, produce = produce)
      (quota(entry, 1, Produce), quota(entry, 2, Produce))
    }
    // Idle broker 2 is raised to a usage of 10, so adjusted usages of 90 and 10 split the 100
    // total. In broker-report min-usage mode, broker 2 stays at 0, and broker 1's full share of
    // 100 fits its cap.
    val minUsageConfig = baseConfig.copy(quotaDynamicAdjustmentMinUsage = 10.0)
    assertEquals((90.0, 10.0), quotas(minUsageConfig))
    assertEquals((100.0, 0.0), quotas(minUsageConfig.copy(enableBrokerReportMinUsageMode = true)))
  }

  @Test
  def dropsBrokersWhoseLastReportExpired(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    // Broker 1's report at time 0 is 5000 ms old when broker 2 reports, which exceeds the 3000 ms
    // expiry, so it is dropped. Broker 2 then holds all of the usage and gets all 100.
    val config = baseConfig.copy(quotasConsumptionExpirationTimeMs = 3000L)
    val produce = QuotaSnapshot(Produce, 100.0, 100.0)
    report(entry, 1, Produce, 60.0, 0L, config = config, produce = produce)
    report(entry, 2, Produce, 90.0, 5000L, config = config, produce = produce)
    assertFalse(entry.computedQuotas.get(1).contains(Produce))
    assertEquals(100.0, quota(entry, 2, Produce))
  }

  /**
   * Without a request-rate snapshot, reports of that type are only stored and their quotas stay 0.
   * With the snapshot, the usages of 10 and 10 total 20, which is under 0.8 of 50, so both brokers
   * get the cap of 30. An unknown type such as BYTES is stored but never gets a quota.
   */
  @Test
  def recomputesRequestRateOnlyWithItsSnapshotAndUnknownTypesNever(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    report(entry, 1, RequestRate, 10.0, 0L)
    assertEquals(0.0, quota(entry, 1, RequestRate))
    assertEquals(0.0, entry.totalQuotas(RequestRate).quota)
    report(entry, 2, RequestRate, 10.0, 2000L, requestRate = Some(QuotaSnapshot(RequestRate, 50.0, 30.0)))
    assertEquals(30.0, quota(entry, 1, RequestRate))
    assertEquals(30.0, quota(entry, 2, RequestRate))
    assertEquals(50.0, entry.totalQuotas(RequestRate).quota)
    report(entry, 1, "BYTES", 10.0, 3000L)
    assertEquals(0.0, quota(entry, 1, "BYTES"))
  }

  @Test
  def tenantQuotaModeSplitsThroughputQuotaByProduceAndFetchUsage(): Unit = {
    val config = baseConfig.copy(flexibleFanoutEnabled = true,
      flexibleFanoutMode = FlexFanoutMode.TENANT_QUOTA.toString)
    val entry = new QuotaEntry(entity, 0L)
    // The first report is made without a throughput quota, so only the fetch report below rewrites
    // the snapshots.
    report(entry, 1, Produce, 30.0, 0L, config = config)
    val produce = QuotaSnapshot(Produce, 30.0, 40.0)
    val fetch = QuotaSnapshot(Fetch, 90.0, 160.0)
    // Produce usage is 30 and fetch usage is 90, so produce gets 30 of 120, a quarter of the 200
    // throughput: 50 for produce and 150 for fetch. Against those totals, each broker's usage is
    // 0.6 of its total, which is under the 0.8 threshold, so it gets its cap of 40 or 160.
    report(entry, 1, Fetch, 90.0, 0L, config = config, produce = produce, fetch = fetch, throughputQuota = 200.0)
    assertEquals(50.0, produce.totalQuota)
    assertEquals(150.0, fetch.totalQuota)
    assertEquals(40.0, quota(entry, 1, Produce))
    assertEquals(160.0, quota(entry, 1, Fetch))

    // Without a throughput quota the snapshots are left as they are.
    val untouched = QuotaSnapshot(Produce, 30.0, 40.0)
    // The default throughput quota is 0, which is the case where tenant-quota mode leaves the
    // snapshots unchanged.
    report(entry, 1, Produce, 30.0, 2000L, config = config, produce = untouched, fetch = QuotaSnapshot(Fetch, 90.0, 160.0))
    assertEquals(30.0, untouched.totalQuota)
  }

  @Test
  def sharedBandwidthModeTakesQuotasFromTheManagersLimitsLessTheBuffer(): Unit = {
    val config = baseConfig.copy(flexibleFanoutEnabled = true,
      flexibleFanoutMode = FlexFanoutMode.SHARED_BANDWIDTH.toString)
    // This manager enables alice, so shared-bandwidth mode applies to this entity.
    val manager = new FlexFanoutQuotaManager(150.0, Set(entity))
    val entry = new QuotaEntry(entity, 0L)
    report(entry, 1, Produce, 50.0, 0L, config = config, manager = manager)
    val produce = QuotaSnapshot(Produce, 10.0, 10.0)
    val fetch = QuotaSnapshot(Fetch, 10.0, 10.0)
    report(entry, 1, Fetch, 100.0, 0L, config = config, produce = produce, fetch = fetch, manager = manager)
    // Fanout ratio 2 gives limits of 50 and 100; 80% of them times one broker are the totals.
    assertEquals(40.0, produce.totalQuota, 1e-9)
    assertEquals(80.0, fetch.totalQuota, 1e-9)
    // The caps become the manager's per-broker limits. Because usage exceeds each new total, the
    // one broker takes the whole total.
    assertEquals(50.0, produce.maxBrokerQuota, 1e-9)
    assertEquals(100.0, fetch.maxBrokerQuota, 1e-9)
    assertEquals(40.0, quota(entry, 1, Produce), 1e-9)
    assertEquals(80.0, quota(entry, 1, Fetch), 1e-9)

    // An entity that the manager does not enable keeps the caller's quotas.
    val otherEntry = new QuotaEntry(QuotaEntity(Map("user" -> "bob")), 0L)
    val otherFetch = QuotaSnapshot(Fetch, 10.0, 10.0)
    report(otherEntry, 1, Fetch, 100.0, 0L, config = config, fetch = otherFetch, manager = manager)
    assertEquals(10.0, otherFetch.totalQuota)
    assertEquals(10.0, quota(otherEntry, 1, Fetch))
  }

  /**
   * The only report is a fetch report, so produce usage is 0. The test expects the produce cap to
   * be near 0 and the fetch cap near the full 150, within a tolerance of 1e-6.
   */
  @Test
  def sharedBandwidthModeWithoutProduceUsageGivesAlmostAllToFetch(): Unit = {
    val config = baseConfig.copy(flexibleFanoutEnabled = true,
      flexibleFanoutMode = FlexFanoutMode.SHARED_BANDWIDTH.toString)
    val produce = QuotaSnapshot(Produce, 10.0, 10.0)
    val fetch = QuotaSnapshot(Fetch, 10.0, 10.0)
    report(new QuotaEntry(entity, 0L), 1, Fetch, 100.0, 0L, config = config, produce = produce, fetch = fetch,
      manager = new FlexFanoutQuotaManager(150.0, Set(entity)))
    assertEquals(0.0, produce.maxBrokerQuota, 1e-6)
    assertEquals(150.0, fetch.maxBrokerQuota, 1e-6)
  }

  @Test
  def unknownFlexFanoutModeFailsTheRecompute(): Unit = {
    val config = baseConfig.copy(flexibleFanoutEnabled = true, flexibleFanoutMode = "UNKNOWN")
    // The unknown mode name reaches FlexFanoutMode.forName, and its NoSuchElementException
    // propagates out of the report.
    assertThrows(classOf[NoSuchElementException], () => report(new QuotaEntry(entity, 0L), 1, Produce, 60.0, 0L, config = config))
  }

  /**
   * updateConsumption stores usage without recomputing. The total moves by each change in a
   * broker's usage: 30, then 50 after broker 1 goes from 30 to 50, then 60 after broker 2 adds 10.
   * The broker's quota stays 0.
   */
  @Test
  def updateConsumptionMovesTheTotalByTheChangeInBrokerUsage(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    entry.updateConsumption(1, QuotaConsumption(Produce, 30.0, 0.0), 0L)
    entry.updateConsumption(1, QuotaConsumption(Produce, 50.0, 0.0), 10L)
    entry.updateConsumption(2, QuotaConsumption(Produce, 10.0, 0.0), 20L)
    assertEquals(60.0, entry.totalQuotas(Produce).usage)
    assertEquals(20L, entry.totalQuotas(Produce).lastUsageReportTimestamp)
    assertEquals(50.0, entry.computedQuotas.get(1)(Produce).usage)
    assertEquals(0.0, quota(entry, 1, Produce))
  }

  @Test
  def setsBrokerAndTotalValuesByHand(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    entry.putQuotaValue(1, Produce, new QuotaValue(quota = 5.0))
    assertEquals(5.0, quota(entry, 1, Produce))
    // The test expects two additions of a usage of 30 to leave both the total usage and the total
    // quota at 60.
    entry.addToTotalQuotaValue(Produce, new QuotaValue(usage = 30.0))
    entry.addToTotalQuotaValue(Produce, new QuotaValue(usage = 30.0))
    assertEquals(60.0, entry.totalQuotas(Produce).usage)
    assertEquals(60.0, entry.totalQuotas(Produce).quota)
  }

  @Test
  def recordsQuotaUpdateAndSaturatedTimesPerType(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    report(entry, 1, Produce, 60.0, 0L, quotaUpdateTimeNs = Map(Produce -> 7L), saturatedTimeNs = Map(Fetch -> 9L))
    // This report passes no saturated time, yet the earlier FETCH value of 9 is still expected, so
    // an empty map leaves stored times in place. A type that was never recorded returns the
    // default given by the caller.
    report(entry, 1, Produce, 60.0, 100L, quotaUpdateTimeNs = Map(Produce -> 8L))
    assertEquals(8L, entry.lastQuotaUpdateTimeNs(Produce, -1L))
    assertEquals(-1L, entry.lastQuotaUpdateTimeNs(Fetch, -1L))
    assertEquals(9L, entry.lastSaturatedTimeNs(Fetch, -1L))
  }

  @Test
  def inLockKeepsOtherCallersOutUntilItReturns(): Unit = {
    val entry = new QuotaEntry(entity, 0L)
    val otherEntered = new CountDownLatch(1)
    // The other thread counts down only once it gets the entry's lock.
    val other = new Thread(() => entry.inLock(otherEntered.countDown()))
    val result = entry.inLock {
      other.start()
      // The other thread is started while this thread holds the lock, so it cannot enter within
      // 100 ms. Once inLock returns 42 and releases the lock, it enters within 5 seconds.
      assertFalse(otherEntered.await(100, TimeUnit.MILLISECONDS))
      42
    }
    assertEquals(42, result)
    assertTrue(otherEntered.await(5, TimeUnit.SECONDS))
  }

  @Test
  def describesTheEntry(): Unit = {
    val entry = new QuotaEntry(entity, 5L)
    // With no brokers, computedQuotas prints as empty parentheses, and the timestamp passed to the
    // constructor appears as lastUpdatedTimestamp.
    assertEquals("QuotaEntry(quotaEntity=Map(user -> alice), computedQuotas=(), lastUpdatedTimestamp=5)", entry.toString)
    entry.putQuotaValue(1, Produce, new QuotaValue(quota = 5.0))
    assertEquals("{broker=1,perBrokerQuotas=HashMap(PRODUCE -> QuotaValue(quota=5.0, usage=0.0, " +
      "throttledTimeMs=0.0, lastUsageReportTimestamp=0))}", entry.computedQuotasString())
  }

  @Test
  def recomputeWritesADebugTrace(): Unit = {
    val err = new ByteArrayOutputStream()
    val systemErr = System.err
    // System.err is swapped for the duration of one report and restored in finally, so a failing
    // report does not leave later tests writing into the buffer.
    System.setErr(new PrintStream(err, true))
    try report(new QuotaEntry(entity, 0L), 1, Produce, 60.0, 0L)
    finally System.setErr(systemErr)
    // The expected trace carries the entity in its prefix and names the quota type being
    // recomputed.
    assertTrue(err.toString.contains(s"[QuotaEntry quotaEntity=$entity]: Recomputing PRODUCE quotas"), err.toString)
  }
}

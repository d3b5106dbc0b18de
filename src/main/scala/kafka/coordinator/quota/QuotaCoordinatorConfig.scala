package kafka.coordinator.quota

/**
 * The settings that QuotaEntry reads when it folds in reports and recomputes quotas.
 */
case class QuotaCoordinatorConfig(quotasRecomputeIntervalMs: Long,
                                  quotasConsumptionExpirationTimeMs: Long,
                                  quotaComputingUsageAdjustment: Double,
                                  quotaDynamicAdjustmentMinUsage: Double,
                                  quotasLazyEvaluationThreshold: Double,
                                  enableBrokerReportMinUsageMode: Boolean,
                                  flexibleFanoutEnabled: Boolean,
                                  flexibleFanoutMode: String,
                                  flexibleFanoutLazyEvaluationThreshold: Double,
                                  flexibleFanoutQuotaReservationBuffer: Double)

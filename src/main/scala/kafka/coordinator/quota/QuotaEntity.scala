package kafka.coordinator.quota

/**
 * A client quota entity: entity type to entity name, for example Map("user" -> "alice").
 */
case class QuotaEntity(entityTypes: Map[String, String])

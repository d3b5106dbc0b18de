package org.apache.kafka.server.quota

/**
 * The kinds of client quota. Each value's toString is its name, which keys the quota maps.
 */
object ClientQuotaType extends Enumeration {
  val PRODUCE, FETCH, REQUEST_RATE = Value
}

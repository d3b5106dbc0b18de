package kafka.utils

import org.slf4j.{Logger, LoggerFactory}

/**
 * Logs through an slf4j Logger named after the class, prefixing every message with logIdent.
 */
trait Logging {

  protected var logIdent: String = ""

  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)

  def debug(msg: => String): Unit = {
    if (logger.isDebugEnabled)
      logger.debug(logIdent + msg)
  }
}

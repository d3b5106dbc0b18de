package kafka.utils

import java.util.concurrent.locks.Lock

object CoreUtils {

  /**
   * Runs fun while holding lock, and releases the lock even when fun throws.
   */
  def inLock[T](lock: Lock)(fun: => T): T = {
    lock.lock()
    try {
      fun
    } finally {
      lock.unlock()
    }
  }
}

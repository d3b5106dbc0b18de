/*
 * Runs the example on two scripted produce reports and checks that it prints one line per report,
 * with the second line holding both brokers' quotas.
 */
package kafka.coordinator.quota

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.{ByteArrayOutputStream, StringReader}

class QuotaEntryExampleTest {

  @Test
  def printsTheEntryAfterEachReport(): Unit = {
    val out = new ByteArrayOutputStream()
    // The second report arrives 1500 ms after the first, which is past the 1000 ms interval, so it
    // recomputes. Usages of 60 and 40 then split the 100 total into 60 and 40, within the 60 cap.
    Console.withIn(new StringReader("1 PRODUCE 60 0 1000\n2 PRODUCE 40 0 2500\n")) {
      Console.withOut(out) {
        QuotaEntryExample.main(Array.empty)
      }
    }
    val lines = out.toString.linesIterator.toSeq
    assertEquals(2, lines.size)
    // The printed entry contains each broker's per-type values, so the quota can be matched as
    // text.
    assertTrue(lines(1).contains("{broker=1,perBrokerQuotas=HashMap(PRODUCE -> QuotaValue(quota=60.0"), lines(1))
    assertTrue(lines(1).contains("{broker=2,perBrokerQuotas=HashMap(PRODUCE -> QuotaValue(quota=40.0"), lines(1))
  }
}

/*
 * Runs ExamplePair and checks that only 0_1 is written. It comes from two lines whose middle field
 * is set, while null, blank and missing fields drop their lines.
 */
package com.miroro.uid

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

class ExamplePairTest {
  @Test def writesNewNamesWhoseNamesAreBothSet(): Unit = {
    val out = dir() + "out"
    run(ExamplePair.main, file("1|11_1|0_1", "2|12_2|0_1", "3|null|0_3", "4| |0_4", "5|13_5"), "unused", out)
    assertEquals(Seq("0_1"), lines(out))
  }
}

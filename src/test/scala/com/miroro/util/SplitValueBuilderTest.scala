/*
 * Checks with JUnit that SplitValueBuilder joins values with a separator, flattening arrays and
 * writing null as "null".
 */
package com.miroro.util

import org.junit.Assert._
import org.junit.Test

class SplitValueBuilderTest {
  @Test def buildDropsOnlyTheTrailingSeparator(): Unit = {
    val b = new SplitValueBuilder().add("a|b").add(1).add(Array[Long](2L, 3L)).add("")
    // The trailing empty value leaves "...3||", and build removes just one "|".
    assertEquals("a|b|1|2|3|", b.build())
    assertEquals("a|b|1|2|3||", b.buildWithLast())
    b.clear()
    assertEquals("", b.build())
    assertEquals("x", b.add("x").build())
    assertEquals("x::y::null", new SplitValueBuilder("::").add(Array[Object]("x", "y", null)).build())
  }
}

package com.miroro.uid

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

class UidUpdateTest {
  @Test def newUidIsOldPrefixPlusMd5OfTheId(): Unit = {
    val out = dir() + "out"
    run(UidUpdate.main, file("a|01_x|01_x", "b|07_y|07_z"), out, "01,07")
    // md5("a") = 0cc175b9c0f1b6a831c399e269772661; b's third field matches no second field
    assertEquals(Seq("a|01_0cc175b9c0f1b6a8|01_0cc175b9c0f1b6a8"), lines(out))
  }
}

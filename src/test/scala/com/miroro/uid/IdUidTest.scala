/*
 * Checks that ID_UID rekeys each uid~id~type line by its id, and that id_to_uid returns failed
 * when given an empty first argument and a null third.
 */
package com.miroro.uid

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

class IdUidTest {
  @Test def idToUidKeysEachUidByItsId(): Unit = {
    val out = dir() + "out"
    run(ID_UID.main, file("1|u1~id9~phone", "2|u1~id7~userid"), out)
    assertEquals(Seq("(id7,(uid:u1,type:userid))", "(id9,(uid:u1,type:phone))"), lines(out))
    assertEquals("failed", ID_UID.id_to_uid("", out, null))
  }
}

/*
 * Runs the analysis jobs that print their results, capturing stdout through run, and checks each
 * printed line as a sorted set of its space-separated rows. Some tests also read the files the
 * jobs save at fixed paths, which are deleted first.
 */
package com.miroro.uid

import java.io.File

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

/** The analysis jobs print one line per result, its rows separated by spaces. */
class PrintedResultsTest {
  private def printed(main: Array[String] => Unit, args: String*): Seq[Seq[String]] =
    run(main, args: _*).linesIterator.map(_.split(" ").toSeq.sorted).toSeq

  private val orders = file("u1|2|100.0", "u2|1|20.5", "u3|3|5.0")

  @Test def uidDuPrintsHowManyIdsOccurHowOften(): Unit = {
    delete(new File("/user/user0001/wj/who"))
    // Duplicate pairs count once. a has two partners and b one, giving (1,1) and (2,1), and x and
    // y likewise. c and d have one partner each, and z has two.
    assertEquals(Seq(Seq("(1,1)", "(2,1)"), Seq("(1,1)", "(2,1)"), Seq("(1,2)"), Seq("(2,1)")),
      printed(UidDu.main, file("a|x", "a|y", "b|x", "a|x"), file("c|z", "d|z")))
  }

  @Test def uidDu2PrintsTheShareOfDistinctIds(): Unit = {
    Seq("fenmu2", "fenzi2").foreach(d => delete(new File("/user/hdfsuser/wj/" + d)))
    assertEquals(Seq(Seq("1.0"), Seq("0.8")), printed(UidDu2.main, file("a|1", "b|1", "c|1"), file("A|1", "d|1")))
  }

  @Test def uidOrderAll2PrintsBucketsAndRanksBillsByAmount(): Unit = {
    Seq("20190123_sorted", "20190123_sorted_res").foreach(d => delete(new File("/user/sampleuser/work/" + d)))
    // Ranks follow the order count, not the amount: u2 with 1 order ranks 0 and u3 with 3 ranks 2.
    // All of them fall in bucket 0, and the 6 orders total 125.5.
    assertEquals(Seq(Seq("(0,6)"), Seq("(0,1)", "(0,3)"), Seq("(0,3)"), Seq("(0,125.5)"),
      Seq("(((u1,100.0),2),1)", "(((u2,20.5),1),0)", "(((u3,5.0),3),2)")), printed(UidOrderAll2.main, orders))
    assertEquals(Seq("(0,125.5)"), lines("/user/sampleuser/work/20190123_sorted_res"))
    assertTrue(lines("/user/sampleuser/work/20190123_sorted").contains("(((u1,100.0),2),1)"))
  }

  @Test def uidOrderAll3PrintsOrderAndBillGroups(): Unit = {
    Seq("20190122_total_order", "20190122_total_bill").foreach(d => delete(new File("/user/analyst/data/" + d)))
    assertEquals(Seq(Seq("(0,6)"), Seq("(0,125.5)")), printed(UidOrderAll3.main, orders))
    // The saved total sits under key 1, while the printed one uses 0.
    assertEquals(Seq("(1,6)"), lines("/user/analyst/data/20190122_total_order"))
  }

  @Test def codeTestPrintsValuesSummedPerKey(): Unit =
    // The null and empty values are skipped, so k sums 1.5 + 2.25 = 3.75.
    assertEquals(Seq(Seq("(j,7)", "(k,3.75)"), Seq("2.55")), printed(CodeTest.main, file("k|1.5", "k|null", "k|", "k|2.25", "j|7")))

  @Test def test2PrintsTheRewrittenVertices(): Unit = {
    delete(new File("/user/demo_user/uid"))
    write("/user/demo_user/uid/vertices1", "[1,u000000001,id1,userid]")
    // The bracketed vertex line is rewritten to index, comma, then the rest joined by ~.
    assertEquals(Seq(Seq("1,u000000001~id1~userid")), printed(test2.main))
  }
}

/*
 * Runs the id-joining jobs on small pair and name files and checks their outputs. It also calls
 * E2Join's two step helpers directly.
 */
package com.miroro.uid

import java.io.File

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

class IdJoinJobsTest {
  @Test def e2JoinGivesEachGroupItsSmallestName(): Unit = {
    val out = dir() + "uid"
    run(E2Join.main, file("a|b", "b|c", "d|e", "x|"), file("a|n3", "b|n2", "c|n1", "d|n5", "e|n4", "e|n6", "f|n9", "f|n8"), out, "2")
    // a-b-c and d-e form the two groups, so each line gains n1 or n4. f has no edge and takes the
    // smaller of its own names.
    assertEquals(Seq("a|n3|n1", "b|n2|n1", "c|n1|n1", "d|n5|n4", "e|n4|n4", "e|n6|n4", "f|n8|n8", "f|n9|n8"), lines(out))
  }

  @Test def e2JoinMovesTheSmallerNameAcrossAnEdge(): Unit = {
    // dedupeMap gives the smaller name to the id that holds the larger one.
    assertEquals(("a", "n1"), E2Join.dedupeMap((("a", "n2"), ("b", "n1"))))
    assertEquals(("b", "n1"), E2Join.dedupeMap((("a", "n1"), ("b", "n2"))))
    // updateE2 keeps n3 unless the joined name is smaller.
    assertEquals((("b", "n2"), ("a", "n1")), E2Join.updateE2(("a", ("n3|b|n2", Some("n1")))))
    assertEquals((("b", "n2"), ("a", "n3")), E2Join.updateE2(("a", ("n3|b|n2", Some("n5")))))
    assertEquals((("b", "n2"), ("a", "n3")), E2Join.updateE2(("a", ("n3|b|n2", None))))
  }

  @Test def initialGivesNewIdsA9NameAndEachIdItsSmallestName(): Unit = {
    val out = dir() + "init"
    run(initial.main, file("a|s1|0_12", "b|s2|0_5"), file("a|x", "c|y", "null|z", " |w"), out)
    val found = lines(out)
    assertEquals(4, found.size)
    // c is absent from the first file, so it gets a new 9_ name that also serves as its uid, as
    // the backreference checks. The null and blank ids are dropped.
    Seq("a\\|9_\\d+\\|0_12", "a\\|s1\\|0_12", "b\\|s2\\|0_5", "c\\|(9_\\d+)\\|\\1").zip(found).foreach { case (p, l) => assertTrue(l, l.matches(p)) }
  }

  @Test def idReduceKeepsTheSmallestNamePerId(): Unit = {
    val out = dir()
    run(IdReduce.main, file("a|n2", "a|n1", "b|n3"), out, "20190121")
    assertEquals(Seq("(a,n1)", "(b,n3)"), lines(out + "20190121"))
  }

  @Test def uidJoinLooksUpEachIdsUid(): Unit = {
    val out = dir() + "join"
    run(UidJoin.main, file("a|u1"), file("a|s1", "b|s2"), out)
    assertEquals(Seq("a|s1|u1", "b|s2|NA"), lines(out))
  }

  @Test def uidConvKeepsPairsTouchingAKnownId(): Unit = {
    val out = dir() + "conv"
    // Pairs that touch a are kept; the one-sided line and the three-field line are dropped.
    run(UidConv.main, file("a|b", "c|a", "c|d", "a|", "a|b|c"), file("v|a"), out)
    assertEquals(Seq("(a,b)", "(c,a)"), lines(out))
  }

  @Test def jdPairIdFilterDropsIdsInMoreThan15Pairs(): Unit = {
    val out = dir()
    run(JdPairIdFilter.main, file((1 to 16).map("h|p" + _) ++ Seq("x|y", "x|y", "z|"): _*), file("h|11_1", "x|11_2"), out + "v", out + "p")
    // h's 16 pairs drop h and its pair lines, while the duplicate x|y counts only once.
    assertEquals(((1 to 16).map(i => s"p$i|NA|1") ++ Seq("x|11_2|1", "y|NA|1")).sorted, lines(out + "v"))
    assertEquals(Seq("x|y"), lines(out + "p"))
  }

  @Test def filterJDKeepsIdsInAtMost15Pairs(): Unit = {
    val base = "/user/sparkjob/day20181226/"
    delete(new File(base))
    val pairs = file(Seq("pin1|ph1") ++ (1 to 16).map("pin2|ph" + _): _*)
    val pins = file("pin1|v1", "pin2|v2", "pin3|v3")
    val phones = file("ph1|w1", "ph9|w9", "phX|wx")
    run(FilterJD.main, pairs, pins, pairs, phones, pins, phones)
    val kept = Seq(Seq("pin1|v1"), Seq("pin1|ph1"), Seq("ph1|w1", "ph9|w9"))
    // pin2 sits in 16 pairs and is dropped. ph9 is still kept because it has one pair, while phX
    // has none.
    assertEquals(kept ++ kept, Seq("jdpin_v", "jddj_p", "jdphone_v", "wfspin_v", "wfs_p", "wfsphone_v").map(d => lines(base + d)))
  }
}

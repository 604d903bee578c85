/*
 * Runs the counting and filtering uid jobs on small pipe-delimited files and checks their output
 * lines. It also calls the jobs' channel, bucket and date helpers directly. In the shared inputs,
 * uids gives three ids to U1 and one to U2, and names gives each new name the old names behind it.
 * Some jobs read or write fixed absolute paths, so those tests delete the output first.
 */
package com.miroro.uid

import java.io.{ByteArrayOutputStream, File}

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

class CountingJobsTest {
  private val uids = file("a|1_x|U1", "b|1_y|U1", "c|05_z|U1", "d|11_w|U2")
  // old name, new name
  private val names = file("a|1_x|N1", "b|11_y|N1", "c|05_z|N2", "d|7_q|N3", "e|11_k|N4", "f|1_m|N4")

  @Test def uidDistCountsUidsByHowManyOfTheirIdsHaveThePrefix(): Unit = {
    val out = dir()
    run(UidDist.main, uids, out, "1,all")
    // For prefix 1, U2 has no 1_ id and U1 has two (11_w does not count), so each line reads
    // prefix|ids with it|uids. For all, U1 has 3 ids and U2 has 1.
    assertEquals(Seq(Seq("1|0|1", "1|2|1"), Seq("all|1|1", "all|3|1")), Seq("1", "all").map(p => lines(out + p)))
  }

  @Test def uidDistDetailAddsTheUidsIdCount(): Unit = {
    val out = dir() + "detail"
    run(UidDistDetail.main, uids, out)
    assertEquals(Seq("U1|a|1_x|3", "U1|b|1_y|3", "U1|c|05_z|3", "U2|d|11_w|1"), lines(out))
  }

  @Test def uidPairIdDistCountsTheDistinctPartnersOfEachId(): Unit = {
    val out = dir()
    run(UidPairIdDist.main, file("a|b", "a|c", "a|b", "a|"), file("a|05_1", "b|1_2", "d|1_3"), out + "ids", out + "keys")
    assertEquals(Seq("a|05_1|2", "b|1_2|1", "d|1_3|0"), lines(out + "ids"))
    // a has the distinct partners b and c; the repeat and the empty partner add nothing. The keys
    // output groups by prefix and partner count, and uses NA for c, which is in the pairs but not
    // in the id file.
    assertEquals(Seq("(05|2,1)", "(1|1,1)", "(NA|1,1)"), lines(out + "keys"))
  }

  @Test def testlsngCountsNewNamesByTheirChannelFlags(): Unit = {
    val out = dir() + "flags"
    run(Testlsng.main, names, out)
    // N1 and N4 each hold a 1_ old name and an 11_ old name, so they share a flag pattern, hence
    // the count 2.
    assertEquals(Seq("0|0|0|0|0|0|1-1", "0|0|0|1|0|0|0-1", "1|0|0|0|1|0|0-2"), lines(out))
  }

  @Test def xxDetailFlagsEachNewName(): Unit = {
    val out = dir() + "flags"
    run(XXDetail.main, names, out)
    assertEquals(Seq("0|0|0|0|0|0|1-N3", "0|0|0|1|0|0|0-N2", "1|0|0|0|1|0|0-N1", "1|0|0|0|1|0|0-N4"), lines(out))
  }

  @Test def exampleUserKeepsNewNamesWithSomeJddjAndWfsNames(): Unit = {
    // map applies to the whole concatenation, because alphanumeric infix operators bind loosest.
    def olds(name: String, jddj: Int, wfs: Int) = Seq.fill(jddj)("11_") ++ Seq.fill(wfs)("13_") map (o => s"x|$o|$name")
    val out = dir() + "users"
    run(ExampleUser.main, file(olds("K1", 3, 3) ++ olds("K2", 3, 2) ++ olds("K3", 5, 3) ++ olds("K4", 4, 9): _*), out)
    // K1 (3, 3) and K4 (4, 9) pass, while K2 (3, 2) and K3 (5, 3) do not.
    assertEquals(Seq("K1", "K4"), lines(out))
  }

  @Test def channelPrefixesMatchOnlyTheirOwnChannel(): Unit = {
    val rules = Seq[Seq[String => Boolean]](Seq(Testlsng.isWfans, Testlsng.isSng, Testlsng.isUp, Testlsng.isJddj, Testlsng.isWfs, Testlsng.isGhs),
      Seq(XXDetail.isWfans, XXDetail.isSng, XXDetail.isUp, XXDetail.isJddj, XXDetail.isWfs, XXDetail.isGhs),
      Seq(ExampleUser.isWfans, ExampleUser.isSng, ExampleUser.isUp, ExampleUser.isJddj, ExampleUser.isWfs, ExampleUser.isGhs))
    for (Seq(wfans, sng, up, jddj, wfs, ghs) <- rules) {
      assertEquals(Seq(true, false, false, false), Seq("1_a", "11_a", "12_a", "13_a").map(wfans))
      assertEquals(Seq(true, true, false), Seq("5_a", "3_a", "05_a").map(sng))
      assertEquals(Seq(true, true, false), Seq("05_a", "9_a", "5_a").map(up))
      assertEquals(Seq(true, false), Seq("11_a", "1_a").map(jddj))
      assertEquals(Seq(true, true, false), Seq("12_a", "13_a", "1_a").map(wfs))
      assertEquals(Seq(true, false), Seq("4_a", "04_a").map(ghs))
    }
  }

  @Test def uidOrderAllSumsEachUidsOrdersFromOctoberToDecember(): Unit = {
    def order(uid: String, date: String, amount: String) = s"$uid|o|p|1|s|d|$date|d|$amount|i"
    delete(new File("/user/etluser/wj/20190120"))
    run(UidOrderAll.main, file(order("u1", "2018-10-05 10:00:00", "10.5"), order("u2", "2018-09-30", "100")),
      file(order("u1", "2018-12-31", "4.5"), order("u2", "2018-11-01", "3")), file(order("u1", "2019-01-02", "7")))
    // u1 adds its October and December orders, 10.5 + 4.5 = 15.0. u2's September order and the
    // January order fall outside.
    assertEquals(Seq("u1|2|15.0", "u2|1|3.0"), lines("/user/etluser/wj/20190120"))
  }

  @Test def rankBucketsAndTheMonthFilter(): Unit = {
    // Each result matches integer division by 1003068; for example, 2006136 / 1003068 = 2.
    assertEquals(Seq("0", "1", "2", "20"), Seq(1003067L, 1003068L, 2006136L, 20061360L).map(UidOrderAll2.CheckIndex))
    assertEquals(Seq("0", "1", "1", "20"), Seq(1003067L, 1003069L, 2000000L, 20061360L).map(UidOrderAll3.CheckIndex))
    assertEquals(Seq(false, true, true, true, false),
      Seq("2018-09-30", "2018-10-01", "2018-12-31", "2017-11-01", "2019-01-01").map(d => UidOrderAll.filterDate(s"u|o|p|1|s|d|$d|d|1|i")))
  }

  @Test def test3PicksTheListedUids(): Unit = {
    delete(new File("/user/demo_user/work/uid"))
    write("/user/demo_user/local/out/20181227/test2", "a|x|0_644737", "b|y|0_6447370", "c|z|05_2838269")
    run(test3.main)
    // 0_644737 is picked while 0_6447370, which only shares its leading digits, is not.
    assertEquals(Seq("a|x|0_644737", "c|z|05_2838269"), lines("/user/demo_user/work/uid"))
  }

  @Test def test4PicksThePairsOfListedIds(): Unit = {
    delete(new File("/user/svc_user/wj/pairs"))
    write("/user/svc_user/local/pair/p1/part-00000", "13800000001|x", "y|13800000002", "a|b", "13800000001|x|z", "13800000003|")
    run(test4.main)
    // Lines with three fields or an empty side are dropped even when they hold a listed number.
    assertEquals(Seq("13800000001|x", "y|13800000002"), lines("/user/svc_user/wj/pairs"))
  }

  @Test def jevTest2PrintsTheTypeOfALongAndATruncatedDouble(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(com.miroro.uid_jev.test2.main(Array()))
    assertEquals(Seq("long", "3"), out.toString.linesIterator.toSeq)
  }
}

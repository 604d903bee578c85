/*
 * Seeds the upstream Hive tables with usable and unusable ids, runs the initial jobs, and checks
 * the vertex, pair and edge files they write. Usable ids are padded to 28 characters, and uid
 * builds the expected suffix from the first 16 characters of the id's MD5. The last two tests call
 * the filter and mod helpers of several objects directly.
 */
package com.miroro.uid

import java.io.File

import com.miroro.JobSupport._
import com.miroro.util.MD5Util
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class InitialJobsTest {
  private def id(name: String) = name.padTo(28, 'x')
  private def uid(x: String) = MD5Util.getMD5(x).substring(0, 16)
  private val (o1, o2, o3, u1, u2) = (id("o1"), id("o2"), id("o3"), id("u1"), id("u2"))

  private def upstream(): Unit = {
    put("cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d", Row(o1, u1), Row("o-short", u1), Row(null, null))
    put("cn_ods_mobilereports.o_bas_vmobile_thirdparty_d", Row(o2, "U1", u1), Row(null, null, null))
    put("cn_ods_checkoutreports.o_bas_checkout_users", Row("U1", "13800000001"), Row("U2", "123"), Row(null, null))
    put("cn_ods_miniprogram.o_bas_weixin_user_d", Row(o3, u2, " 13800000002"), Row(null, "", ""))
    // Each table also holds rows that must vanish: nulls, an empty pair, a short openid, a
    // too-short phone and the text null. The leading space on 13800000002 is trimmed.
    put("cn_ods_jddjreports.o_bas_oms_ordhdr_d", Row("jd1", "+8613800000003"), Row("jd2", "null"), Row(null, null))
  }

  @Test def initialV2WritesPaymentOpenidsAndUnionids(): Unit = {
    upstream()
    put("cn_ods_online_payment.o_bas_pay_info_d", Row("r1", " " + o1 + " "), Row("r2", "short"), Row("r3", "null"))
    val out = dir()
    run(InitialV2.main, out, "20190121", "1")
    // Only the trimmed o1 survives; short and null are dropped.
    assertEquals(Seq(o1 + "|05_" + uid(o1)), lines(out + "ylw_openid"))
    // u1 appears in several tables but is written only once.
    assertEquals(Seq(u1 + "|00_" + uid(u1), u2 + "|00_" + uid(u2)), lines(out + "unionid"))
  }

  @Test def initialPairWritesEachPairOfUsableIds(): Unit = {
    upstream()
    val out = dir()
    run(InitialPair.main, out, "20190121", "1")
    // Each pair job writes its own folder, pair2 to pair10, with one line in each.
    assertEquals(Seq(Seq(o1 + "|" + u1), Seq(o2 + "|" + u1), Seq(o3 + "|" + u2), Seq(o2 + "|U1"), Seq(u1 + "|U1"),
      Seq("13800000001|U1"), Seq("13800000002|" + o3), Seq("13800000002|" + u2), Seq("jd1|+8613800000003")),
      (2 to 10).map(i => lines(out + "pair" + i)))
  }

  @Test def testIndexesTheVerticesAndJoinsTheEdgeEndsToThem(): Unit = {
    upstream()
    val base = new File("/user/etl_user/uid2")
    delete(base)
    run(test.main)
    val Seq(vertices, edges) = Seq("vertices_", "edges_").map(p => base.listFiles().filter(_.getName.startsWith(p)).head)
    // Vertex lines read [index,mod(index),value,type]; this maps each value to its index.
    val index = lines(vertices.getPath).map(_.split(",")).map(v => v(2) -> v(0).stripPrefix("[").toLong).toMap
    val types = Seq(u1 -> "unionid", u2 -> "unionid", "13800000001" -> "phone", "13800000002" -> "phone", "+8613800000003" -> "phone",
      "U1" -> "userid", "U2" -> "userid", o1 -> "wfans_openid", o2 -> "sng_openid", o3 -> "ghs_openid", "jd1" -> "jd_pin", "jd2" -> "jd_pin")
    assertEquals(types.map { case (v, t) => s"[${index(v)},${test.mod(index(v))},$v,$t]" }.sorted, lines(vertices.getPath))
    // The twelve vertices take the dense indexes 0 to 11.
    assertEquals(types.indices.toList, index.values.map(_.toInt).toList.sorted)
    val version = " version_" + edges.getName.stripPrefix("edges_")
    // jd2 gets a vertex but no edge, because its phone is the text null.
    assertEquals(Seq(o1 -> u1, o2 -> u1, o3 -> u2, o2 -> "U1", u1 -> "U1", "13800000001" -> "U1", "13800000002" -> o3,
      "13800000002" -> u2, "jd1" -> "+8613800000003").map { case (a, b) => index(a) + " " + index(b) + version }.sorted, lines(edges.getPath))
  }

  @Test def initialV3NumbersTheWfsPinsAndPhones(): Unit = {
    write("/user/exampleuser/day20181224/wfs/test1jdpin", "jd1", " jd1 ", "null", "")
    write("/user/exampleuser/day20181224/wfs/test1phone", "13800000001", "12345", "+861380")
    val out = dir()
    run(InitialV3.main, out, "20190121", "1")
    // jd1 and its spaced copy collapse into one; the null and empty pins are dropped.
    assertEquals(Seq("jd1"), lines(out + "wfs_id").map(_.replaceAll("\\|12_\\d+$", "")))
    val phones = lines(out + "wfs_phone")
    assertEquals(Seq("+861380", "13800000001"), phones.map(_.replaceAll("\\|13_\\d+$", "")))
    // The two kept phones get distinct numbers after 13_.
    assertEquals(2, phones.map(_.split("_")(1)).distinct.size)
  }

  @Test def initialWfsPairsPinsWithPhonesWithoutQuotes(): Unit = {
    // Builds a 29-field line with the pin at index 9 and the phone at index 28.
    def line(pin: String, phone: String) = (0 to 28).map { case 9 => pin; case 28 => phone; case i => "f" + i }.mkString("|")
    val out = dir()
    run(InitialWfs.main, file(line("'jd1'", "'13800000001'"), line("jd1", "13800000001"), line("jd2", "123"), line("jd3", ""), line("jd4", "''"),
      line("jd1", "13800000002"), line("jd2", "13800000001")), out)
    // Quotes are stripped, so the quoted and plain jd1 lines form one pair. The short, empty and
    // quoted-empty phones pair with nothing.
    assertEquals(Seq("jd1|13800000001", "jd1|13800000002", "jd2|13800000001"), lines(out + "pair"))
    // Every pin is listed, even those without a usable phone.
    assertEquals(Seq("jd1", "jd2", "jd3", "jd4"), lines(out + "jdpin").map(_.replaceAll("\\|04_\\d+$", "")))
    assertEquals(Seq("13800000001", "13800000002"), lines(out + "phone").map(_.replaceAll("\\|04_\\d+$", "")))
  }

  @Test def theInitialObjectsShareTheirIdFilters(): Unit = {
    val filters = Seq[(String => Boolean, String => Boolean, String => Boolean)](
      (InitialV.filterNullV, InitialV.filterPhone, InitialV.filterNullName), (InitialV2.filterNullV, InitialV2.filterPhone, InitialV2.filterNullName),
      (InitialPair.filterNullV, InitialPair.filterPhone, InitialPair.filterNullName), (InitialV3.filterNullV, InitialV3.filterPhone, InitialV3.filterNullName),
      (InitialWfs.filterNullV, InitialWfs.filterPhone, InitialWfs.filterNullName), (test.filterNullV, test.filterPhone, test.filterNullName))
    for ((nullV, phone, name) <- filters) {
      assertEquals(Seq(true, false, false, false), Seq("a", "null", " ", null).map(nullV))
      // filterPhone accepts the 7- and 14-character strings but not those of 6 or 15 characters.
      // It also rejects a lone +, a dash, null and the text null.
      assertEquals(Seq(true, true, true, false, false, false, false, false, false),
        Seq("+86138000000001234", "1234567", "12345678901234", "+", "123456", "123456789012345", "010-1234567", "null", null).map(phone))
      // filterNullName requires exactly two fields, both set and neither equal to the text null.
      assertEquals(Seq(true, false, false, false, false, false, false), Seq("a|b", "a|", " |b", "a|null", "a|b|c", "a", "|").map(name))
    }
  }

  @Test def modPadsIndexesToNineDigits(): Unit =
    for (mod <- Seq[Long => String](test.mod, test3.mod, test4.mod))
      // mod prefixes u and pads to nine digits; a longer index is kept whole.
      assertEquals(Seq("u000000042", "u1234567890"), Seq(42L, 1234567890L).map(mod))
}

/*
 * Seeds every upstream table, empties the vertices and sh tables, and runs test. It then checks
 * the printed user lines, the sh copy of the checkout users, the typed vertices and the edge file
 * under a fixed folder.
 */
package com.miroro.uid_jev

import java.io.File

import com.miroro.JobSupport._
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class VertexEdgeTest {
  @Test def printsTheUsersAndSavesTheEdges(): Unit = {
    put("cn_ods_checkoutreports.o_bas_checkout_users", Row("U1", "13800000001"), Row("U2", ""))
    put("cn_ods_mobilereports.o_bas_vmobile_thirdparty_d", Row("G1", "U1", "UN1"))
    put("cn_ods_miniprogram.o_bas_weixin_user_d", Row("M1", "UN1", "13800000001"), Row("M2", "null", "13900000002"),
      Row("M3", null, "13700000003"), Row("M4", "", ""))
    put("cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d", Row("W1", "UN1"))
    put("cn_ods_apiwmcnwechatsams.o_bas_user_info_d", Row("S1", "UN1"))
    put("cn_ods_jddjreports.o_bas_oms_ordhdr_d", Row("J1", "13600000006"))
    Seq("cn_omni_uid.vertices", "cn_omni_uid.sh").foreach(put(_))
    val base = new File("/user/etl_user/uid")
    delete(base)
    val printed = run(test.main)
    assertTrue(printed, printed.linesIterator.contains("U1|13800000001"))
    // sh holds the checkout users as read, including the empty phone.
    assertEquals(Seq(Row("U1", "13800000001"), Row("U2", "")), rows("cn_omni_uid.sh").sortBy(_.getString(0)))
    val vertices = rows("cn_omni_uid.vertices")
    assertEquals(vertices.indices.map(_.toString).sorted, vertices.map(_.getString(0)).sorted)
    // Vertex ids run densely from 0, and column 1 is test.mod of the id.
    vertices.foreach(v => assertEquals(test.mod(v.getString(0).toLong), v.getString(1)))
    assertEquals(Seq("13600000006 phone", "13700000003 phone", "13800000001 phone", "13900000002 phone", "G1 ghs_openid",
      "J1 userid", "M1 ghs_mini_openid", "M2 ghs_mini_openid", "M3 ghs_mini_openid", "M4 ghs_mini_openid", "S1 sams_openid", "U1 userid",
      "U2 userid", "UN1 unionid", "W1 wfans_openid"), vertices.map(v => v.getString(2) + " " + v.getString(3)).sorted)
    val id = vertices.map(v => v.getString(0) -> v.getString(2)).toMap
    val edges = lines(base.listFiles().filter(_.getName.startsWith("edges_")).head.getPath)
      .map(_.stripPrefix("[").stripSuffix(",version_1]").split(",").map(id).mkString("-"))
    // An empty, null or null-text partner yields a self edge. M4 has two empty fields and so gets
    // two M4-M4 edges.
    assertEquals(Seq("G1-U1", "G1-UN1", "J1-13600000006", "M1-13800000001", "M1-UN1", "M2-13900000002", "M2-M2",
      "M3-13700000003", "M3-M3", "M4-M4", "M4-M4", "S1-UN1", "U1-13800000001", "U1-UN1", "U2-U2", "UN1-13800000001", "W1-UN1"), edges.sorted)
  }
}

package com.miroro.uid_jev

import java.io.File

import com.miroro.JobSupport._
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class VertexEdgeTest {
  @Test def printsTheUsersAndSavesTheEdges(): Unit = {
    put("cn_ods_checkoutreports.o_bas_checkout_users", Row("U1", "13800000001"))
    Seq("cn_ods_mobilereports.o_bas_vmobile_thirdparty_d", "cn_ods_miniprogram.o_bas_weixin_user_d",
      "cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d", "cn_ods_apiwmcnwechatsams.o_bas_user_info_d",
      "cn_ods_jddjreports.o_bas_oms_ordhdr_d", "cn_omni_uid.vertices", "cn_omni_uid.sh").foreach(put(_))
    val base = new File("/user/etl_user/uid")
    delete(base)
    val printed = run(test.main)
    assertTrue(printed, printed.linesIterator.contains("U1|13800000001"))
    assertEquals(Seq(Row("U1", "13800000001")), rows("cn_omni_uid.sh"))
    assertEquals(Seq(Row("0", "u000000000", "U1", "userid"), Row("1", "u000000001", "13800000001", "phone")),
      rows("cn_omni_uid.vertices").sortBy(_.getString(0)))
    assertEquals(Seq("[0,1,version_1]"), lines(base.listFiles().filter(_.getName.startsWith("edges_")).head.getPath))
  }
}

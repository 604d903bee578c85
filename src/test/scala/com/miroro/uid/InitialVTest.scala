/*
 * Seeds two Hive tables and runs InitialV. Only the 28-character openid becomes a wfans_openid
 * vertex, and the checkout user yields one phone vertex and one userid vertex, each with a
 * prefixed 16-character suffix.
 */
package com.miroro.uid

import com.miroro.JobSupport._
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class InitialVTest {
  @Test def writesTheVerticesOfUsableIdsOnly(): Unit = {
    val openid = "oABCDEFGHIJKLMNOPQRSTUVWXYZ1"
    // The blank, short and null openids produce no vertex.
    put("cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d", Row(openid, "u1"), Row("  ", "u2"), Row("o-short", "u3"), Row(null, null))
    put("cn_ods_checkoutreports.o_bas_checkout_users", Row("U1", "13800000001"), Row(null, null))
    val out = dir()
    run(InitialV.main, out, "20190121", "1")
    // MD5 of the id, first 16 hex characters
    assertEquals(Seq(openid + "|01_" + com.miroro.util.MD5Util.getMD5(openid).substring(0, 16)), lines(out + "wfans_openid"))
    assertEquals(Seq("13800000001|08_4d009f30087e9aa9"), lines(out + "phonesng"))
    assertEquals(Seq("U1|07_f89412c11bdc0ab4"), lines(out + "userid"))
  }
}

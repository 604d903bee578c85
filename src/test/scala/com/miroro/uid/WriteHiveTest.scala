/*
 * Runs Write_Hive on one item line and one bill line per channel, and Write_Hive2 on one wid line.
 * It then reads back the rows of the fixed insert day.
 */
package com.miroro.uid

import com.miroro.JobSupport._
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class WriteHiveTest {
  private def day(table: String) = rows(table).filter(_.getAs[String]("insert_day") == "2019-01-21")

  @Test def writeHiveLoadsTheItemAndBillLinesOfEachChannel(): Unit = {
    val ghs = "0_1|user1|138|1|ghs|WES_1|2019-01-02 10:00:00.0|100"
    val sng = "0_2|U1|138|1|sng|o1|2019-01-02 10:00:00|100"
    val wp = "0_3|o1||1|wp|100_777_2019-01-02|2019-01-02|100"
    run(Write_Hive.main, file(ghs + "||5|01|123|111|20.00|2|3.0|17.00|3.0"), file(ghs + "|50.0|6.0|24.50|3.00|3.00|111,222|2"),
      file(sng + "||5|01|123|111|5.00|2|0.50|4.50|0.0"), file(sng + "|12.5|0.0|10.00|1.50|0.0|111,222,333|3"),
      file(wp + "|3|5|01|123|111|35.00|1|3.14159|30.00|0.0"), file(wp + "|25.0|0.00|30.00|-5.00|0.00|111,222|2"))
    // The wp discount is rounded to 3.14, and its date-only value gains a zero time of day; the
    // other dates pass through unchanged.
    assertEquals(Seq(Row("ghs", "2019-01-02 10:00:00.0", 3.0), Row("sng", "2019-01-02 10:00:00", 0.5), Row("wp", "2019-01-02 00:00:00.0", 3.14)),
      day("cn_omni_uid.dwd_uid_order_item_d").map(r => Row(r.getAs[String]("channel"), r.getAs[String]("date"), r.getAs[Double]("discount"))).sortBy(_.getString(0)))
    // upc_list_size comes from the last field of each bill line.
    assertEquals(Seq(Row("0_1", "2019-01-02 10:00:00.0", 2), Row("0_2", "2019-01-02 10:00:00", 3), Row("0_3", "2019-01-02 00:00:00.0", 2)),
      day("cn_omni_uid.dwd_uid_order_bill_d").map(r => Row(r.getString(0), r.getAs[String]("date"), r.getAs[Int]("upc_list_size"))).sortBy(_.getString(0)))
  }

  @Test def writeHive2LoadsWidLines(): Unit = {
    // The final 1 lands in an int column, and the insert day is appended.
    run(Write_Hive2.main, file("id1|0_1|0_2|w1|1"))
    assertEquals(Seq(Row("id1", "0_1", "0_2", "w1", 1, "2019-01-21")), day("cn_omni_uid.dwd_wid_orc_d"))
  }
}

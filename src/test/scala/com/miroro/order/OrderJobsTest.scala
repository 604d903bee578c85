/*
 * Runs the order jobs end to end. Each test seeds Hive tables with put or writes input files, runs
 * a job's main through run into a fresh temporary directory, and compares the sorted part-file
 * lines of each named output folder. Bill lines end with a comma-joined upc list and its count.
 * The bill helper sorts that list so the comparison does not depend on write order.
 */
package com.miroro.order

import java.math.BigDecimal
import java.sql.{Date, Timestamp}

import com.miroro.JobSupport._
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class OrderJobsTest {
  private val paid = Timestamp.valueOf("2019-01-02 10:00:00")
  // the upc list, second to last, in a fixed order
  private val bill = (line: String) => { val f = line.split("\\|"); f.updated(f.length - 2, f(f.length - 2).split(",").sorted.mkString(",")).mkString("|") }

  @Test def ghsOrderSplitsType5DiscountsAndKeepsOnlyPaidWesHeaders(): Unit = {
    put("cn_ods_salesorder.o_bas_orders_d", Row(1L, "user1"), Row(2L, "user2"), Row(3L, "user3"))
    // WES_2 differs from WES_1 only in the 70, and WES_3 only in its APP source; neither of them
    // reaches the output.
    put("cn_ods_order.o_bas_ordhdr_d", Row("WES_1", "138", paid, 100, 50.0, 5.0, 1.0, 80, "WES"),
      Row("WES_2", "138", paid, 100, 9.0, 0.0, 0.0, 70, "WES"), Row("WES_3", "138", paid, 100, 9.0, 0.0, 0.0, 80, "APP"))
    put("cn_ods_order.o_bas_ordlin_d", Row("WES_1", 1, 111L, 10.0, 2, 5, 123), Row("WES_1", 2, 222L, 4.5, 1, 5, 12345),
      Row("WES_1", 3, 222L, 4.5, 1, 5, 12345), Row("WES_2", 1, 333L, 1.0, 1, 5, 1), Row("WES_3", 1, 444L, 1.0, 1, 5, 1))
    put("cn_ods_order.o_bas_ordlin_discounts", Row("WES_1", 1, 2.0, 1), Row("WES_1", 1, 3.0, 5), Row("WES_1", 1, 1.0, 2), Row("WES_1", 3, 0.5, 1))
    val out = dir()
    run(InitialGhsOrder.main, out, "20190121", "1")
    val order = "user1|138|1|ghs|WES_1|2019-01-02 10:00:00.0|100"
    // lines 2 and 3 differ only in line_id and stay two lines
    assertEquals(Seq(order + "||5|01|123|111|20.00|2|3.0|17.00|3.0", order + "||5|12|12345|222|4.50|1|0.0|4.50|0.0",
      order + "||5|12|12345|222|4.50|1|0.5|4.00|0.0"), lines(out + "id_ghs_order_item"))
    // Bill totals for WES_1: 50.0 comes from the header, and 5.0 + 1.0 = 6.0 from its next two
    // columns. The items give 20.00 + 4.50 + 4.50 = 29.00, the discounts 3.0 + 0.0 + 0.5 = 3.50,
    // and the type 5 discounts 3.00, followed by three upcs.
    assertEquals(Seq(order + "|50.0|6.0|29.00|3.50|3.00|111,222,222|3"), lines(out + "id_ghs_order_bill").map(bill))
  }

  @Test def sngOrderPricesItemsByType(): Unit = {
    val order = "|U1|138|2019-01-02 10:00:00|100|12.5|"
    val in = file("o1|5|01|123|111|0|2.5|2|0|0.5|0.0" + order + "0.0", "o1|5|01|123|222|1|5.0|2|0.5|0.0|0.0" + order + "1.0",
      "o1|5|01|123|333|2|9.0|1|0|0|0" + order + "0")
    val out = dir()
    run(InitialSngIdOrder.main, out, in, "1")
    val head = "U1|138|1|sng|o1|2019-01-02 10:00:00|100"
    // Pricing depends on the sixth input field. Type 0 multiplies 2.5 by 2 and takes 0.5 as the
    // discount. Type 1 keeps 5.0 as the amount and doubles the 0.5 discount to 1.00. Type 2 zeroes
    // every amount.
    assertEquals(Seq(head + "||5|01|123|111|5.00|2|0.50|4.50|0.0", head + "||5|01|123|222|5.00|2|1.00|4.00|0.0",
      head + "||5|01|123|333|0.00|1|0.00|0.00|0.0"), lines(out + "id_sng_order_item"))
    // The bill adds the gross amounts, 5.00 + 5.00 + 0.00 = 10.00, and the discounts, 0.50 + 1.00
    // = 1.50.
    assertEquals(Seq(head + "|12.5|0.0|10.00|1.50|0.0|111,222,333|3"), lines(out + "id_sng_order_bill").map(bill))
    assertEquals(3, lines(out + "id_sng_order").size)
  }

  @Test def wechatPayOrderJoinsPaymentsToScannedItems(): Unit = {
    val openid = "oABCDEFGHIJKLMNOPQRSTUVWXYZ1"
    // REF2 has a visit (778), but its openid "short" keeps its scan out of id_wp_order. The
    // authorization with a null reference has no matching visit.
    put("cn_ods_online_payment.o_bas_pay_info_d", Row("REF1", openid), Row("REF2", "short"))
    put("cn_ods_cn_wm_mb_vm.o_bas_host_authorization_d", Row("REF1", 100, 3, "2019-01-02", 55), Row("REF2", 100, 4, "2019-01-02", 56),
      Row(null, 100, 5, "2019-01-02", 57))
    put("cn_ods_cn_wm_mb_vm.o_bas_visit_d", Row(100, 3, Date.valueOf("2019-01-02"), 55, 777, 25.0), Row(100, 4, Date.valueOf("2019-01-02"), 56, 778, 9.0))
    val day = Timestamp.valueOf("2019-01-02 00:00:00")
    put("cn_ods_cn_wm_mb_vm.o_bas_scan_d", Row(100.toShort, 777, day, 4001, 1.toShort, new BigDecimal("1.000"), new BigDecimal("30.00"), 0.toShort),
      Row(100.toShort, 777, day, 4002, 1.toShort, new BigDecimal("-1.000"), new BigDecimal("5.00"), null),
      Row(100.toShort, 778, day, 4001, 1.toShort, new BigDecimal("1.000"), new BigDecimal("9.00"), 0.toShort))
    put("cn_ods_cn_wc_vm.o_bas_item_ascii_d", Row(4001, 6901234567890.0, 123, 5), Row(4002, 6901234567891.0, 12, 7))
    val out = dir()
    run(InitialWechatPayOrder.main, out, "20190121", "1")
    assertEquals(Seq("4001|6901234567890|123|5", "4002|6901234567891|12|7"), lines(out + "item_info"))
    val order = openid + "||wp|100_777_2019-01-02|2019-01-02|100|"
    // The second scan's null last column becomes NA. The trailing 25.0 and 3 come from REF1's
    // visit and authorization rows.
    assertEquals(Seq(order + "6901234567890|123|5|0|30.0|1.0|25.0|3", order + "6901234567891|12|7|NA|-5.0|-1.0|25.0|3"),
      lines(out + "id_wp_order"))
  }

  @Test def uidOrderPrefixesOrdersWithTheirUserUid(): Unit = {
    val out = dir() + "out"
    // U1 has two uid-file lines with the same uid and yields one output line; U9 has none and is
    // dropped.
    run(UidOrder.main, file("U1|07_a|0_1", "U1|08_b|0_1"), file("U1|138|1|sng|o1", "U9|139|1|sng|o9"), out)
    assertEquals(Seq("0_1|U1|138|1|sng|o1"), lines(out))
  }

  @Test def findCategoryPadsFinelinesToFourDigits(): Unit = {
    for (f <- Seq[String => String](InitialGhsOrder.findCategory, InitialSngIdOrder.findCategory, InitialWechatPayOrder2.findCategory))
      // The fineline is left-padded to four digits and its first two are kept: 5 → 0005 → 00 and
      // 123 → 01. Longer values also give their first two digits.
      assertEquals(Seq("00", "01", "12", "12", ""), Seq("5", "123", "1234", "12345", "").map(f))
    // The jobs differ only on the text null: InitialGhsOrder maps it to empty, while the other two
    // return it unchanged.
    assertEquals("", InitialGhsOrder.findCategory("null"))
    assertEquals("null", InitialSngIdOrder.findCategory("null"))
    assertEquals("null", InitialWechatPayOrder2.findCategory("null"))
  }
}

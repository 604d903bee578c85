/*
 * Runs InitialWechatPayOrder2 on one order made of an item and its discount, then checks the bill
 * and item files it writes.
 */
package com.miroro.order

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

class InitialWechatPayOrder2Test {
  @Test def savesTheBillsBesideTheItems(): Unit = {
    val out = dir()
    // user|||order|date|store|upc|fineline|dept|stype|price|quantity|total|reg_nbr; stype 1 is a discount
    run(InitialWechatPayOrder2.main, file("o1|||s1_7_2019-01-02|2019-01-02|100|111|123|5|0|30.0|1|25.0|3",
      "o1|||s1_7_2019-01-02|2019-01-02|100|222|123|5|1|-5.0|1|25.0|3"), out)
    val bill = lines(out + "id_wp_order_bill")
    assertEquals(1, bill.size)
    // The 30.00 and the -5.00 discount land in separate fields. The next field, the upc list, has
    // no fixed order, so it is checked as a set.
    assertTrue(bill.head, bill.head.startsWith("o1||1|wp|s1_7_2019-01-02|2019-01-02|100|25.0|0.00|30.00|-5.00|0.00|"))
    assertEquals(Set("111", "222"), bill.head.split("\\|")(12).split(",").toSet)
    assertTrue(bill.head.endsWith("|2"))
    assertEquals(1, lines(out + "id_wp_order_item").size)
  }
}

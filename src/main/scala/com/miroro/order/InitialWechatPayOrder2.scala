/*
 * Builds one bill line per order and discounted item lines from pipe-delimited order lines in a
 * Spark job. Each line is keyed by user, order, date, store and order total. Lines whose field 9
 * is "1" are summed per key as the order discount, and all other lines are summed as the order
 * total. These sums and the comma-joined UPC lists are joined into the bill lines. Each
 * non-discount item is then joined back to its bill to take a price-proportional share of the
 * discount, and both results are saved as gzip text.
 */
package com.miroro.order

import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.SparkConf
import org.apache.spark.storage.StorageLevel
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import com.miroro.util.SplitValueBuilder

object InitialWechatPayOrder2 {

  def main(args: Array[String]): Unit = {

    val conf = new SparkConf().setAppName("initialWpOrder2")
    val input = args(0)
    val output = args(1)

    val sc = new SparkContext(conf)
    // Kept serialized in memory with disk spill and two replicas because four separate pipelines
    // below each read it again.
    val wp_order = sc.textFile(input).persist(StorageLevel.MEMORY_AND_DISK_SER_2)

    val wp_order_discount = wp_order.map { x =>
      {
        // Field 0 is the user, 3 the order, 4 the date, 5 the store, 6 the UPC, 7 the fineline, 8
        // the dept, 9 the type, 10 the price, 11 the quantity and 12 the total; any line with
        // fewer than 13 fields throws here.
        val ov = x.split("\\|")
        val userid = ov(0)
        val order_id = ov(3)
        val date = ov(4)
        val store_id = ov(5)
        val upc = ov(6)
        val fineline = ov(7)
        val dept = ov(8)
        val stype = ov(9)
        var price = ov(10)
        val quantity = ov(11)
        // Zeroing non-"1" prices makes the per-key sum count only type "1" lines, e.g. prices 5.00
        // (type 1) and 20.00 (type 2) reduce to 5.0.
        if (stype != "1") {
          price = "0.0"
        }
        val total = ov(12)

        (s"${userid}||1|wp|${order_id}|${date}|${store_id}|${total}|0.00", price)
      }
    }.reduceByKey { (x, y) =>
      {
        (x.toDouble + y.toDouble).toString()
      }
    }.map { x =>
      {
        var price = x._2.toDouble
        // -0.0 == 0.0 holds, so this turns a negative-zero sum, which %.2f would print as -0.00,
        // into 0.0.
        if (price == -0.0) {
          price = 0.0
        }
        (x._1, price.formatted("%.2f"))
      }
    }

    val wp_order_total = wp_order.map { x =>
      {
        val ov = x.split("\\|")
        val userid = ov(0)
        val order_id = ov(3)
        val date = ov(4)
        val store_id = ov(5)
        val upc = ov(6)
        val fineline = ov(7)
        val dept = ov(8)
        val stype = ov(9)
        var price = ov(10)
        val quantity = ov(11)
        // Mirrors the discount pass by zeroing type "1" lines; both passes emit every key, so the
        // inner join below drops no order.
        if (stype == "1") {
          price = "0.0"
        }
        val total = ov(12)

        (s"${userid}||1|wp|${order_id}|${date}|${store_id}|${total}|0.00", price)
      }
    }.reduceByKey { (x, y) =>
      {
        (x.toDouble + y.toDouble).toString()
      }
    }

    val wp_order_upc = wp_order.map { x =>
      {
        val ov = x.split("\\|")
        val userid = ov(0)
        val order_id = ov(3)
        val date = ov(4)
        val store_id = ov(5)
        val upc = ov(6)
        val fineline = ov(7)
        val dept = ov(8)
        val stype = ov(9)
        val price = ov(10)
        val quantity = ov(11)
        val total = ov(12)

        (s"${userid}||1|wp|${order_id}|${date}|${store_id}|${total}|0.00", upc)
      }
    }.reduceByKey { (x, y) =>
      {
        // UPCs are comma-joined in whatever order the shuffle merges them, and the count taken
        // from this string includes repeats.
        s"${x},${y}"
      }
    }.map { x =>
      {
        val s = x._2.split("\\,")
        val count = s.length
        (x._1, s"${x._2}|${count}")
      }
    }

    // The joined value is "total|discount|0.00", with both sums formatted to two decimals.
    val wp_order_bill = wp_order_total.join(wp_order_discount).map { x =>
      {

        val value = x._1
        val total = x._2._1.toDouble
        val discount = x._2._2.toDouble

        (value, s"${total.formatted("%.2f")}|${discount.formatted("%.2f")}|0.00")
      }
    }

    // The final bill line is key|total|discount|0.00|upcs|upc count.
    val wp_order_bill_final = wp_order_bill.join(wp_order_upc).map { x =>
      {

        val value = x._1
        val td = x._2._1
        val upc = x._2._2

        s"${value}|${td}|${upc}"
      }
    }

    val wp_order_item = wp_order.filter { x =>
      {
        val ov = x.split("\\|")
        val stype = ov(9)
        stype != "1"
      }
    }.map { x =>
      {

        val ov = x.split("\\|")
        val userid = ov(0)
        val order_id = ov(3)
        val date = ov(4)
        val store_id = ov(5)
        val upc = ov(6)
        val fineline = ov(7)
        val dept = ov(8)
        val stype = ov(9)
        val price = ov(10).toDouble.formatted("%.2f")
        val quantity = ov(11)
        val total = ov(12)
        val reg_nbr = ov(13)
        val category = findCategory(fineline)

        (s"${userid}||1|wp|${order_id}|${date}|${store_id}|${total}|0.00", s"${reg_nbr}|${dept}|${category}|${fineline}|${upc}|${price}|${quantity}")
      }
    }.join(wp_order_bill).map { x =>
      {
        // The key's second field is empty and the third and fourth are "1" and "wp", so order,
        // date and store sit at indexes 4, 5 and 6.
        val ov = x._1.split("\\|")
        val userid = ov(0)
        val order_id = ov(4)
        val date = ov(5)
        val store_id = ov(6)

        val tpv = x._2._2.split("\\|")
        val total = tpv(0).toDouble
        val tdiscount = tpv(1).toDouble

        val uv = x._2._1.split("\\|")
        val price = uv(5).toDouble
        // share of the order discount proportional to the item price
        val discount = tdiscount * price / total
        // For total 100.00, discount 10.00 and item price 25.00, the share is 2.5, leaving 22.50.
        val price_after_discount = price - discount

        // The discounted price replaces the "|price|" text in the item value, and the line ends
        // with the unformatted share, the original price and 0.0.
        s"${userid}||1|wp|${order_id}|${date}|${store_id}|${x._2._1.replace("|" + uv(5) + "|", "|" + price_after_discount.formatted("%.2f") + "|")}|${discount}|${price.formatted("%.2f")}|0.0"

      }
    }

    // coalesce caps the output at 192 gzip part files, and the folder name is appended directly
    // onto args(1).
    wp_order_item.coalesce(192).saveAsTextFile(output + "id_wp_order_item", classOf[GzipCodec])
    wp_order_bill_final.coalesce(192).saveAsTextFile(output + "id_wp_order_bill", classOf[GzipCodec])
    
  }

  /**
   * Left-pads to four characters with zeros and keeps the first two, e.g. "123" becomes "0123" and
   * yields "01"; longer codes just lose all but their first two characters, and "null" and "" pass
   * through.
   */
  def findCategory(x: String): String = {
    if (x == "null") {
      return "null"
    }
    if (x == "") {
      return ""
    }
    var allFine = x
    var len = allFine.length()
    if (len == 4) {
      return allFine.substring(0, 2)
    }
    var slen = 4 - len
    while (slen > 0) {
      allFine = "0" + allFine
      slen = slen - 1
    }
    allFine.substring(0, 2)
  }

  def filterNullV(x: String): Boolean = {
    if ((x == null) || (x == "null")) {
      false
    } else {
      StringUtils.isNotBlank(x)
    }
  }

  /**
   * With a leading "+", only digits are required after it, with no length limit; otherwise the
   * value must be all digits and 7 to 14 characters long.
   */
  def filterPhone(x: String): Boolean = {
    if ((x == null) || (x == "null")) {
      false;
    } else {
      if (x.startsWith("+")) {
        val y = x.substring(1)
        NumberUtils.isDigits(y)
      } else {
        if (NumberUtils.isDigits(x)) {
          if ((x.length() > 14) || (x.length() < 7)) {
            return false
          }
          StringUtils.isNotBlank(x)
        } else {
          false
        }
      }
    }
  }

  /**
   * split drops trailing empty fields, so "name|" yields one field and is rejected like a value
   * with no pipe.
   */
  def filterNullName(x: String): Boolean = {
    var out = x.split("\\|")
    if (out.length == 1) {
      return false
    }
    if (StringUtils.isBlank(out(0))) {
      return false
    }
    if ((out(0) == null) || (out(0) == "null")) {
      false
    } else {
      true;
    }
  }

  def filterUserId(x: String): Boolean = {
    if (x.length() == 32) {
      true;
    } else {
      false;
    }
  }

  def filterOpenId(x: String): Boolean = {
    if (x.length() >= 28) {
      true;
    } else {
      false;
    }
  }

  def filterUnionId(x: String): Boolean = {
    if (x.length() >= 28) {
      true;
    } else {
      false;
    }
  }

  def trim(x: String): String = {

    x.trim()

  }

  /**
   * Trims each pipe-separated field and passes them in order to SplitValueBuilder, returning its
   * build.
   */
  def trimAll(x: String): String = {

    var out = x.split("\\|")

    val sb = new SplitValueBuilder;

    out.foreach { x => { sb.add(trim(x)) } }

    sb.build

  }

  /**
   * Deduplicates the comma-separated values through a mutable set, so their order is not kept,
   * then appends the distinct count, e.g. "a,b,a" gives two values and count 2.
   */
  def sets(x: Tuple2[String, String]): Tuple2[String, String] = {

    val uv = x._2.split("\\,")
    val count = uv.length
    val set = scala.collection.mutable.Set[String]()
    uv.foreach { x => { set.add(x) } }
    val sb = new SplitValueBuilder(",")
    set.foreach { x => { sb.add(x) } }
    (x._1, s"${sb.build}|${set.size}")

  }
}

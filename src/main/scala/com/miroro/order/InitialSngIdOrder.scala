/*
 * Builds sales records for the "sng" channel from a pipe-delimited text input whose lines each
 * carry seventeen fields, and writes three gzip text outputs under the output prefix: the input
 * copied unchanged, one line per item, and one line per order bill. It also queries Hive checkout
 * tables and shapes their rows into pipe-joined text with every field trimmed through trimAll.
 * Arguments are positional: output prefix, input path, then a third value. The helpers at the end
 * test single fields or whole records and return booleans.
 */
package com.miroro.order

import com.miroro.util.SplitValueBuilder
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.sql.SparkSession

object InitialSngIdOrder {
  def main(args: Array[String]): Unit = {
    val spark: SparkSession = SparkSession.builder().appName("initialSngIdOrder").enableHiveSupport().getOrCreate()
    import spark.sql
    // The output value is joined directly to the subdirectory names with no separator added, so
    // "/data/" yields "/data/id_sng_order".
    val output = args(0)
    val input1 = args(1)
    val version = args(2)

    val sng_order = sql("select user_id,mobile_phone,order_id,paid_time,store_id,amount from cn_ods_checkoutreports.o_bas_vcheckout_order_d where status='80' and order_type='1'")
    val sng_order_text = sng_order.rdd
      .map(x => {
        val user_id = x.getString(0)
        val mobile_phone = x.getString(1)
        val order_id = x.getString(2)
        val paid_time = x.getTimestamp(3)
        val store_id = x.getInt(4)
        val amount = x.getDouble(5)
        // order_id comes first so that filterNullName tests it, and a null column becomes the text
        // "null" when concatenated. Rows with a blank or "null" order_id are dropped, and distinct
        // removes duplicates only after trimming.
        order_id + "|" + user_id + "|" + mobile_phone + "|" + paid_time + "|" + store_id + "|" + amount
      }).filter(x => filterNullName(x)).map(trimAll(_)).distinct()

    val sng_orderdetail = sql("select order_id,upc,item_type,price_with_tax,order_quantity,order_weight,gp_discount,associate_discount,fineline,department from cn_ods_checkoutreports.o_bas_checkout_order_line_d")
    val sng_order_line_text = sng_orderdetail.rdd
      .map(x => {
        val order_id = x.getString(0)
        val upc = x.getLong(1)
        val price_with_tax = x.getDouble(3)
        val item_type = x.getInt(2)
        val order_quantity = x.getInt(4)
        val order_weight = x.getDouble(5)
        val gp_discount = x.getDouble(6)

        // A null discount is kept as 0.0, because getDouble cannot return null.
        var associate_discount = 0.0
        if (!x.isNullAt(7)) {
          associate_discount = x.getDouble(7)
        }
        // The fineline value is read before its null check, so a null is written as "null" while
        // category stays empty.
        val fineline = x.getString(8)
        var category = ""
        if (!x.isNullAt(8)) {
          category = findCategory(fineline)
        }
        var dept = ""
        if (!x.isNullAt(9)) {
          dept = x.getInt(9).toString
        }

        // The field order matches the first eleven fields that the input file parse expects, from
        // order_id to associate_discount.
        order_id + "|" + dept + "|" + category + "|" + fineline + "|" + upc + "|" + item_type + "|" + price_with_tax + "|" + order_quantity + "|" + order_weight + "|" + gp_discount + "|" + associate_discount
      }).map(trimAll(_))

    val sng_evoucher = sql("select order_id,upc,evoucher_discount from cn_ods_checkoutreports.o_bas_v_evoucher_detail")
    val sng_evoucher_text = sng_evoucher.rdd
      .map(x => {
        val order_id = x.getString(0)
        val upc = x.getLong(1)
        val evoucher_discount = x.getDouble(2)
        order_id + "|" + upc + "|" + evoucher_discount
      }).map(trimAll(_))

    sng_order_line_text.map(x => {
      val vs = x.split("\\|")
      val order_id = vs(0)
      (order_id, x)
    }).distinct

    sng_order_text.map(x => {
      val vs = x.split("\\|")
      val order_id = vs(0)
      val other = vs(1) + "|" + vs(2) + "|" + vs(3) + "|" + vs(4) + "|" + vs(5)
      (order_id, other)
    }).distinct

    sng_evoucher_text.map(x => {
      val vs = x.split("\\|")
      val order_id = vs(0)
      val upc = vs(1)
      (order_id + "|" + upc, vs(2))
    }).reduceByKey((x, y) => {
      var xi = 0.0
      if (xi != "" && xi != "null") xi = x.toDouble else xi = 0.0
      var yi = 0.0
      if (yi != "" && yi != "null") yi = y.toDouble else yi = 0.0
      (xi + yi).toString
    })

    // Each line must split into at least seventeen fields. Java's split drops trailing empty
    // strings, so a line whose last field is empty produces a shorter array, and reading vs(16)
    // throws.
    val id_sng_order = spark.sparkContext.textFile(input1)
    //进行解析初始化id_sng_order_item
    val id_sng_order_item = id_sng_order.map(x => {
      val vs = x.split("\\|")
      val order_id = vs(0)
      val department = vs(1)
      val cat = vs(2)
      val fineline = vs(3)
      val upc = vs(4)
      val item_type = vs(5)
      val price_with_tax = vs(6)
      val order_quantity = vs(7)
      val order_weight = vs(8)
      val gp_discount = vs(9)
      val associate_discount = vs(10)
      val user_id = vs(11)
      val mobile_phone = vs(12)
      val time = vs(13)
      val store_id = vs(14)
      val amount = vs(15)
      val e_discount = vs(16)

      val out_channel = "sng"
      val out_order_id = order_id
      val out_timestamp = time
      val out_id = user_id
      val out_phone = mobile_phone
      val out_upc = upc
      val out_quantity = order_quantity
      // Item type "0" uses the unit price, and "1" multiplies it by the weight. Any other type is
      // priced at 0.0. For example, type "1" with price 10.5, weight 2.0 and quantity 3 gives
      // 21.0, and out_price is then 63.00.
      var price = 0.0
      if (item_type.equals("0")) {
        price = price_with_tax.toDouble
      } else if (item_type.equals("1")) {
        price = price_with_tax.toDouble * order_weight.toDouble
      }
      val out_price = price * order_quantity.toInt
      // The three discounts are summed. For example, 1.0 + 0.5 + 0.5 gives 2.00, and the price
      // after discount becomes 61.00.
      val out_discount = gp_discount.toDouble + associate_discount.toDouble + e_discount.toDouble
      val out_price_after_discount = out_price - out_discount
      // The empty field after store_id stands where the bill layout puts amount, so item and bill
      // lines keep matching positions.
      out_id + "|" + out_phone + "|1|" + out_channel + "|" + out_order_id + "|" + out_timestamp + "|" + store_id + "||" + department + "|" + cat + "|" + fineline + "|" +
        out_upc + "|" + "%.2f".format(out_price) + "|" + out_quantity + "|" + "%.2f".format(out_discount) + "|" + "%.2f".format(out_price_after_discount) + "|" + 0.0
    })

    // Lines are grouped by an order header made of user, phone, order, time, store and amount, and
    // the UPCs of each group are joined with commas.
    val id_sng_order_bill_upc = id_sng_order.map(x => {
      val vs = x.split("\\|")
      val order_id = vs(0)
      val department = vs(1)
      val cat = vs(2)
      val fineline = vs(3)
      val upc = vs(4)
      val item_type = vs(5)
      val price_with_tax = vs(6)
      val order_quantity = vs(7)
      val order_weight = vs(8)
      val gp_discount = vs(9)
      val associate_discount = vs(10)
      val user_id = vs(11)
      val mobile_phone = vs(12)
      val time = vs(13)
      val store_id = vs(14)
      val amount = vs(15)
      val e_discount = vs(16)

      val out_channel = "sng"
      val out_order_id = order_id
      val out_timestamp = time
      val out_id = user_id
      val out_phone = mobile_phone
      val out_upc = upc
      val out_quantity = order_quantity
      var price = 0.0
      if (item_type.equals("0")) {
        price = price_with_tax.toDouble
      } else if (item_type.equals("1")) {
        price = price_with_tax.toDouble * order_weight.toDouble
      }
      (out_id + "|" + out_phone + "|1|" + out_channel + "|" + out_order_id + "|" + out_timestamp + "|" +
        store_id + "|" + amount + "|" + 0.0,
        out_upc)
    }).reduceByKey((x, y) => {
      x + "," + y
    }).map(x => {
      // The count is the number of comma parts, so duplicates are included: "111,222,111" gives
      // "111,222,111|3".
      val s = x._2.split(",")
      val count = s.length
      (x._1, x._2 + "|" + count)
    })

    // Each line contributes "total price|discount|0.0" under the same header key as the UPC
    // grouping.
    val id_sng_order_bill_discount = id_sng_order.map(x => {
      val vs = x.split("\\|")
      val order_id = vs(0)
      val department = vs(1)
      val cat = vs(2)
      val fineline = vs(3)
      val upc = vs(4)
      val item_type = vs(5)
      val price_with_tax = vs(6)
      val order_quantity = vs(7)
      val order_weight = vs(8)
      val gp_discount = vs(9)
      val associate_discount = vs(10)
      val user_id = vs(11)
      val mobile_phone = vs(12)
      val time = vs(13)
      val store_id = vs(14)
      val amount = vs(15)
      val e_discount = vs(16)

      val out_channel = "sng"
      val out_order_id = order_id
      val out_timestamp = time
      val out_id = user_id
      val out_phone = mobile_phone
      val out_upc = upc
      val out_quantity = order_quantity
      var price = 0.0
      if (item_type.equals("0")) {
        price = price_with_tax.toDouble
      } else if (item_type.equals("1")) {
        price = price_with_tax.toDouble * order_weight.toDouble
      }
      val out_allprice = price * order_quantity.toInt
      val out_discount = gp_discount.toDouble + associate_discount.toDouble + e_discount.toDouble
      (out_id + "|" + out_phone + "|1|" + out_channel + "|" + out_order_id + "|" + out_timestamp + "|" +
        store_id + "|" + amount + "|" + 0.0
        , out_allprice + "|" + out_discount + "|" + 0.0)
    }).reduceByKey((x, y) => {
      // The first two fields are added and formatted to two decimals, and the third is fixed at
      // 0.0. A key with only one line never passes through this reduce, so its value stays
      // unformatted, for example "63.0|2.0|0.0".
      val s1 = x.split("\\|")
      val s2 = y.split("\\|")
      val price = s1(0).toDouble + s2(0).toDouble
      val price_a = s1(1).toDouble + s2(1).toDouble
      "%.2f".format(price) + "|" + "%.2f".format(price_a) + "|" + 0.0
    })

    // The raw input is saved as-is, and coalesce merges it into at most 128 partitions without a
    // shuffle.
    id_sng_order.coalesce(128).saveAsTextFile(output + "id_sng_order", classOf[GzipCodec])

    // Both sides come from the same input under the same key, so each header finds its partner.
    // The filter then drops bills whose user_id, the first header field, is blank.
    val id_sng_order_bill = id_sng_order_bill_upc.join(id_sng_order_bill_discount).filter(x => {
      val value1 = x._1
      val ss = value1.split("\\|")
      StringUtils.isNotBlank(ss(0))
    }).map(x => {
      val value1 = x._1
      val upc = x._2._1
      val discount = x._2._2
      // The bill line is the header, then price|discount|0.0, then the UPC list and its count.
      value1 + "|" + discount + "|" + upc
    })
    id_sng_order_bill.coalesce(128).saveAsTextFile(output + "id_sng_order_bill", classOf[GzipCodec])
    id_sng_order_item.coalesce(128).saveAsTextFile(output + "id_sng_order_item", classOf[GzipCodec])

  }

  /**
   * Returns the first two characters after left-padding to four digits, so "305" becomes "0305",
   * giving "03", and "7" gives "00". "null" and "" are passed through unchanged.
   */
  def findCategory(x: String): String = {
    if (x == "null") return "null"
    if (x == "") return ""
    var allFine = x
    val len = allFine.length
    // A value longer than four characters skips the padding loop because slen is negative, so
    // "12345" yields "12".
    if (len == 4) {
      return allFine.substring(0, 2)
    }
    // left-pad with zeros to four digits
    var slen = 4 - len
    while (slen > 0) {
      allFine = "0" + allFine
      slen -= 1
    }
    allFine.substring(0, 2)
  }

  /**
   * Returns true only for a string that is non-null, not the literal "null", and not blank.
   */
  def filterNullV(x: String) = {
    if (x == null || x.equals("null") || !StringUtils.isNotBlank(x)) {
      false
    }
    else {
      true
    }
  }

  /**
   * With a leading "+", any non-empty run of digits is accepted at any length; "+" alone fails
   * because isDigits rejects the empty string. Without the "+", the string must be digits only and
   * 7 to 14 characters long.
   */
  def filterPhone(x: String) = {
    if (x == null || x.equals("null")) false
    else if (x.startsWith("+")) {
      val y = x.substring(1)
      if (!NumberUtils.isDigits(y)) false
      else true
    }
    else {
      if (!NumberUtils.isDigits(x) || x.length > 14 || x.length < 7) false
      else StringUtils.isNotBlank(x)
    }
  }

  /**
   * Rejects a record that splits into a single field, or whose first field is blank or "null".
   */
  def filterNullName(x: String) = {
    val out = x.split("\\|")
    if (out.length == 1) false
    else if (StringUtils.isBlank(out(0)) || out(0) == null || out(0).equals("null")) false
    else true
  }

  /**
   * Accepts exactly 32 characters. A null argument throws rather than returning false.
   */
  def filterUserId(x: String) = {
    if (x.length != 32) false
    else true
  }

  /**
   * Accepts 28 characters or more, and filterUnionId below applies the same rule.
   */
  def filterOpenId(x: String) = {
    if (x.length < 28) false
    else true
  }

  def filterUnionId(x: String) = {
    if (x.length < 28) false
    else true
  }

  def trim(x: String): String = {
    x.trim
  }

  /**
   * Each field is trimmed and handed to SplitValueBuilder in order. Because split drops trailing
   * empty fields, those fields are never added.
   */
  def trimAll(x: String): String = {
    val out = x.split("\\|")
    val sb = new SplitValueBuilder()
    for (s <- out) {
      val to = trim(s)
      sb.add(to)
    }
    sb.build()
  }

}

/*
 * Builds order-history output from Hive tables: it joins online order headers, order lines, line
 * discounts and a user mapping into one pipe-delimited record per order line, then writes two gzip
 * text datasets, one row per order and one row per line. Lines are left-joined to discounts,
 * summed per line, keyed by oms_id, then inner-joined with header and user data. The combined RDD
 * is persisted because three per-order aggregations and the per-line mapping all read it. The
 * string helpers after main are standalone predicates and trimmers over single fields or
 * pipe-joined values.
 */
package com.miroro.order

import com.miroro.util.SplitValueBuilder
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import org.apache.hadoop.io.compress.{GzipCodec}
import org.apache.spark.sql.{SparkSession}
import org.apache.spark.storage.StorageLevel

object InitialGhsOrder {

  def main(args: Array[String]) {
    val spark = SparkSession.builder().appName("initialSngIdOrder").enableHiveSupport().getOrCreate()
    // The output prefix has directory names appended directly at the save calls, so it needs its
    // own trailing separator.
    val output = args(0)
    val date = args(1)
    val version = args(2)

    /**
      * WES online order
      */
    val ghs_order_user = spark.sql("select oid,user_id from cn_ods_salesorder.o_bas_orders_d").rdd.map(x => {
      val order_id = x.getLong(0)
      val user_id = x.getString(1)
      ("WES_" + order_id, user_id)
    })
    // Only status 80 rows from source WES are kept; shipping and packaging fees are summed into
    // one field, so 5.0 and 1.0 become "6.0".
    val ghs_order_hdr = spark.sql("select oms_id,delivery_phone,paid_time,store_id,amount,shipping_fee,packaging_fee from cn_ods_order.o_bas_ordhdr_d where order_status==80 and order_source=='WES'").rdd.map(x => {
      val oms_id = x.getString(0)
      val phone = x.getString(1)
      val paid_time = x.getTimestamp(2)
      val store_id = x.getInt(3)
      val amount = x.getDouble(4)
      val ship_fee = x.getDouble(5)
      val pack_fee = x.getDouble(6)
      (oms_id, phone + "|" + paid_time.toString() + "|" + store_id.toString() + "|" + amount.toString + "|" + (ship_fee + pack_fee).toString)
    })

    val ghs_order_lin = spark.sql("select oms_id,line_id,upc,price_with_tax,order_quantity,depart,category from cn_ods_order.o_bas_ordlin_d").rdd.map(x => {
      val oms_id = x.getString(0)
      val line_id = x.getInt(1)
      val upc = x.getLong(2)
      val price_with_tax = x.getDouble(3)
      val order_quantity = x.getInt(4)
      val depart = x.getInt(5).toString
      val fineline = x.getInt(6).toString
      // The category is the first two digits of the fineline padded to four, so fineline 305 gives
      // "0305" and category "03".
      val catg = findCategory(fineline)
      (oms_id + "|" + line_id.toString(), depart + "|" + catg + "|" + fineline + "|" + upc.toString + "|" + price_with_tax.toString + "|" + order_quantity.toString)
    })
    val ghs_order_discount = spark.sql("select oms_id,line_id,discount,discount_type from cn_ods_order.o_bas_ordlin_discounts").rdd.map(x => {
      val oms_id = x.getString(0)
      val line_id = x.getInt(1)
      val discount = x.getDouble(2)
      val discount_type = x.getInt(3)
      (oms_id + "|" + line_id.toString(), discount.toString + "|" + discount_type.toString)
    })
    // The left join keeps lines with no discount row as "0.0|0". Type 5 discounts go to the second
    // slot and all others to the first. The full line record stays in the key, so reduceByKey adds
    // up several discount rows of one line: "1.0|0.0" and "0.0|2.5" give "1.0|2.5".
    val ghs_order_lin_discount = ghs_order_lin.leftOuterJoin(ghs_order_discount).map(x => {
      val oms_id_line = x._1
      val lin_value = x._2._1
      val discountStr = x._2._2 match {
        case Some(s1) => s1
        case None => "0.0|0"
      }

      val discount = discountStr.split("\\|")(0)
      val discount_type = discountStr.split("\\|")(1)
      if (discount_type == "5") {
        (oms_id_line + "|" + lin_value, "0.0|" + discount)
      } else {
        (oms_id_line + "|" + lin_value, discount + "|0.0")
      }
    }).reduceByKey((x, y) => {
      val m = x.split("\\|")(0).toDouble + y.split("\\|")(0).toDouble
      val n = x.split("\\|")(1).toDouble + y.split("\\|")(1).toDouble
      m.toString + "|" + n.toString
    }).map(x => {
      // line_id is dropped here, so each line becomes one value under its order's oms_id.
      val oms_id = x._1.split("\\|")(0)
      // Key fields 2 to 7 are the line fields after oms_id and line_id; the summed discount pair is
      // appended after them.
      val oms_value = x._1.split("\\|")(2) + "|" + x._1.split("\\|")(3) + "|" + x._1.split("\\|")(4) + "|" + x._1.split("\\|")(5) + "|" + x._1.split("\\|")(6) + "|" + x._1.split("\\|")(7) + "|" + x._2
      (oms_id, oms_value)
    })

    // An inner join, so headers without a user mapping, and users without a qualifying header, are
    // dropped.
    val ghs_order = ghs_order_hdr.join(ghs_order_user).map(x => {
      val oms_id = x._1
      val oms_user = x._2._2
      val order_hdr = x._2._1
      (oms_id, oms_user + "|" + order_hdr)
    })
    // One record per order line; serialized memory-and-disk persistence with two replicas lets the
    // four later passes reuse it without recomputing the joins.
    val ghs_id_order = ghs_order_lin_discount.join(ghs_order).map(x => {
      val oms_id = x._1
      val lin_value = x._2._1
      val order_value = x._2._2
      oms_id + "|" + order_value + "|" + lin_value //0 oms_id,1 user_id,2 phone,3 time ,4 store,5 amount,6 fee ,7 depart ,8 category,9 fineline,10 upc 11 price 12 count 13 discount 14 discount5
    }).persist(StorageLevel.MEMORY_AND_DISK_SER_2)

    // The key is the shared bill prefix used by all three aggregations, so they can be joined on
    // it. The count is the number of lines, not distinct UPCs: "111,222,111" gives 3.
    val ghs_id_order_bill_upc = ghs_id_order.map(x => {
      val order_id = x.split("\\|")(0)
      val user_id = x.split("\\|")(1)
      val phone = x.split("\\|")(2)
      val time = x.split("\\|")(3)
      val store_id = x.split("\\|")(4)
      val price = x.split("\\|")(5)
      val pd_fee = x.split("\\|")(6)
      val upc = x.split("\\|")(10)
      (user_id + "|" + phone + "|1|" + "ghs" + "|" + order_id + "|" + time + "|" + store_id + "|" + price + "|" + pd_fee, upc)
    }).reduceByKey((x, y) => {
      x + "," + y
    }).map(x => {
      val count = x._2.split("\\,").length
      (x._1, x._2 + "|" + count.toString)
    })

    val ghs_id_order_bill_discount = ghs_id_order.map(x => {
      val order_id = x.split("\\|")(0)
      val user_id = x.split("\\|")(1)
      val phone = x.split("\\|")(2)
      val time = x.split("\\|")(3)
      val store_id = x.split("\\|")(4)
      val total_price = x.split("\\|")(5)
      val pd_fee = x.split("\\|")(6)
      val dept = x.split("\\|")(7)
      val catg = x.split("\\|")(8)
      val fineline = x.split("\\|")(9)
      val upc = x.split("\\|")(10)
      val price = x.split("\\|")(11).toDouble * x.split("\\|")(12).toDouble
      val discount5 = x.split("\\|")(14)
      val discount = x.split("\\|")(13)
      (user_id + "|" + phone + "|1|" + "ghs" + "|" + order_id + "|" + time + "|" + store_id + "|" + total_price + "|" + pd_fee, price.toString + "|" + discount.toDouble.toString)
    }).reduceByKey((x, y) => {
      val price = x.split("\\|")(0).toDouble + y.split("\\|")(0).toDouble
      val price_a = x.split("\\|")(1).toDouble + y.split("\\|")(1).toDouble
      price.formatted("%.2f") + "|" + price_a.formatted("%.2f")
    })

    // Same key as above, summing only the type 5 discount slot.
    val ghs_id_order_bill_discount5 = ghs_id_order.map(x => {
      val order_id = x.split("\\|")(0)
      val user_id = x.split("\\|")(1)
      val phone = x.split("\\|")(2)
      val time = x.split("\\|")(3)
      val store_id = x.split("\\|")(4)
      val total_price = x.split("\\|")(5)
      val pd_fee = x.split("\\|")(6)
      val dept = x.split("\\|")(7)
      val catg = x.split("\\|")(8)
      val fineline = x.split("\\|")(9)
      val upc = x.split("\\|")(10)
      val price = x.split("\\|")(11).toDouble * x.split("\\|")(12).toDouble
      val discount5 = x.split("\\|")(14)
      val discount = x.split("\\|")(13)
      (user_id + "|" + phone + "|1|" + "ghs" + "|" + order_id + "|" + time + "|" + store_id + "|" + total_price + "|" + pd_fee, discount5.toDouble.toString)
    }).reduceByKey((x, y) => {
      (x.toDouble + y.toDouble).formatted("%.2f")
    })

    // Each output row is the bill key followed by summed price, discount, type 5 discount, the
    // comma-joined UPCs and the line count.
    val ghs_id_order_bill = ghs_id_order_bill_discount.join(ghs_id_order_bill_discount5).map(x => {
      val order_value = x._1
      val discount = x._2._1
      val discount5 = x._2._2
      (order_value, discount + "|" + discount5)

    }).join(ghs_id_order_bill_upc).map(x => {
      val order_value = x._1
      val upc = x._2._2
      val discount = x._2._1
      order_value + "|" + discount + "|" + upc
    })

    // The double pipe after store_id leaves an empty column. Net price subtracts only the
    // non-type-5 discount: 3.5×2 with discount 1.0 gives "7.00" and "6.00".
    val ghs_id_order_item = ghs_id_order.map(x => {
      val order_id = x.split("\\|")(0)
      val user_id = x.split("\\|")(1)
      val phone = x.split("\\|")(2)
      val time = x.split("\\|")(3)
      val store_id = x.split("\\|")(4)
      val total_price = x.split("\\|")(5)
      val pd_fee = x.split("\\|")(6)
      val dept = x.split("\\|")(7)
      val catg = x.split("\\|")(8)
      val fineline = x.split("\\|")(9)
      val upc = x.split("\\|")(10)
      val quantity = x.split("\\|")(12)
      val price = x.split("\\|")(11).toDouble * quantity.toInt
      val discount5 = x.split("\\|")(14)
      val discount = x.split("\\|")(13)
      user_id + "|" + phone + "|1|" + "ghs" + "|" + order_id + "|" + time + "|" + store_id + "||" + dept + "|" + catg + "|" + fineline + "|" + upc + "|" + price.formatted("%.2f") + "|" + quantity + "|" + discount + "|" + (price - discount.toDouble).formatted("%.2f") + "|" + discount5
    })

    // coalesce caps each output at 64 gzip part files without a full shuffle.
    ghs_id_order_bill.coalesce(64).saveAsTextFile(output + "id_ghs_order_bill", classOf[GzipCodec])
    ghs_id_order_item.coalesce(64).saveAsTextFile(output + "id_ghs_order_item", classOf[GzipCodec])
  }

  /**
    * look for category by fineline
    */
  def findCategory(x: String): String = {
    // The literal text "null" and the empty string both give "". Longer than four characters, no
    // padding happens and the first two are taken: "12345" gives "12", while "7" pads to "0007"
    // and gives "00".
    if (x == "null") {
      ""
    } else if (x == "") {
      ""
    } else {
      var allFine = x
      var len = allFine.length
      if (len == 4) {
        allFine.substring(0, 2)
      } else {
        var slen = 4 - len
        while (slen > 0) {
          allFine = "0" + allFine
          slen = slen - 1
        }
        allFine.substring(0, 2)
      }
    }
  }

  def filterNullV(x: String): Boolean = {
    // Null, the text "null", and empty or whitespace-only strings all fail.
    x match {
      case null => false
      case "null" => false
      case _ => StringUtils.isNotBlank(x)
    }
  }

  def filterPhone(x: String): Boolean = {
    x match {
      case null => false
      case "null" => false
      case _ => {
        // With a leading "+" only the digits are checked, with no length limit; "+" alone fails
        // because isDigits rejects an empty string. Without it, 7 to 14 digits pass, so
        // "13800138000" passes and "123456" fails.
        if (x.startsWith("+")) {
          val y = x.substring(1)
          NumberUtils.isDigits(y)
        } else {
          if (NumberUtils.isDigits(x) && (x.length <= 14 && x.length >= 7)) {
            StringUtils.isNotBlank(x)
          } else {
            false
          }
        }
      }
    }
  }

  def filterNullName(x: String): Boolean = {
    // At least two pipe-separated fields are needed; split drops trailing empty fields, so "abc|"
    // yields one field and fails. The first field must be non-blank and not the text "null".
    val out = x.split("\\|")
    if (out.length == 1) {
      false
    } else {
      if (StringUtils.isBlank(out(0))) {
        false
      } else {
        if (out(0) == null) {
          false
        } else {
          if (out(0) != "null") {
            true
          } else false
        }
      }
    }
  }

  def filterUserId(x: String): Boolean = {
    // Only strings of exactly 32 characters pass.
    if (x.length == 32) {
      true
    } else false
  }

  def filterOpenId(x: String): Boolean = {
    // Strings of 28 characters or more pass.
    if (x.length < 28) {
      false
    } else {
      true
    }
  }

  def filterUnionId(x: String): Boolean = {
    // Same 28-character minimum as filterOpenId.
    if (x.length < 28) {
      false
    } else true
  }

  def trim(x: String): String = {
    x.trim
  }

  /**
    * trim all elements
    */
  def trimAll(x: String): String = {
    // Each pipe-separated field is trimmed and passed to the builder in order; trailing empty
    // fields are already gone after split.
    val out = x.split("\\|")
    val sb = new SplitValueBuilder()
    for (s <- out) {
      val to = trim(s)
      sb.add(to)
    }
    sb.build()
  }
}

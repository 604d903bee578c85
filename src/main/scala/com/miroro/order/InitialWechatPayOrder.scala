/*
 * Builds gzipped text exports of WeChat-paid orders from Hive tables with Spark. Payment reference
 * numbers that have an openid are joined to host authorizations. Those are joined to register
 * visits on a store|register|date|transaction key, then to scanned lines on store|visit|date, and
 * last to item attributes on the item number. Every intermediate value is a pipe-joined string, so
 * each stage reads fields by position from the string the stage before it built. The item table is
 * also written out on its own.
 */
package com.miroro.order

import com.miroro.util.SplitValueBuilder
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.sql.SparkSession

object InitialWechatPayOrder {
  def main(args: Array[String]): Unit = {

    val spark = SparkSession
      .builder()
      .appName("initialWechatpayOrder")
      .enableHiveSupport()
      .getOrCreate()

    import spark.implicits._

    // The output prefix is concatenated directly with the subdirectory names item_info and
    // id_wp_order, so it needs its own trailing path separator.
    val output = args(0)
    val date = args(1)
    val version = args(2)

    // 1- order_id  2: user_id
    val ref_no_openid = spark.sql("select pos_retri_ref_no,openid from cn_ods_online_payment.o_bas_pay_info_d where openid != ''")
      .rdd.map(x => {
      // The SQL condition openid != '' also drops null openids, because a comparison with null is
      // not true; filterOpenId then keeps only openids of at least 28 characters.
      val ref_no = x.getString(0)
      val openid = x.getString(1)
      (ref_no, openid)
    }).distinct()
      .filter(x => filterOpenId(x._2) && filterNullV(x._1))

    //ref_no -> store_nbr	register_nbr	auth_date	transaction_nbr
    val host_info = spark.sql("select gateway_ref,store_nbr,register_nbr,auth_date,transaction_nbr from cn_ods_cn_wm_mb_vm.o_bas_host_authorization_d")
      .rdd.map(x => {
      val gateway_ref = x.getString(0)
      val store_nbr = x.getInt(1)
      val register_nbr = x.getInt(2)
      // A null auth_date concatenates as the text null, and filterNullV rejects that text when it
      // checks field 2 below.
      val date = x.getString(3)
      val ts_nbr = x.getInt(4)
      (gateway_ref, store_nbr + "|" + register_nbr + "|" + date + "|" + ts_nbr)
    }).map(x => {
      val s1 = trim(x._1) //order_id
      // Trimming every field makes this value equal, character for character, to the visit key
      // built from the same four columns, which the later join needs.
      val s2 = trimAll(x._2)
      (s1, s2)
    }).filter(x => {
      // String.split drops trailing empty strings, so a value whose last field is empty yields
      // fewer than 4 parts and fails the length check.
      val s = x._2.split("\\|")
      filterNullV(x._1) && filterNullV(s(0)) && filterNullV(s(1)) && filterNullV(s(2)) && s.length == 4
    })

    //visit_info
    val visit_info = spark.sql("select store_nbr,register_nbr,visit_date,transaction_nbr,visit_nbr,tot_visit_amt from cn_ods_cn_wm_mb_vm.o_bas_visit_d")
      .rdd.map(x => {
      val store_nbr = x.getInt(0)
      val register_nbr = x.getInt(1)
      var date = ""
      // A null visit_date becomes an empty field, which the filter below removes.
      if (!x.isNullAt(2)) {
        date = x.getDate(2).toString
      }
      val ts_nbr = x.getInt(3)
      val visit_nbr = x.getInt(4)
      // Double.toString carries the amount as text, for example 12.5, and it reaches the output
      // unchanged.
      val total_price = x.getDouble(5).toString
      (store_nbr + "|" + register_nbr + "|" + date + "|" + ts_nbr, visit_nbr + "|" + total_price + "|" + register_nbr)
    }).map(x => {
      val s1 = trimAll(x._2)
      val s2 = trimAll(x._1)
      (s2, s1)
    }).filter(x => {
      val s = x._1.split("\\|")
      s.length == 4 && filterNullV(s(2)) && filterNullV(s(1)) && filterNullV(s(0)) && filterNullV(x._2)
    })

    //scan_info
    val scan_info = spark.sql("select store_nbr,visit_nbr,visit_date,scan_id,scan_cnt,unit_qty,vat_sell_price_amt,linksave_item_ind from cn_ods_cn_wm_mb_vm.o_bas_scan_d")
      .rdd.map(x => {
      val store_nbr = x.getShort(0).toString
      val visit_nbr = x.getInt(1).toString
      var date = ""
      if (!x.isNullAt(2)) {
        // Timestamp.toString gives a date, a space and a time; keeping the part before the space
        // lets this key match dates taken from java.sql.Date.toString elsewhere.
        date = x.getTimestamp(2).toString
        date = date.split("\\ ")(0)
      }
      val scan_id = x.getInt(3).toString
      val scan_cnt = x.getShort(4).toString
      val unit_qty = x.getDecimal(5).doubleValue()
      var price = 0.0
      if (!x.isNullAt(6)) {
        price = x.getDecimal(6).doubleValue()
      }
      // Returned units make the line amount negative; for example unit_qty -2.0 with price 5.0
      // stores -5.0.
      if (unit_qty < 0.0) {
        price = (-1) * price
      }
      // NA keeps the field non-empty when linksave_item_ind is null, so the positional split
      // downstream still finds five fields.
      var stype = "NA"
      if (!x.isNullAt(7)) {
        stype = x.getShort(7).toString
      }
      (store_nbr + "|" + visit_nbr + "|" + date, scan_id + "|" + scan_cnt + "|" + unit_qty + "|" + price + "|" + stype)
    }).map(x => {
      val s1 = trimAll(x._1)
      val s2 = trimAll(x._2)
      (s1, s2)
    }).filter(x => {
      val s = x._1.split("\\|")
      s.length == 3 && filterNullV(s(0)) && filterNullV(s(1)) && filterNullV(s(2))
    })

    //raw item information
    val item_info = spark.sql("select item_nbr,upc_nbr,fineline_nbr,dept_nbr from cn_ods_cn_wc_vm.o_bas_item_ascii_d")
      .rdd.map(x => {
      val item_nbr = x.getInt(0).toString
      // Formatting with no decimals avoids the scientific notation that Double.toString uses for
      // large values, so a 13-digit UPC prints as plain digits.
      val upc = x.getDouble(1).formatted("%.0f")
      val fineline_nbr = x.getInt(2).toString
      val dept_nbr = x.getInt(3).toString
      (item_nbr, (upc + "|" + fineline_nbr + "|" + dept_nbr))
    })

    // coalesce only merges partitions without a shuffle, which caps the number of gzip part files
    // at 64 (128 for the order export).
    item_info.map(x => {
      x._1 + "|" + x._2
    }).coalesce(64)
      .saveAsTextFile(output + "item_info", classOf[GzipCodec])
    //user_id,,wp,order_id,order_date,store_nbr,upc,fineline,dept,stype,price,quantity,total,reg_nbr
    ref_no_openid.join(host_info)
      .map(x => {
        val ref_no = x._1
        val openid = x._2._1
        // Re-keying on the whole host string lets it join visit_info, whose key has the same
        // store|register|date|transaction layout.
        val host_value = x._2._2
        (host_value, openid)
      }).join(visit_info)
      .map(x => {
        val host_value = x._1
        val s = host_value.split("\\|")
        val store_nbr = s(0)
        val date = s(2)
        val openid = x._2._1
        val sv = x._2._2.split("\\|")
        val visit_nbr = sv(0)
        val total_price = sv(1)
        val reg_nbr = sv(2)
        val order_id = store_nbr + "-" + visit_nbr + "-" + date
        (store_nbr + "|" + visit_nbr + "|" + date, openid + "|" + total_price + "|" + reg_nbr)
      }).join(scan_info).map(x => {
      val order_info = x._1
      val s = order_info.split("\\|")
      val store_nbr = s(0)
      val visit = s(1)
      val date = s(2)

      // The order id joins store, visit and date with underscores, for example store 12 and visit
      // 345 give 12_345_ followed by the date.
      val order_id = store_nbr + "_" + visit + "_" + date
      val s1 = x._2._1.split("\\|")
      val userid = s1(0)
      val total_price = s1(1)
      val reg_nbr = s1(2)

      val sv = x._2._2.split("\\|")
      // scan_id is the key joined against item_nbr in item_info.
      val item_nbr = sv(0)
      val quantity = sv(2)
      val price = sv(3)
      val stype = sv(4)

      (item_nbr, userid + "||wp|" + order_id + "|" + date + "|" + store_nbr + "|" + stype + "|" + price + "|" + quantity + "|" + total_price + "|" + reg_nbr)
    }).join(item_info).map(x => {
      // Indices follow the layout built in the map above; changing one side means changing the
      // other.
      val oi = x._2._1.split("\\|")
      // The record starts userid, an empty field, then wp, so index 1 is always empty and the
      // channel sits at index 2.
      val userid = oi(0)
      val channel = oi(2)
      val order_id = oi(3)
      val date = oi(4)
      val store_nbr = oi(5)
      val stype = oi(6)
      val price = oi(7)
      val quantity = oi(8)
      val item_info = x._2._2
      val total = oi(9)
      val reg_nbr = oi(10)
      // item_info (upc|fineline|dept) goes between store_nbr and stype, matching the column list
      // written above the joins.
      userid + "||wp|" + order_id + "|" + date + "|" + store_nbr + "|" + item_info + "|" + stype + "|" + price + "|" + quantity + "|" + total + "|" + reg_nbr
    }).coalesce(128)
      .saveAsTextFile(output + "id_wp_order", classOf[GzipCodec])

  }

  def filterNullV(x: String): Boolean = {
    // The literal null is rejected as well, because concatenating a null value into a key produces
    // that text.
    if (x == null || x == "null")
      return false
    StringUtils.isNotBlank(x)
  }

  def filterPhone(x: String): Boolean = {
    if (x == null || x == "null") {
      return false
    }

    if (x.startsWith("+")) {
      val y = x.substring(1)
      return NumberUtils.isDigits(y)
    }
    if (!NumberUtils.isDigits(x)) {
      return false
    }
    if (x.length > 14 || x.length < 7) {
      return false
    }
    StringUtils.isNotBlank(x)
  }

  def filterNullName(x: String): Boolean = {
    val out = x.split("\\|")
    if (out.size == 1) {
      return false
    }
    if (StringUtils.isBlank(out(0))) {
      return false
    }
    if (out(0) == null || out(0) == "null") {
      return false
    }
    true
  }

  def filterUserId(x: String): Boolean = {
    return x.length == 32
  }

  def filterOpenId(x: String): Boolean = {
    // Only length is checked, so any string of 28 or more characters passes.
    return x.length >= 28
  }

  def filterUnionId(x: String): Boolean = {
    return x.length >= 28
  }

  def trim(x: String): String = {
    StringUtils.trim(x)
  }

  def trimAll(x: String): String = {
    // Each pipe-separated piece is trimmed on its own before being added to the builder, so spaces
    // around inner fields are removed as well as spaces at the ends.
    val out = x.split("\\|")
    val sb = new SplitValueBuilder()
    for (s <- out) {
      val to = trim(s)
      sb.add(to)
    }
    sb.build()
  }

}

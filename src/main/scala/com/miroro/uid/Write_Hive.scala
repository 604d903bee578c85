/*
 * Loads six pipe-delimited text files, named by the first six command-line arguments, into two
 * Hive tables. Each line is split on "|", and its fields are placed by position into a Row, with
 * some converted to Int or Double. The Rows are then bound to a StructType, registered as a temp
 * view and inserted with select *. Inputs alternate: 18-column item rows go to
 * dwd_uid_order_item_d and 15-column bill rows go to dwd_uid_order_bill_d, all into one fixed
 * insert_day partition. Because select * maps columns by position, each Row and its schema must
 * keep the target table's column order.
 */
package com.miroro.uid

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.udf

import java.text.SimpleDateFormat
import java.sql.Timestamp

import org.apache.commons.lang.StringUtils

object Write_Hive {
  def main(args: Array[String]): Unit = {

    // Hive support is needed so the spark.sql insert statements can write to Hive tables.
    val spark = SparkSession
      .builder()
      .appName("toHive")
      .enableHiveSupport()
      .getOrCreate()


    import spark.implicits._

    val zero = udf((x: String) => if (x.getClass.getName == "java.lang.String") 0 else 0)

    /**
      * 将时间字符串转换为毫秒时间戳
      *
      * @param tm 2018-02-02 20:53:37
      */
    def tranTimeToLong(tm: String): Long = {
      // The string is parsed in the JVM default time zone, and text not matching the pattern makes
      // parse throw a ParseException.
      val fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      val dt = fm.parse(tm)
      dt.getTime()
    }

    // Wraps the epoch milliseconds from tranTimeToLong, so "2018-02-02 20:53:37" becomes a
    // Timestamp at that local time.
    def to_ts(tms: String): Timestamp = {
      return new Timestamp(tranTimeToLong(tms))
    }

    // Arguments are read one by one, so if fewer than six are given, an
    // ArrayIndexOutOfBoundsException is thrown only after the earlier inputs have already been
    // inserted.
    val input0 = args(0)
    val ghs_item = spark.sparkContext.textFile(input0)
    val ghs_item_rdd = ghs_item.map(_.split("\\|"))
      .map(p => Row(p(0), p(1), p(2),
        p(3).toInt, p(4), p(5), p(6), p(7), p(8), p(9), p(10), p(11), p(12),
        p(13).toDouble, p(14).toDouble, p(15).toDouble,p(16).toDouble, p(17).toDouble)
      )

    // Field i here types Row element i: index 3 is Int, 13 to 17 are Double, and all others are
    // String.
    val schema1 =
      (new StructType)
        .add("uid",StringType,true)
        .add("user_id",StringType,true)
        .add("phone",StringType,true)
        .add("flag",IntegerType,true)
        .add("channel",StringType,true)
        .add("order_id",StringType,true)
        .add("date", StringType,true)
        .add("store_id", StringType,true)
        .add("register_nbr",StringType,true)
        .add("dept",StringType,true)
        .add("category", StringType,true)
        .add("fineline",StringType,true)
        .add("upc",StringType,true)
        .add("price",DoubleType,true)
        .add("quantity",DoubleType,true)
        .add("discount",DoubleType,true)
        .add("price_after_discount",DoubleType,true)
        .add("delivery_discount",DoubleType,true)

    // The RDD is lazy, so any mismatch between Row values and the schema surfaces only when the
    // insert below runs.
    val ghs_item_df = spark.createDataFrame(ghs_item_rdd, schema1)
    ghs_item_df.createOrReplaceTempView("temp1")
    // Insert into appends, so running the job again on the same inputs writes the rows a second
    // time into the same fixed partition.
    spark.sql("insert into table cn_omni_uid.dwd_uid_order_item_d partition(insert_day='2019-01-21') select * from temp1")

    val input1 = args(1)
    val ghs_bill = spark.sparkContext.textFile(input1)
    // A bill line needs 15 fields: index 3 and 14 become Int, indexes 8 to 12 become Double, and 0
    // to 2, 4 to 7 and 13 stay String.
    val ghs_bill_rdd = ghs_bill.map(_.split("\\|")).map(p=>Row(p(0),p(1),p(2),p(3).toInt,p(4),p(5),p(6),p(7),p(8).toDouble,p(9).toDouble,p(10).toDouble,p(11).toDouble,p(12).toDouble,p(13),p(14).toInt))

    // The column order must match the positions built in ghs_bill_rdd just above.
    val schema2 =
      (new StructType)
        .add("uid",StringType,true)
        .add("user_id",StringType,true)
        .add("phone",StringType,true)
        .add("flag",IntegerType,true)
        .add("channel",StringType,true)
        .add("order_id",StringType,true)
        .add("date", StringType,true)
        .add("store_id",StringType,true)
        .add("price_after_discount",DoubleType,true)
        .add("pd_fee",DoubleType,true)
        .add("total_price",DoubleType,true)
        .add("discount",DoubleType,true)
        .add("delivery_discount",DoubleType,true)
        .add("upc_list",StringType,true)
        .add("upc_list_size",IntegerType,true)

    val ghs_bill_df = spark.createDataFrame(ghs_bill_rdd, schema2)
    ghs_bill_df.createOrReplaceTempView("temp2")
    // Bill rows from both earlier inputs land in the same table and partition.
    spark.sql("insert into table cn_omni_uid.dwd_uid_order_bill_d partition(insert_day='2019-01-21') select * from temp2")


    val input2 = args(2)
    val sng_item = spark.sparkContext.textFile(input2)
    // The same 18-field item layout and conversions as the first input, so the same split and
    // parse failures apply.
    val sng_item_rdd = sng_item.map(_.split("\\|"))
      .map(p => Row(p(0), p(1), p(2),
        p(3).toInt, p(4), p(5), p(6), p(7), p(8), p(9), p(10), p(11), p(12),
        p(13).toDouble, p(14).toDouble, p(15).toDouble, p(16).toDouble, p(17).toDouble)
      )

    val schema3 =
      (new StructType)
        .add("uid",StringType,true)
        .add("user_id",StringType,true)
        .add("phone",StringType,true)
        .add("flag",IntegerType,true)
        .add("channel",StringType,true)
        .add("order_id",StringType,true)
        .add("date", StringType,true)
        .add("store_id", StringType,true)
        .add("register_nbr",StringType,true)
        .add("dept",StringType,true)
        .add("category", StringType,true)
        .add("fineline",StringType,true)
        .add("upc",StringType,true)
        .add("price",DoubleType,true)
        .add("quantity",DoubleType,true)
        .add("discount",DoubleType,true)
        .add("price_after_discount",DoubleType,true)
        .add("delivery_discount",DoubleType,true)

    val sng_item_df = spark.createDataFrame(sng_item_rdd, schema3)
    sng_item_df.createOrReplaceTempView("temp3")
    // Appends to the item table alongside the rows from the first input.
    spark.sql("insert into table cn_omni_uid.dwd_uid_order_item_d partition(insert_day='2019-01-21') select * from temp3")

    val input3 = args(3)
    val sng_bill = spark.sparkContext.textFile(input3)
    // The same 15-field bill layout as the second input.
    val sng_bill_rdd = sng_bill.map(_.split("\\|")).map(p=>Row(p(0),p(1),p(2),p(3).toInt,p(4),p(5),p(6),p(7),p(8).toDouble,p(9).toDouble,p(10).toDouble,p(11).toDouble,p(12).toDouble,p(13),p(14).toInt))

    val schema4 =
      (new StructType)
        .add("uid",StringType,true)
        .add("user_id",StringType,true)
        .add("phone",StringType,true)
        .add("flag",IntegerType,true)
        .add("channel",StringType,true)
        .add("order_id",StringType,true)
        .add("date", StringType,true)
        .add("store_id",StringType,true)
        .add("price_after_discount",DoubleType,true)
        .add("pd_fee",DoubleType,true)
        .add("total_price",DoubleType,true)
        .add("discount",DoubleType,true)
        .add("delivery_discount",DoubleType,true)
        .add("upc_list",StringType,true)
        .add("upc_list_size",IntegerType,true)

    val sng_bill_df = spark.createDataFrame(sng_bill_rdd, schema4)
    sng_bill_df.createOrReplaceTempView("temp4")
    spark.sql("insert into table cn_omni_uid.dwd_uid_order_bill_d partition(insert_day='2019-01-21') select * from temp4")

    val input4 = args(4)
    val wp_item = spark.sparkContext.textFile(input4)
    // Unlike the other item inputs, the date gets " 00:00:00.0" appended, so "2019-01-20" becomes
    // "2019-01-20 00:00:00.0". Index 15 is rounded to two decimals by formatting and then parsing
    // again, so 3.14159 becomes "3.14" and then 3.14.
    val wp_item_rdd = wp_item.map(_.split("\\|"))
      .map(p => Row(p(0), p(1), p(2),
        p(3).toInt, p(4), p(5), p(6)+" 00:00:00.0", p(7), p(8), p(9), p(10), p(11), p(12),
        p(13).toDouble, p(14).toDouble, p(15).toDouble.formatted("%.2f").toDouble, p(16).toDouble, p(17).toDouble)
      )

    val schema5 =
      (new StructType)
        .add("uid",StringType,true)
        .add("user_id",StringType,true)
        .add("phone",StringType,true)
        .add("flag",IntegerType,true)
        .add("channel",StringType,true)
        .add("order_id",StringType,true)
        .add("date", StringType,true)
        .add("store_id", StringType,true)
        .add("register_nbr",StringType,true)
        .add("dept",StringType,true)
        .add("category", StringType,true)
        .add("fineline",StringType,true)
        .add("upc",StringType,true)
        .add("price",DoubleType,true)
        .add("quantity",DoubleType,true)
        .add("discount",DoubleType,true)
        .add("price_after_discount",DoubleType,true)
        .add("delivery_discount",DoubleType,true)

    val wp_item_df = spark.createDataFrame(wp_item_rdd, schema5)
    wp_item_df.createOrReplaceTempView("temp5")
    spark.sql("insert into table cn_omni_uid.dwd_uid_order_item_d partition(insert_day='2019-01-21') select * from temp5")

    val input5 = args(5)
    val wp_bill = spark.sparkContext.textFile(input5)
    // The date gets the same time suffix as the item rows above, so "2019-01-20" becomes
    // "2019-01-20 00:00:00.0".
    val wp_bill_rdd = wp_bill.map(_.split("\\|")).map(p=>Row(p(0),p(1),p(2),p(3).toInt,p(4),p(5),p(6) + " 00:00:00.0",p(7),p(8).toDouble,p(9).toDouble,p(10).toDouble,p(11).toDouble,p(12).toDouble,p(13),p(14).toInt))

    val schema6 =
      (new StructType)
        .add("uid",StringType,true)
        .add("user_id",StringType,true)
        .add("phone",StringType,true)
        .add("flag",IntegerType,true)
        .add("channel",StringType,true)
        .add("order_id",StringType,true)
        .add("date", StringType,true)
        .add("store_id", StringType,true)
        .add("price_after_discount",DoubleType,true)
        .add("pd_fee",DoubleType,true)
        .add("total_price",DoubleType,true)
        .add("discount",DoubleType,true)
        .add("delivery_discount",DoubleType,true)
        .add("upc_list",StringType,true)
        .add("upc_list_size",IntegerType,true)

    val wp_bill_df = spark.createDataFrame(wp_bill_rdd, schema6)
    wp_bill_df.createOrReplaceTempView("temp6")
    // Last of the six inserts; the job ends after it with no explicit stop of the session.
    spark.sql("insert into table cn_omni_uid.dwd_uid_order_bill_d partition(insert_day='2019-01-21') select * from temp6")

  }

  /**
   * Returns false for null, for the literal text "null" and for blank strings (empty or whitespace
   * only), and true otherwise. For example, " " gives false and "0" gives true.
   */
  def filterNullV(x: String) : Boolean = {
    if (x == null) {return false}
    if (x == "null") {return false}
    return StringUtils.isNotBlank(x)
  }
}

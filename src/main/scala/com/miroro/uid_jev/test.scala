/*
 * Builds an id graph in Spark from several Hive tables. Each source row becomes a pipe-joined
 * string, which is split into typed id vertices and into id pairs. The vertices are trimmed,
 * filtered, deduplicated, numbered with zipWithIndex and appended to the vertices table. The pairs
 * are joined twice against those numbers to give edge rows, which are saved as text under a
 * timestamped path. Checkout users are also copied into table sh first.
 */
package com.miroro.uid_jev

import java.text.SimpleDateFormat
import java.util.Date

import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}

object test {

  def main(args: Array[String]) {

    val spark = SparkSession.builder().appName("cc_jev").enableHiveSupport().getOrCreate()

    // Table names are unqualified, so each "use" must come before the query that reads from that
    // database.
    spark.sql("use cn_ods_checkoutreports")
    // A null column concatenates as the string "null". For example, a user with no phone gives
    // "u1|null", which is why "null" ids are filtered out later.
    val vertices_rdd = spark.sql("select user_id,mobile_phone from o_bas_checkout_users").rdd.map(row => row(0) + "|" + row(1))
    vertices_rdd.take(10).foreach(println)

    spark.sql("select user_id,mobile_phone from o_bas_checkout_users").createOrReplaceTempView("mytable")
    println("save data!!!!!!!!!!!!!!!!")
    spark.sql("use cn_omni_uid")
    // "select *" inserts by column position, so sh's column order must match (user_id,
    // mobile_phone).
    spark.sql("insert into table sh select * from mytable")

    spark.sql("use cn_ods_checkoutreports")
    val df1 = spark.sql("select user_id,mobile_phone from o_bas_checkout_users")
    val checkout = df1.rdd.map(row => row(0) + "|" + row(1))
    spark.sql("use cn_ods_mobilereports")
    val df2 = spark.sql("select thirdparty_id,user_id,union_id from o_bas_vmobile_thirdparty_d")
    val ghs_2 = df2.rdd.map(row => row(0) + "|" + row(1) + "|" + row(2))
    spark.sql("use cn_ods_miniprogram")
    val df3 = spark.sql("select openid,unionid,mobile from o_bas_weixin_user_d")
    val ghs = df3.rdd.map(row => row(0) + "|" + row(1) + "|" + row(2))
    spark.sql("use cn_ods_apiwmcnwechatwalmart")
    val df4 = spark.sql("select openid,unionid from o_bas_user_info_d")
    val wfans = df4.rdd.map(row => row(0) + "|" + row(1))
    spark.sql("use cn_ods_apiwmcnwechatsams")
    val df5 = spark.sql("select openid,unionid from o_bas_user_info_d")
    val wmcnwechatsams = df5.rdd.map(row => row(0) + "|" + row(1))
    spark.sql("use cn_ods_jddjreports")
    val df6 = spark.sql("select user_id,delivery_phone from o_bas_oms_ordhdr_d")
    val jddj = df6.rdd.map(row => row(0) + "|" + row(1))

    val ghs_type = ghs.map(line => ghs_mod(line)).flatMap(line => line.iterator)
    // A limit of -1 keeps trailing empty fields, so "u1|" yields ("u1","userid") and ("","phone").
    // The empty id is dropped at the distinct step.
    val jddj_type = jddj.map(x => List((x.split("\\|", -1)(0), "userid"), (x.split("\\|", -1)(1), "phone"))).flatMap(line => line.iterator)
    val checkout_type = checkout.map(x => List((x.split("\\|", -1)(0), "userid"), (x.split("\\|", -1)(1), "phone"))).flatMap(line => line.iterator)
    val ghs_2_type = ghs_2.map(x => List((x.split("\\|", -1)(0), "ghs_openid"), (x.split("\\|", -1)(1), "userid"), (x.split("\\|", -1)(2), "unionid"))).flatMap(line => line.iterator)
    val sams_type = wmcnwechatsams.map(x => List((x.split("\\|", -1)(0), "sams_openid"), (x.split("\\|", -1)(1), "unionid"))).flatMap(line => line.iterator)
    val wfans_type = wfans.map(x => List((x.split("\\|", -1)(0), "wfans_openid"), (x.split("\\|", -1)(1), "unionid"))).flatMap(line => line.iterator)

    val all_type = ghs_type.union(checkout_type).union(ghs_2_type).union(sams_type).union(wfans_type).union(jddj_type)
    // Uniqueness is on the (id, type) pair, so one id seen under two types becomes two vertices.
    val all_type_distinct = all_type.map(line => (line._1.trim, line._2))
      .filter(line => line._1 != "null")
      .filter(line => line._1 != "")
      .distinct

    // 生成所有pairs对
    val ghs_pair = ghs.map(line => split_pair(line)).flatMap(line => line.iterator)
    val jddj_pair = jddj.map(x => (x.split("\\|", -1)(0), x.split("\\|", -1)(1)))
    val checkout_pair = checkout.map(x => (x.split("\\|", -1)(0), x.split("\\|", -1)(1)))
    val ghs_2_pair = ghs_2.map(line => split_pair(line)).flatMap(line => line.iterator)
    val wmcnwechatsams_pair = wmcnwechatsams.map(x => (x.split("\\|", -1)(0), x.split("\\|", -1)(1)))
    val wfans_pair = wfans.map(x => (x.split("\\|", -1)(0), x.split("\\|", -1)(1)))
    // Pairs are trimmed so that they match the trimmed vertex ids in the joins below.
    val all_pairs = ghs_pair.union(checkout_pair).union(ghs_2_pair).union(wmcnwechatsams_pair).union(wfans_pair).union(jddj_pair)
      .map(line => (line._1.trim, line._2.trim))
      .map(line => proc_null(line))

    // Indexes run from 0 to n-1 as Longs and serve as the vertex numbers used by the edges.
    val vertices_index = all_type_distinct.zipWithIndex
    // For index 42 this gives Row("42", "u000000042", id, type).
    val vertices_new = vertices_index.map(x=>Row(x._2.toString,mod(x._2),x._1._1,x._1._2))
    spark.sql("use cn_omni_uid")
    var schema = new StructType()
      .add(StructField("index", StringType, true))
      .add(StructField("cname", StringType, true))
      .add(StructField("id", StringType, true))
      .add(StructField("type", StringType, true))
    val vertices_df = spark.createDataFrame(vertices_new,schema)
    vertices_df.createOrReplaceTempView("temVer")
    spark.sql("insert into table vertices select * from temVer")

    // Keyed by id alone, so an id carrying two types matches twice and duplicates its edges.
    val vertices_index_to_join = vertices_index.map(x => (x._1._1, x._2))
    // The first join swaps the left id for its index, and the second swaps the right id for its
    // own. Pairs whose id has no vertex, such as an empty or "null" id, drop out of these inner
    // joins.
    val all_edges_index = all_pairs.join(vertices_index_to_join).map{case(a,(b,c))=>(b,c)}.join(vertices_index_to_join).map(x => Row(x._2._1.toString, x._2._2.toString,"version_1"))

    // 获取当前时间并转换成字符串
    val time = new Date().getTime
    val start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)
    // Removing the separators leaves a 14-digit yyyyMMddHHmmss string, which keeps each run's
    // output directory distinct.
    val time_str = start_time.replaceAll("-","").replaceAll(" ","").replaceAll(":","")
    val path = "/user/etl_user/uid/edges_%1$s".format(time_str)
    // Each line is written as a Row's toString, for example "[3,7,version_1]".
    all_edges_index.saveAsTextFile(path)
  }

  //   处理重复数据的方法，对输入进行漏斗，确定id类型
  def ghs_mod(line: String): List[(String, String)] = {
    // With one field, or with more than three, the split yields a count that matches no case.
    val line_split = line.split("\\|", -1)
    // Only two or three fields match; any other count throws a MatchError. Trailing empty fields
    // are kept, so "a|b|" lands in the three-field case.
    line_split.length match {
      case 2 => List((line_split(0), "ghs_mini_openid"), (line_split(1), "unionid"))
      case 3 => List((line_split(0), "ghs_mini_openid"), (line_split(1), "unionid"), (line_split(2), "phone"))
    }
  }

  // 处理重复点对的方法
  def split_pair(line: String): List[(String, String)] = {
    val line_split = line.split("\\|", -1)
    line_split.length match {
      case 2 => List((line_split(0), line_split(1)))
      // Three ids give all three pairings (a,b), (a,c) and (b,c), so each of them is linked to the
      // others.
      case 3 => List((line_split(0), line_split(1)), (line_split(0), line_split(2)), (line_split(1), line_split(2)))
    }
  }

  // Replaces a "null" or empty second element with the first one
  def proc_null(line: (String, String)): (String, String) = {
    val x1 = line._1
    val x2 = line._2
    x2 match {
      // A missing partner becomes a self pair (x,x), which still yields an edge as long as x is a
      // vertex.
      case "null" => (x1, x1)
      case "" => (x1, x1)
      case _ => (x1, x2)
    }
  }

  def mod(x: Long): String = {
    val x_str = x.toString
    val l = x_str.length
    "u"+"0"*(9-l)+x
  }
}

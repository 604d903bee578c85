/*
 * Joins pipe-delimited orders, keyed by their first field, with distinct (id, uid) pairs from a
 * mapping file and writes each order prefixed by its uid.
 */
package com.miroro.order

import com.miroro.util.MD5Util
import org.apache.spark.{SparkContext, SparkConf}

/**
  * 根据uid将订单中的user_id转化为uid
  */

object UidOrder {

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("UidOrder")
    val input1 = args(0)
    val input2 = args(1)
    val output1 = args(2)
    val sc = new SparkContext(conf)

    // Mapping lines need at least three fields; distinct drops repeated pairs, but an id mapped to
    // two uids still emits each matching order twice.
    val uidrdd = sc.textFile(input1).map(x => {
      val s = x.split("\\|")
      val id = s(0)
      val uid = s(2)
      (id, uid)
    }).distinct()

    val orderrdd = sc.textFile(input2).map(x => {
      val ov = x.split("\\|")
      val userid = ov(0)
      (userid, x)
    })

    val uordd = orderrdd.join(uidrdd).map(x => {
      val userid = x._1
      val uid = x._2._2
      val order = x._2._1
      uid + "|" + order
    })

    uordd.coalesce(128).saveAsTextFile(output1)

  }

  def generateUid(x: String): String = {
    val md5 = MD5Util.getMD5(x)
    md5.substring(0, 16)
  }

}

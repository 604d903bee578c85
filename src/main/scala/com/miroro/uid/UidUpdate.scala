/*
 * Rebuilds UIDs: a record's new UID keeps the text of its second field before the first underscore
 * and appends the first 16 characters of the MD5 of its first field. The same input is mapped
 * twice, once keyed by the third field and once by the second, and the join pairs each record with
 * every record whose second field equals its third.
 */
package com.miroro.uid

import com.miroro.util.MD5Util
import org.apache.spark.{SparkConf, SparkContext}

/**
  * UID生成规则调整
  */
object UidUpdate {
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("UidDist")
    val input1 = args(0)
    val output1 = args(1)
    val st = args(2)
    val sc = new SparkContext(conf)
    val strr = st.split("\\,")

    val uidrdd = sc.textFile(input1)
    val uidold = uidrdd.map(x => {
      val s: Array[String] = x.split("\\|")
      val id = s(0)
      val old_uid = s(1)//老的UID
      // With no underscore, split returns the whole field, so the entire second field becomes the
      // prefix.
      val m: Array[String] = old_uid.split("\\_")
      val prefix = m(0)//获取uid前缀
      val uid = s(2)  //老的UID
    val new_oid = prefix + "_" + generateUid(s(0))//新的uid拼接
      (uid,id + "|" + new_oid)
    })
    val uidrdd1 = uidrdd.map(x => {
      val s: Array[String] = x.split("\\|")
      val id = s(0)
      val old_uid = s(1)
      val m: Array[String] = old_uid.split("\\_")
      val prefix = m(0)
      val uid = s(2) //老的uid
      val new_oid = prefix + "_" + generateUid(s(0))//新的uid
    (old_uid, new_oid)
    })
    val uidrdd2 = uidold.join(uidrdd1).map(x => {
      val uid = x._1 //老的uid
      // This value is already id|new UID, so each output line has three fields: id, its own new
      // UID, and the matched record's new UID.
      val id = x._2._1
      val new_uid = x._2._2 //新的uid
      id + "|" + new_uid
    })

    uidrdd2.coalesce(64).saveAsTextFile(output1)

  }

  def generateUid(x:String)={
    val md5 = MD5Util.getMD5(x)
    md5.substring(0,16)

  }
}

/*
 * Joins two pipe-delimited text inputs on their first field with a Spark left outer join, keeps
 * every record of the second input, and writes key|value|matched-value lines in 50 partitions.
 */
package com.miroro.uid

import org.apache.commons.lang.StringUtils
import org.apache.spark.{SparkConf, SparkContext}

object UidJoin {
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("UidJoin")
    val input1 = args(0)
    val input2 = args(1)
    val output = args(2)
    val sc = new SparkContext(conf)
    val uidrdd = sc.textFile(input1)
    // Only the first two fields are kept; a line with no pipe makes s(1) throw and fails the job.
    val vrdd = sc.textFile(input2).map(x => {
      val s = x.split("\\|")
      (s(0), s(1))
    })
    val uidrdd2 = uidrdd.map(x => {
      val s = x.split("\\|")
      (s(0), s(1))
    })
    // A key missing from the first input gets NA, and a key found twice in one input and three
    // times in the other yields six output lines.
    val uidfinal = vrdd.leftOuterJoin(uidrdd2).map(x => {
      val uid = x._1
      val destid = x._2._2 match {
        case Some(s) => s
        case None => "NA"
      }
      val sid = x._2._1
      uid + "|" + sid + "|" + destid
    })
    uidfinal.coalesce(50).saveAsTextFile(output)
  }

  /**
   * Rejects null, the literal text null, and empty or whitespace-only strings; any other string
   * passes.
   */
  def filterNullV(x: String) = {
    if (x == null) {
      false
    } else if (x == "null") {
      false
    } else {
      StringUtils.isNotBlank(x)
    }
  }
}

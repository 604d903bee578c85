/*
 * Reads two pipe-delimited edge files and four two-column lookup files, and writes six filtered
 * text outputs. For each edge file it counts how often each value appears in the first and in the
 * second field, and keeps only values seen at most 15 times. Lookup rows are kept when their first
 * field passes one of these filters. Edge rows are kept only when both of their fields pass. Both
 * edge files go through the same steps, one after the other.
 */
package com.miroro.uid

import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.spark.SparkConf

object FilterJD {
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("JDD")
    val input1 = args(0)
    val input2 = args(1)
    val input3 = args(2)
    val input4 = args(3)
    val input5 = args(4)
    val input6 = args(5)
    val sc = new SparkContext(conf)
    val pair1 = sc.textFile(input1)
    val vertices1 = sc.textFile(input2)
    val pair2 = sc.textFile(input3)
    val vertices2 = sc.textFile(input4)
    val vertices3 = sc.textFile(input5)
    val vertices4 = sc.textFile(input6)

    // Each line adds one to its first field's count, so a value found on 20 lines is dropped and
    // one found on 15 is kept.
    val jdpin_filter = pair1.map(_.split("\\|")).map(x => (x(0), 1)).reduceByKey(_ + _).filter(x => x._2 <= 15)
    val jdphone_filter = pair1.map(_.split("\\|")).map(x => (x(1), 1)).reduceByKey(_ + _).filter(x => x._2 <= 15)

    // The join drops rows whose key failed the filter, the count is then thrown away, and any
    // field after the second is lost.
    val res1 = vertices1.map(_.split("\\|")).map(x =>(x(0),x(1))).join(jdpin_filter).map{ case (k, (v, w)) => (k, v)}.map(x => x._1 + "|" + x._2)
    res1.saveAsTextFile("/user/sparkjob/day20181226/jdpin_v")
    val res1pair1 = pair1.map(_.split("\\|")).map(x => (x(0), x(1))).join(jdpin_filter).map{ case (k, (v, w)) => (k, v)}
    // Swapping makes the second field the join key for the phone-side filter. The final map swaps
    // back, so output lines still read first|second.
    val res1pair2 = res1pair1.map{ case (k, v) => (v, k)}.join(jdphone_filter).map{ case (k, (v, w)) => (k, v)}.map(x=>x._2+"|"+x._1)
    res1pair2.saveAsTextFile("/user/sparkjob/day20181226/jddj_p")
    val res2 = vertices2.map(_.split("\\|")).map(x =>(x(0),x(1))).join(jdphone_filter).map{ case (k, (v, w)) => (k, v)}.map(x => x._1 + "|" + x._2)
    res2.saveAsTextFile("/user/sparkjob/day20181226/jdphone_v")

    // These are the same count filters, computed on the second edge file.
    val wfs_pin_filter = pair2.map(_.split("\\|")).map(x => (x(0), 1)).reduceByKey(_ + _).filter(x => x._2 <= 15)
    val wfs_phone_filter = pair2.map(_.split("\\|")).map(x => (x(1), 1)).reduceByKey(_ + _).filter(x => x._2 <= 15)

    val res3 = vertices3.map(_.split("\\|")).map(x =>(x(0),x(1))).join(wfs_pin_filter).map{ case (k, (v, w)) => (k, v)}.map(x => x._1 + "|" + x._2)
    res3.saveAsTextFile("/user/sparkjob/day20181226/wfspin_v")
    val res3pair1 = pair2.map(_.split("\\|")).map(x => (x(0), x(1))).join(wfs_pin_filter).map{ case (k, (v, w)) => (k, v)}
    // An edge survives only if both of its ends appear 15 or fewer times in this file.
    val res3pair2 = res3pair1.map{ case (k, v) => (v, k)}.join(wfs_phone_filter).map{ case (k, (v, w)) => (k, v)}.map(x=>x._2+"|"+x._1)
    res3pair2.saveAsTextFile("/user/sparkjob/day20181226/wfs_p")
    val res4 = vertices4.map(_.split("\\|")).map(x =>(x(0),x(1))).join(wfs_phone_filter).map{ case (k, (v, w)) => (k, v)}.map(x => x._1 + "|" + x._2)
    res4.saveAsTextFile("/user/sparkjob/day20181226/wfsphone_v")

  }
}

/*
 * Reads two pipe-delimited text inputs, takes the first field of each distinct line as an id, and
 * prints distinct ids over all ids across both inputs, first as given and then lower-cased. Each
 * input is deduplicated alone before the union, so with 3 ids in one, 2 in the other and 1 shared,
 * the ratio is 4/5 = 0.8.
 */
package com.miroro.uid

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.commons.lang.StringUtils

object UidDu2 {
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("JD_WJ")
    val input1 = args(0)
    val input2 = args(1)
    val sc = new SparkContext(conf)
    val pair1 =  sc.textFile(input1).distinct()
    val pair2 =  sc.textFile(input2).distinct()
    val jddj_pin =  pair1.map{row =>
      row.split("\\|")
    }.map(x => x(0)).distinct()

    val jd_pin =  pair2.map{row =>
      row.split("\\|")
    }.map(x => x(0)).distinct()

    // share of distinct ids among all ids of both inputs
    val jd_res = jddj_pin.union(jd_pin).distinct().count().toDouble/jddj_pin.union(jd_pin).count()

    val jd_result=sc.parallelize(List(jd_res))

   //lower
    val jddj_pin2 =  pair1.map{row =>
      row.split("\\|")
    }.map(x => x(0).toLowerCase).distinct()

    val jd_pin2 =  pair2.map{row =>
      row.split("\\|")
    }.map(x => x(0).toLowerCase).distinct()

    // Spark refuses to write to these fixed paths if they already exist, so a rerun needs them
    // removed first.
    jddj_pin2.union(jd_pin2).saveAsTextFile("/user/hdfsuser/wj/fenmu2")
    jddj_pin2.union(jd_pin2).distinct().saveAsTextFile("/user/hdfsuser/wj/fenzi2")

    val jd_res2 = jddj_pin2.union(jd_pin2).distinct().count().toDouble/jddj_pin2.union(jd_pin2).count()
    val jd_result2=sc.parallelize(List(jd_res2))
    println(jd_result.collect().mkString(" "))
    println(jd_result2.collect().mkString(" "))


  }

  /**
   * Rejects null, the literal text "null", and empty or whitespace-only strings.
   */
  def filterNullV(x:String):Boolean={
    if(x == null || x=="null" ) {
      return false
    }
    return StringUtils.isNotBlank(x)
  }
}

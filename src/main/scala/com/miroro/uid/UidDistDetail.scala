/*
 * Appends to every input record the total number of records its uid has. Per-record pairs are
 * left-joined with per-uid counts, and lines of uid|field0|field1|count are written as 50
 * gzip-compressed files.
 */
package com.miroro.uid

import org.apache.spark._
import org.apache.spark.SparkContext._
import org.apache.commons.lang.StringUtils
import org.apache.hadoop.io.compress.GzipCodec

object UidDistDetail {
def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("UidDistDetail")

    val input1 = args(0)

    val output = args(1)

    val sc = new SparkContext(conf)

    val uidrdd = sc.textFile(input1)

    // The uid comes from the third pipe-separated field, and fields 0 and 1 are carried together
    // as the value.
    val uidrdd1 = uidrdd.map{x => val s=x.split("""\|"""); (s(2),s(0)+"|"+s(1))}

val uidrdd2 = uidrdd.map { x => 
    val s = x.split("""\|""")
(s(2), 1)}.reduceByKey(_+_).map(x=> (x._1,x._2.toString()))  

/**
 * Both sides are keyed from the same input, so each record finds its uid's count. Example: a uid
 * on two lines gets |2 on both.
 */
val uidrddfinal= uidrdd1.leftOuterJoin(uidrdd2).map { x =>
      val uid  = x._1
      val sourceid = x._2._1
      val count = x._2._2  match {
        case Some(s1) => s1
        case None => "NA"
      }
      uid + "|" + sourceid + "|" + count

    }

    uidrddfinal.coalesce(50).saveAsTextFile(output, classOf[GzipCodec])


  }

 // Rejects null, the text null, and blank strings.
 def filterNullV(x: String): Boolean = {
    if (x == null) {
      return false
    } else if (x == "null") {
      return false
    } else {
      return StringUtils.isNotBlank(x)
    }
  }
}

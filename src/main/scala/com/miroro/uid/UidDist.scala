/*
 * For each prefix in the comma-separated third argument, counts how many matching records every
 * uid has, then how many uids share each count. The result is saved as one text file per prefix.
 */
package com.miroro.uid

import org.apache.spark._
import org.apache.spark.SparkContext._
import org.apache.commons.lang.StringUtils

object UidDist {
def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("UidDist")

    val input1 = args(0)

    val output1 = args(1)

val st = args(2)

    val sc = new SparkContext(conf)
/**
 * The comma is escaped because split takes a regex.
 */
val sts = st.split("""\,""")

sts.foreach { i =>

val uidrdd = sc.textFile(input1)
// per uid: 1 if any of its records matches the source prefix, then count uids by that flag
val uidrdd2 = uidrdd.map { x => 
    val s = x.split("""\|""")
// Example: prefix web with uid u records web_a, web_b and app_c gives (u,2), then key web|2. With
// all, every record counts.
if(i == "all" || s(1).startsWith(i + "_")) (s(2), 1) else (s(2),0)}.reduceByKey(_+_).map { x => (i + "|" + x._2, 1) }.reduceByKey(_+_).map(x=> x._1 + "|" + x._2)

// Output goes to output1 followed by the prefix, so each prefix gets its own directory.
uidrdd2.coalesce(1).saveAsTextFile(output1 + i)

}

  }

 // True only for non-blank text other than the literal null.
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

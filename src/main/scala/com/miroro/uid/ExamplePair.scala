/*
 * Writes the distinct new names from a pipe-delimited file, reading fields two and three as old
 * and new name and keeping only lines whose pair passes filterNullName.
 */
package com.miroro.uid

import org.apache.commons.lang.StringUtils
import org.apache.spark.{SparkContext, SparkConf}

object ExamplePair {
  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("exampleUser")
    val input1 = args(0)
    val input2 = args(1)
    val output = args(2)
    val sc = new SparkContext(conf)

    val linerdd = sc.textFile(input1).filter(x => filterNullName(x.split("\\|").slice(1, 3).mkString("|"))).map(x =>{
      val s = x.split("\\|")
      val oldName = s(1)
      val newName = s(2)
      (newName, oldName)
    }).reduceByKey((x, y) => x + "|" + y).map(_._1).saveAsTextFile(output)
  }

  /**
    * 过滤name为null的用户
    */
  def filterNullName(x: String): Boolean = {
    // Accepts exactly two fields, both non-blank and not "null"; "a|b" passes, while "a|" fails
    // because split drops the empty trailing field.
    val out = x.split("\\|")
    if (out.size ==  1) {
      false
    } else if ((StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1)))) {
      false
    } else if (out(0) == null || out(1) == null) {
      false
    } else if (out(0) == "null" || out(1) == "null") {
      false
    } else if (out.length ==  2) {
      true
    } else {
      false
    }
  }
}

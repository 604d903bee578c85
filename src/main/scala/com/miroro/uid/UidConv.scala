/*
 * Keeps the pairs from the first input whose first or second field appears as field 1 of some line
 * in the second input. Matching pairs are written as tuple text to a single output file.
 */
package com.miroro.uid

import org.apache.commons.lang.StringUtils
import org.apache.spark.{SparkConf, SparkContext}

object UidConv {
  /**
   * Returns the lexicographically smaller name; equal names return name2.
   */
  def minName(name1: String, name2: String): String = {
    var newName = name1
    if(name1 < name2) {
      newName = name1
    } else {
      newName = name2
    }
    return newName
  }

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("UidConv")
    val input1 = args(0)
    val input2 = args(1)
    val output = args(2)
    val sc = new SparkContext(conf)

    // Collected to the driver and shipped inside the filter closure, so the second input must fit
    // in memory.
    val vmap = sc.textFile(input2).map(x => {
      var s = x.split("\\|")
      (s(1),"1")
    }).collectAsMap

    sc.textFile(input1).filter(filterNullNameV).filter(x => {
      var s = x.split("\\|")
      var id1 = vmap.getOrElse(s(1), null)
      var id2 = vmap.getOrElse(s(0), null)
      (id1 != null || id2 != null)
    }).map(x => {
        val s = x.split("\\|")
        (s(0),s(1))
    }).coalesce(1).saveAsTextFile(output)

  }

  def filterNullNameV(x: String): Boolean = {
    val out = x.split("\\|")
    // split drops trailing empty strings, so both "a" and "a|" have size 1 and are rejected.
    if(out.size == 1) return false
    if ((StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1)))) return false
    if (out(0) == null || out(1) == null || out(0) == "null" || out(1) == "null")
      return false
    if( out.length > 2 ) {
      return false
    }
    return true
  }

}

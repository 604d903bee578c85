/*
 * Spark job that merges id|sourceName|name rows with ids taken from a second file, each given a
 * generated "9_"-prefixed name. It writes every row as id|sourceName|finalName, where finalName is
 * the lexicographically smallest name seen for that id.
 */
package com.miroro.uid

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._

import org.apache.commons.lang.StringUtils

object initial {

  /**
   * This is a plain string comparison, so "10_4" wins over "9_0" because '1' < '9'.
   */
  def minName(name1: String, name2: String): String = {
    return (if (name1 < name2) name1 else name2)
  }

  def filterNullV(x: String): Boolean = {
    if (x == null) {
      return false
    }
    if (x.equals("null")) {
      return false
    }
    // Trimming first rejects whitespace-only values; the literal text "null" is rejected as well.
    return StringUtils.isNotBlank(x.trim)
  }

  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("test")
    val input1 = args(0) // current init
    val input2 = args(1) // wup
    val output = args(2)
    val sc = new SparkContext(conf)
    val wup = sc.textFile(input2).map(x => x.split("\\|")(0)).filter(filterNullV).distinct.zipWithUniqueId.map(x => (x._1, "9_" + x._2))
    val ssinit = sc.textFile(input1)
    val ssuid = ssinit.map(x => {val s = x.split("\\|"); (s(0), s(2))}).union(wup).reduceByKey(minName)
    val ssorigin = ssinit.map(x => {val s = x.split("\\|"); (s(0), s(1))})
    val ss = ssorigin.union(wup).leftOuterJoin(ssuid).map({
      case (id, (sourceName, name)) => {
        val destName = name match {
          case Some(s1) => s1
          case None => "NA"
        }
        (id + "|" + sourceName + "|" + destName)
      }
    })
    ss.saveAsTextFile(output)
  }
}

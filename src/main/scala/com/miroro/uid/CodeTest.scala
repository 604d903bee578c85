/*
 * Sums a numeric second field per first-field key and prints the totals, alongside helpers for
 * padding codes, picking the smaller name and vetting name pairs.
 */
package com.miroro.uid

import org.apache.commons.lang.StringUtils
import org.apache.spark.{SparkContext, SparkConf}
/**
  * 代码测试文件
  */
object CodeTest {

  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("UidConv")
    val input1 = args(0)

    val sc = new SparkContext(conf)
    val rdd1 = sc.textFile(input1).map(x =>{
      // The -1 limit keeps trailing empty fields, so a line ending in a pipe still yields an empty
      // second field.
      val s = x.split("\\|", -1)
      val s1 = s(0)
      val s2 = s(1)
      (s1,s2)
    }).reduceByKey((x,y) =>{
      var xi = 0.0
      if(x != ""){
        if(x != "null"){
          xi = x.toDouble
        }else{
          xi = 0.0
        }
      }else{
        xi = 0.0
      }
      var yi = 0.0
      if(y != ""){
        if(y != "null"){
          yi = y.toDouble
        }else{
          yi = 0.0
        }
      }else{
        yi = 0.0
      }
      (xi + yi).formatted("%.2f")
    })

    println(rdd1.collect().mkString(" "))
    println(2.554.formatted("%.2f"))
  }

  def findCategory(x: String): String = {
    var allFine = x
    val len = allFine.length
    if(len == 4){
      return allFine.substring(0,2)
    }
    // Left-pads with zeros to four characters, e.g. "123" becomes "0123" and yields "01"; longer
    // inputs get no padding.
    for (i <- (4 - len) to 1 by (-1)) {
      allFine = "0" + allFine
    }
    allFine.substring(0,2)
  }

  def minName(name1: String, name2: String): String = {
    if(name1 < name2) name1 else name2
  }

  /**
    * 过滤name为null的用户
    */
  def filterNullNameV(x: String): Boolean = {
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

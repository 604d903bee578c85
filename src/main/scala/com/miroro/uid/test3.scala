/*
 * Keeps only the pipe-delimited lines whose third field appears in a fixed list of uids, then
 * saves them. The field-cleaning helpers are the same ones test2 has, and main only calls
 * filterUid.
 */
package com.miroro.uid

import org.apache.spark.SparkContext._
import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.SparkSession
import org.apache.commons.lang.math.NumberUtils;

object test3 {
    
  /*
   *Find the uids for accounts
   */
  
  def filterUid(x: String):Boolean = {
   // A line with fewer than three pipe-separated fields makes this throw, which fails the task.
   val uid = x.split("\\|")(2)
   // Matching is exact string equality against this list, which is rebuilt on every call.
   val list = List("05_2838269","0_2505960","0_644737","0_37790065","05_2476315","0_5611992","05_7460782","0_3086695","05_3785663")
   (list.contains(uid))
  }
  /*  
   * Filter the null value in vertex output
   */ 
  def filterNullV(x: String): Boolean = {
    if (x == null) {
      return false     
    }
    if (x.equals("null")) {
      return false     
    }
    return StringUtils.isNotBlank(x)
  }
  
  def filterPhone(x: String): Boolean = {
    if (x == null) {
      return false
    }
    if (x.equals("null")) {
      return false     
    }
    // A "+"-prefixed value gets no length check, so "+123" passes while "123" fails the
    // 7-to-14-digit rule below.
    if (x.startsWith("+")) {
      return NumberUtils.isDigits(x.substring(1))
    } else if (NumberUtils.isDigits(x)) {  
      return (x.length() <= 14 && x.length() >= 7 && StringUtils.isNotBlank(x))  
    }
    return false
  }  
  
  /*
   * Filter the account that do not have first name or last name
   */
  def filterNullName(x: String): Boolean = {
    val out = x.split("\\|")
    if (out.size == 1) {
      return false
    }
    if (StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1))) {
      return false
    } else if (out(0) == null || out(1) == null) {
      return false
    } else if (out(0).equals("null") || out(1).equals("null")) {
      return false
    } else {
      // Reached only when the first two fields are non-blank and not "null"; a line with a third
      // field, such as "a|b|c", still fails here.
      return out.length == 2
    }
  }
  
  /**
   * Requires an exact length, unlike the open id and union id checks, which accept 28 or more
   * characters.
   */
  def filterUserId(x: String): Boolean = {
    x.length() == 32
  }
  
  def filterOpenId(x: String): Boolean = {
    x.length >= 28
  }  

  def filterUnionId(x: String): Boolean = {
    x.length >= 28
  } 

  def trim(x:String): String = {
    x.trim()
  }
   
  def trimboth(x:String): String = {
    val out = x.split("\\|")
    trim(out(0)) + "|" + trim(out(1))
  }
  def mod(x: Long): String = {
    val x_str = x.toString()
    val l = x_str.length()
    // For example, mod(1234567) gives "u001234567".
    return "u" + "0" * (9 - l) + x
  }  
  def main(args: Array[String]) {
    val spark = SparkSession.builder.appName("test_edges").enableHiveSupport.getOrCreate
    
    val sc = spark.sparkContext
    
    // Reads a fixed input path. The output path must not already exist, or saveAsTextFile fails.
    val uids_rdd = sc.textFile("/user/demo_user/local/out/20181227/test2")
                     .filter(filterUid)
    uids_rdd.saveAsTextFile("/user/demo_user/work/uid")
  } 
}

/*
 * Reads pipe-delimited lines from the first argument and joins every old name (field 1) under its
 * new name (field 2). For each new name it sets six prefix flags over those old names, plus an
 * "other" flag when none match. It then counts how many new names share each flag combination. The
 * result is written to the second argument as "flags-count" lines.
 */
package com.miroro.uid

import org.apache.spark.{SparkConf, SparkContext}

object Testlsng {
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("testlxx")
    val input = args(0)
    val output = args(1)
    val sc = new SparkContext(conf)
    // group old names by new name, then count each combination of user type flags
    sc.textFile(input).map(x => {
      // The pipe must be escaped because split takes a regex; a line with fewer than three fields
      // throws and fails the task.
      var s = x.split("\\|")
      var oldName = s(1)
      var newName = s(2)
      (newName, oldName)
    }).reduceByKey((x, y) => x + "|" + y).map(x => {
      // Splits the old names that reduceByKey joined back apart, so each name is tested once.
      var s = x._2.split("\\|")
      var isSngUser = 0
      var isWfansUser = 0;
      var isGhsUser = 0;
      var isUpUser = 0;
      var isJddjUser = 0;
      var isWfsUser = 0;
      var other = 0;
      for (name <- s) {
        if(isSng(name)){
          isSngUser = 1;
        }
        if(isWfans(name)){
          isWfansUser = 1;
        }
        if(isGhs(name)){
          isGhsUser = 1;
        }
        if(isUp(name)){
          isUpUser = 1;
        }
        if(isJddj(name)){
          isJddjUser = 1;
        }
        if(isWfs(name)){
          isWfsUser = 1;
        }
      }
      // Key order differs from the declaration order: old names "1_a" and "4_b" give the key
      // "1|0|1|0|0|0|0".
      if(isSngUser == 0 && isWfansUser == 0 && isGhsUser == 0 && isUpUser == 0 && isWfsUser ==0 && isJddjUser ==0){
        other =1;
       }
      (isWfansUser + "|" + isSngUser +  "|" + isGhsUser + "|" + isUpUser + "|" + isJddjUser + "|" + isWfsUser + "|" + other,1)
    }).reduceByKey((x,y) =>x+y).map(x => x._1 + "-" + x._2).saveAsTextFile(output)
  }

  def isSng(x: String): Boolean = {
    if (x.startsWith("5_") || x.startsWith("3_")) {
      return true
    }
    return false
  }

  def isWfans(x: String): Boolean = {
    if (x.startsWith("1_")) {
      return true
    }
    return false
  }

  def isGhs(x: String): Boolean = {
    if (x.startsWith("4_")) {
      return true
    }
    return false
  }

  def isUp(x: String): Boolean = {
    // The "05_" prefix matches only here, while "5_" matches only in isSng.
    if (x.startsWith("9_") || x.startsWith("05_")) {
      return true
    }
    return false
  }

  def isJddj(x: String): Boolean = {
    if (x.startsWith("11_")) {
      return true
    }
    return false
  }

  def isWfs(x: String): Boolean = {
    if (x.startsWith("12_") || x.startsWith("13_")) {
      return true
    }
    return false
  }

}

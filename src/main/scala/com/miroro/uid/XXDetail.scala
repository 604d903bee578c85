/*
 * Spark job that reads pipe-delimited lines, groups each line's second field under its third
 * field, and writes one text line per distinct third field. The grouped values are joined with "|"
 * by reduceByKey, split again, and each is tested against the prefix checks below to set seven 0/1
 * flags for the group.
 */
package com.miroro.uid

import org.apache.spark.{SparkConf, SparkContext}

object XXDetail {
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("xxdetail")
    val input = args(0)
    val output = args(1)
    val sc = new SparkContext(conf)
    val inputrdd = sc.textFile(input)
    inputrdd.map(x => {
      // If a line has fewer than three fields after the split, s(2) throws and the job fails.
      val s: Array[String] = x.split("\\|")
      val oldName = s(1)
      val newName = s(2)
      (newName, oldName)
    }).reduceByKey(_ + "|" + _).map(x => {

      // Old names can't contain "|" because they came from splitting on it, so this split gives
      // back exactly the grouped values.
      val s1 = x._2.split("\\|")
      var isSngUser: Int = 0
      var isWfansUser = 0
      var isGhsUser = 0
      var isUpUser = 0
      var isJddjUser = 0
      var isWfsUser = 0
      var other = 0
      // A flag is 1 if any old name for this key has that prefix.
      for (s <- s1) {
        if (isSng(s)) {
          isSngUser = 1
        }
        if (isWfans(s)) {
          isWfansUser = 1
        }
        if (isGhs(s)) {
          isGhsUser = 1
        }
        if (isUp(s)) {
          isUpUser = 1
        }
        if (isJddj(s)) {
          isJddjUser = 1
        }

        if (isWfs(s)) {
          isWfsUser = 1
        }
      }
      // other is 1 only when no prefix matched.
      if (isSngUser == 0 && isWfansUser == 0 && isGhsUser == 0 && isUpUser == 0 && isWfsUser == 0 && isJddjUser == 0) {
        other = 1
      }
      (isWfansUser + "|" + isSngUser + "|" + isGhsUser + "|" + isUpUser + "|" + isJddjUser + "|" +isWfsUser + "|" + other, x._1)
    }).map(x => {
      // For example, a key whose only old name is "1_x" gives "1|0|0|0|0|0|0-key".
      x._1 + "-" + x._2
    }).saveAsTextFile(output)
  }

  def isSng(x: String) = {
    if (x.startsWith("5_") || x.startsWith("3_")) {
      true
    } else {
      false
    }
  }

  def isWfans(x: String) = {
    // "11_", "12_" and "13_" do not match here, because their second character is not '_'.
    if (x.startsWith("1_")) {
      true
    } else {
      false
    }
  }

  def isGhs(x: String) = {
    if (x.startsWith("4_")) {
      true
    } else {
      false
    }
  }

  def isUp(x: String) = {
    // "05_" is a different prefix from "5_", which isSng matches instead.
    if (x.startsWith("9_") || x.startsWith("05_")) {
      true
    } else {
      false
    }
  }

  def isJddj(x: String) = {
    if (x.startsWith("11_")) {
      true
    } else {
      false
    }
  }

  def isWfs(x:String) ={
    if(x.startsWith("12_") || x.startsWith("13_")){
      true
    }else{
      false
    }
  }
}

/*
 * Reads pipe-delimited lines from the first argument, groups each line's second field under its
 * third field, and keeps only the third-field keys whose grouped names pass the prefix counts. The
 * surviving keys are written as text to the second argument.
 */
package com.miroro.uid

import org.apache.spark.{SparkContext, SparkConf}

object ExampleUser {
  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("exampleUser")
    val input = args(0)
    val output = args(1)
    val sc = new SparkContext(conf)

    // Fields at index 1 and 2 are read, so a line with fewer than three fields throws and fails
    // the job.
    val linerdd = sc.textFile(input).map(x =>{
      val s = x.split("\\|")
      val oldName = s(1)
      val newName = s(2)
      (newName, oldName)
    }).reduceByKey((x, y) => x + "|" + y).filter(x => {
      // The names were joined with "|" by reduceByKey, so splitting restores them, and repeated
      // names each count again.
      val s = x._2.split("\\|")
      var isJddjUser: Int = 0
      var isWfsUser: Int = 0
      var other: Int = 0
      for(name <- s) {
        if(isJddj(name)) {
          isJddjUser = isJddjUser + 1
        }
        if(isWfs(name)) {
          isWfsUser = isWfsUser + 1
        }
      }
      // Bounds are exclusive: a newName needs 3 to 4 old names starting "11_" and 3 to 9 starting
      // "12_" or "13_".
      if(isJddjUser > 2 && isJddjUser < 5 && isWfsUser > 2 && isWfsUser < 10) true
      else false
    }).map(_._1).saveAsTextFile(output)
  }

  def isSng(x: String): Boolean = {
    x.startsWith("5_") || x.startsWith("3_")
  }

  def isWfans(x: String): Boolean = {
    x.startsWith("1_")
  }

  def isGhs(x: String): Boolean = {
    x.startsWith("4_")
  }

  def isUp(x: String): Boolean = {
    x.startsWith("9_") || x.startsWith("05_")
  }

  def isJddj(x: String): Boolean = {
    x.startsWith("11_")
  }

  /**
   * Both prefixes add to one shared tally in the filter.
   */
  def isWfs(x: String): Boolean = {
    x.startsWith("12_") || x.startsWith("13_")
  }
}

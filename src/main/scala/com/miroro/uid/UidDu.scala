/*
 * Reads two pipe-delimited text files with Spark, removes duplicate lines, and for each file
 * builds histograms mapping an occurrence count to how many distinct first-field or second-field
 * values occur that often. For the second file it also ranks first-field values by line count and
 * saves that ranking. The four histograms are collected to the driver and printed.
 */
package com.miroro.uid

import org.apache.commons.lang.StringUtils
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext

object UidDu {
  def main(args: Array[String]) {

    val conf = new SparkConf().setAppName("JDD")

    val input1 = args(0);
    val input2 = args(1);

    val sc = new SparkContext(conf);
    
    // Whole-line deduplication means a repeated pair line counts once.
    val pair1 = sc.textFile(input1).distinct();
    
    // how many uids occur a given number of times
    val p1uidCount = pair1.map {x=>
      x.split("\\|")}.
        map {n =>
          val w = n(0);
          (w,1)
          }.
        reduceByKey(_+_).
        map{x=>
          // Turns per-value counts into a histogram: if "a" and "b" each appear 3 times, the
          // result holds (3,2).
          val n = x._2;
          (n,1)
           }.
        reduceByKey(_+_)
        
     val p1iidCount = pair1.map {x=>
      x.split("\\|")}.
        map {n =>
          // A line without a pipe has no second field, so this index throws.
          val w = n(1);
          (w,1)
          }.
        reduceByKey(_+_).
        map{x=>
          val n = x._2;
          (n,1)
           }.
        reduceByKey(_+_)
     
     val pair2 = sc.textFile(input2).distinct();
    
    val p2uidCount = pair2.map {x=>
      x.split("\\|")}.
        map {n =>
          val w = n(0);
          (w,1)
          }.
        reduceByKey(_+_).
        map{x=>
          val n = x._2;
          (n,1)
           }.
        reduceByKey(_+_)
     
     val whopurchaseMost = pair2.map {x=>
      x.split("\\|")}.
        map {n =>
          val w = n(0);
          (w,1)
          }.
        reduceByKey(_+_)
        
      // Descending by line count. Saving fails if the output directory already exists.
      val desWho = whopurchaseMost.sortBy(_._2, false)
        
      desWho.saveAsTextFile("/user/user0001/wj/who")
     
     val p2iidCount = pair2.map {x=>
      x.split("\\|")}.
        map {n =>
          val w = n(1);
          (w,1)
          }.
        reduceByKey(_+_).
        map{x=>
          val n = x._2;
          (n,1)
           }.
        reduceByKey(_+_)

    println(p1uidCount.collect().mkString(" "))
    println(p1iidCount.collect().mkString(" "))
    println(p2uidCount.collect().mkString(" "))
    println(p2iidCount.collect().mkString(" "))
  }
  
   // Returns false for null, the literal text "null", or blank input.
   def filterNullV(x: String) : Boolean = {
    if ( x == null || x =="null") {
        return false; 
        } else {
          return StringUtils.isNotBlank(x);
        }
   }
}

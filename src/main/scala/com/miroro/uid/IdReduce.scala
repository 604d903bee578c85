/*
 * For each key in pipe-delimited input lines, keeps the smallest value by string order and writes
 * gzip text to the output path plus suffix.
 */
package com.miroro.uid

import org.apache.spark._
import org.apache.spark.rdd.RDD._
import org.apache.spark.SparkContext._
import org.apache.hadoop.io.compress.GzipCodec

object IdReduce {
def minName(name1:String,name2:String):String= {
if(name1<name2) return name1;
else return name2;
}
  def main(args: Array[String]) {
       val conf = new SparkConf().setAppName("IdReduce")
       val input1 = args(0)
       val output1 = args(1)
       val st = args(2)
       val sc = new SparkContext(conf)

/**
 * Example: a|x and a|b reduce to (a,b).
 */
val uidrdd2 =sc.textFile(input1).map{x=>{val s=x.split("\\|"); (s(0),s(1))}}.reduceByKey(minName)     
uidrdd2.coalesce(64).saveAsTextFile(output1+st,classOf[GzipCodec])
}
}

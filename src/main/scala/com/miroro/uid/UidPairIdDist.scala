/*
 * Counts, for each value on either side of the "A|B" pairs in the first input, how many distinct
 * valid pairs contain it, and joins those counts with the key|name lines of the second input.
 * Pairs are kept only if they have exactly two fields, neither blank nor "null", and duplicates
 * are removed before counting. Two gzip outputs come from the joins: each second-input line with
 * its count, or 0 if absent, and a histogram of how many keys share each name prefix and count.
 */
package com.miroro.uid
/**
  * 统计每个id类型值对应多少唯一uid，每个id类型值有多少对应的值
  */
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.commons.lang.StringUtils

object UidPairIdDist {
  def filterNullName(x: String):Boolean={
    //A|BBB 2
    var out=x.split("\\|")
    // A line with no "|" splits into one field, so it is rejected before out(1) could be read.
    if (out.length==1){
      return false
    }
    if (StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1))){
      return false
    }
    if(out(0) != null && out(1) != null && out(0) != "null" && out(1) != "null" && out.length==2){
      return true
    }else{
      return false
    }
  }

  def minName(name1:String,name2:String):String={
    if (name1 < name2){
      return name1
    }else{
      return name2
    }
  }

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("UidPairIdDist")
    val input1 = args(0)
    val input2 = args(1)
    val output1 = args(2)
    val output2 = args(3)
    val sc = new SparkContext(conf)

    // Because distinct runs before the split, a repeated "A|B" line adds only 1 to A and 1 to B.
    val pairrdd1 =sc.textFile(input1)
      .filter(filterNullName)
      .distinct
      .flatMap(_.split("\\|")).map((_,1))
      .reduceByKey(_+_)

    val vrdd = sc.textFile(input2)
      .map(x=>{
        val s =x.split("\\|")
        (s(0),s(1))
      })

    val outrdd=pairrdd1.leftOuterJoin(vrdd).map(x=>{
      //(id,(count,Some(name)))
      val id = x._1
      val count = x._2._1
      val name = x._2._2 match {
        case Some(s) => s
        case None => "NA"
      }
      // Takes the part of the name before the first "_", so "u1_x" and "u1_y" fall in the same
      // bucket; unmatched keys use "NA".
      val uidkey = name.split("\\_")(0)
      (uidkey +"|"+ count, 1)
    }).reduceByKey(_+_)

    val uidrdd = vrdd.leftOuterJoin(pairrdd1).map(x=>{
      //(key,(uid,Some(count)))
      val id = x._1
      val name= x._2._1
      // A key from the second input that was never counted gets "0".
      val count= x._2._2 match {
        case Some(s) =>s
        case None => "0"
      }
      id+"|"+name+"|"+count
    })

    //uid key count
    uidrdd.coalesce(64).saveAsTextFile(output1,classOf[GzipCodec])

    // keycount
    outrdd.coalesce(1).saveAsTextFile(output2,classOf[GzipCodec])
  }
}

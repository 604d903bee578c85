/*
 * Spark job that cleans "id|id" pair lines, counts how many distinct pairs each id appears in, and
 * looks up each id's name in a second "id|name" file. Ids appearing in at most 15 pairs are
 * written to the first output as id|name|count. The cleaned pairs are written to the second
 * output, minus any pair that touches an id above that limit.
 */
package com.miroro.uid

object JdPairIdFilter {

  import org.apache.spark.{SparkConf, SparkContext}
  import org.apache.hadoop.io.compress.GzipCodec
  import org.apache.commons.lang.StringUtils
  import org.apache.spark.SparkContext._

  def minName(name1: String, name2: String) = {
    if (name1 < name2) name1 else name2
  }

  /**
   * Keeps a line only if it splits into exactly two fields, both non-blank and neither the literal
   * "null"; "a||b" fails on its blank middle field.
   */
  def filterNullName(x: String) = {
    val out = x.split("\\|")
    if (out.size == 1)
      false
    else {
      if (StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1)))
        false
      else
        out(0) != null && out(1) != null && out(0) != "null" && out(1) != "null" && out.size == 2
    }
  }

  def main(args: Array[String]) {

    val conf = new SparkConf().setAppName("JdPairIdFilter")
    val input1 = args(0)
    val input2 = args(1)
    val output1 = args(2)
    val output2 = args(3)

    val sc = new SparkContext(conf)
    val pairrdd = sc.textFile(input1).filter(filterNullName).distinct()
    // Pairs are already distinct, so "a|b" and "a|c" give a count of 2 for a.
    val pairrdd1 = pairrdd.flatMap(_.split("\\|")).map(x => (x, 1)).reduceByKey(_ + _) //pv count
    val vrdd = sc.textFile(input2).map(x => {
      // Each mapping line needs at least two fields, or s(1) throws.
      val s = x.split("\\|")
      (s(0), s(1)) //mappings
    })
    //count data
    val pairrdd2 = pairrdd1.leftOuterJoin(vrdd).map(x => {
      val id = x._1
      val count = x._2._1
      val name = x._2._2 match {
        case Some(n) => n
        case None => "NA"
      }
      (name.split("\\_")(0) + "|" + count, 1)
    }).reduceByKey(_ + _)

    //rdd for deduping
    //id|name|count
    val vdrdd = pairrdd1.leftOuterJoin(vrdd).map(x => {
      val id = x._1
      val count = x._2._1
      val name = x._2._2 match {
        case Some(n) => n
        case None => "NA"
      }
      id + "|" + name + "|" + count
    })

    val vrddfinal = vdrdd.filter(x => {
      val s = x.split("\\|")
      // The limit of 15 is inclusive, so an id with count 15 is kept here.
      if (s(2).toInt <= 15) true else false
    })

    vrddfinal.coalesce(64).saveAsTextFile(output1, classOf[GzipCodec])

    //acucmulate deduped ids in a map
    val duMap = vdrdd.filter(x => x.split("\\|")(2).toInt > 15).map(x => (x.split("\\|")(0), 1)).distinct.collectAsMap
    
    //an empty or null map keeps every pair
    //rewrite the orig pair data removing dupes
    val outpair = pairrdd.filter(x => {
      // duMap holds every id with a count above 15; a pair survives only if neither of its ids is
      // in it.
      if (duMap.isEmpty || duMap == null)
        true
      else {
        val s = x.split("\\|")
        val t1 = duMap.getOrElse(s(0), null);
        val t2 = duMap.getOrElse(s(1), null);
        (t1 == null && t2 == null)
      }
    })

    outpair.coalesce(64).saveAsTextFile(output2, classOf[GzipCodec])

  }
}

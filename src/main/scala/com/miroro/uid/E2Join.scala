/*
 * Labels each id with the smallest name reachable through the edge graph, by min-label
 * propagation. Vertex lines "id|name" and edge lines "a|b" are read, and each edge is tagged with
 * both endpoints' names. e2f holds, per id, the smallest differing name a neighbour offers. While
 * e2f is large, names flow back into edges through RDD joins; once small, it is collected as a
 * driver map, until no edge has differing names.
 */
package com.miroro.uid
import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.spark.SparkConf
import org.apache.commons.lang.StringUtils
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.storage.StorageLevel

object E2Join{
  /**
   * Lexicographic minimum, used as the reducer for every name merge; minName("bob","al") gives
   * "al".
   */
  def minName(name1:String,name2:String):String = {
    if(name1 < name2) return name1
    return name2
  }
  

  
  /**
   * For an edge whose names differ, the endpoint with the larger name takes the smaller one:
   * ((1,"b"),(2,"a")) yields (1,"a").
   */
  def dedupeMap (x:Tuple2[Tuple2[String,String],Tuple2[String,String]]) : Tuple2[String,String] = {
    var id1 = x._1._1
    var name1 = x._1._2 
    var id2 = x._2._1 
    var name2 = x._2._2
    
    if(name1 < name2) return (id2,name1)
    return (id1,name2)
  }
  
  /**
   * Input is (id1, ("name1|id2|name2", joined e2f name)); id1's name drops to the joined name only
   * if present and smaller. ("7",("c|9|a",Some("b"))) gives (("9","a"),("7","b")); the swap lets a
   * second pass update the other endpoint and restore the order.
   */
  def updateE2(x:Tuple2[String,Tuple2[String,Option[String]]]) : Tuple2[Tuple2[String,String],Tuple2[String,String]] = {
    var id1 = x._1
    var value = x._2._1.split("\\|") 
    var name = x._2._2 match {  case Some(s) => s
                      case None => "NA"}
    var name1 = value(0)
    if(name1 > name){
      if(!name.equals("NA"))
        name1 = name 
    }
    var id2 = value(1)
    var name2 = value(2)
    return ((id2,name2),(id1,name1))
  }
  
  def preForJoinE2f (x:Tuple2[Tuple2[String,String],Tuple2[String,String]]) : Tuple2[String,String] = {
         return (x._1._1,(x._1._2+"|"+x._2._1+"|"+x._2._2))   
  }
  
  def filterEqualName(x:Tuple2[Tuple2[String,String],Tuple2[String,String]]) : Boolean = {
    var name1 = x._1._2
    var name2 = x._2._2 
    if(!name1.equals(name2) )
      return true
    return false
  }
  

  /**
   * Keeps only lines splitting into exactly two non-blank parts, neither the text "null"; "a|"
   * splits to one part and "a|b|c" to three, so both are dropped.
   */
  def filterBothNull(x:String): Boolean = {
    var out = x.split("\\|")
    if(out.length == 1) return false
    else if(StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1)))  return false
    else if(out(0) == null  || out(1) == null  ) return false
    else if(out(0).equals("null") || out(1).equals("null")) return false
    else if(out.length != 2) return false
    return true
  }

  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("E2Join")
    val inputE = args(0)
    val inputV1 = args(1)
    val output = args(2)
    val parts = args(3).toInt
    
    val sc = new SparkContext(conf)
    val vrddfile = sc.textFile(inputV1).filter(filterBothNull)
    val vrddinitial = vrddfile.repartition(parts).map{x =>
                             val s = x.split("\\|")
                             (s(0),s(1))
                             }.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
                      
    // One name per id, the smallest; vrddinitial keeps every pair for the output.
    val vrdd = vrddinitial.reduceByKey( (name1,name2) => minName(name1,name2))
    
    val erdd = sc.textFile(inputE).filter(filterBothNull).repartition(parts).map{x =>
                             val out = x.split("\\|")
                             (out(0),out(1))}

    // The first join names the source vertex and the second the target, giving
    // ((a,nameA),(b,nameB)); an id absent from the vertex file gets "NA".
    var e2rdd = erdd.leftOuterJoin(vrdd).map{x =>  
      (x._2._1 , (x._1,x._2._2 match { case Some(s) => s
                   case None => "NA"}))
    }
    
    .leftOuterJoin(vrdd).map{x => 
      (x._2._1 , 
       ( x._1 ,
         x._2._2 match { case Some(s) => s
                         case None => "NA"} 
         
           )
      )
    }.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
   
    var e2f = e2rdd
                   .filter(filterEqualName)
                   .map(dedupeMap)
                   .reduceByKey((name1,name2) => minName(name1,name2))
    var e2fcount = e2f.count()
                   
    // while e2f is large, propagate names through joins instead of collecting it
    while(e2fcount > 1000000 ){
      // Two join passes let both endpoints of each edge see e2f; updateE2 swaps ends each time, so
      // the pair ends in its original order.
      e2rdd =  e2rdd.map(preForJoinE2f).leftOuterJoin(e2f)
        .map(updateE2)
        .map(preForJoinE2f)
        .leftOuterJoin(e2f)
        .map(updateE2)
          
          e2f = e2rdd.filter(filterEqualName).map(dedupeMap)
                   .reduceByKey((name1,name2) => minName(name1,name2))
          e2fcount = e2f.count()
    }
    
    e2rdd.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    
    // e2f is small enough to collect; replace names from the map until nothing changes
    while(e2fcount != 0 ){
      val e2fmap = e2f.collectAsMap 
      e2rdd =  e2rdd.map{x => 
        var id1 = x._1._1
        var name1 = x._1._2
        // Unlike updateE2, the replacement here is unconditional.
        val ename1 = e2fmap.getOrElse(id1, null)
        if (ename1 != null)  name1 = ename1
        var id2 = x._2._1
        var name2 = x._2._2
        val ename2 = e2fmap.getOrElse(id2, null)
        if (ename2 != null) name2 = ename2
        ((id1,name1),(id2,name2))
          }
    
      e2f = e2rdd.filter(filterEqualName).map(dedupeMap)
                   .reduceByKey((name1,name2) => minName(name1,name2))
    e2fcount = e2f.count()
      
    }
val temp = new Array[Tuple2[String,String]](2)
/**
 * Each edge yields both endpoint pairs; the union with vrdd keeps ids that have no edges.
 */
val id1rdd = e2rdd.flatMap({ x =>   
  temp(0) = x._1
  temp(1) = x._2
  temp
  }).union(vrdd)
  .reduceByKey(minName)
  
  // Every key of vrddinitial is also in vrdd, so the join finds a name; duplicate input lines give
  // duplicate output lines.
  val uidrdd = vrddinitial.leftOuterJoin(id1rdd).map{x =>
    val destName = x._2._2 match {
            case Some(s) => s
            case None => "NA"
          }
    s"${x._1}|${x._2._1}|$destName"
  }
  
  // Gzip-compressed text in at most parts files.
  uidrdd.coalesce(parts).saveAsTextFile(output,classOf[GzipCodec])
  
}
  def compareName(name1:String,name2:String):Int = {
      return name1.compareTo(name2)
    }
  
}

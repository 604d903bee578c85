/*
 * Reads two fixed HDFS text inputs, one value per line, then cleans and deduplicates each. It
 * writes every distinct value with a generated id as gzip text under the prefix in args(0). Ids
 * from zipWithUniqueId are unique but not consecutive, and the 12_ and 13_ tags tell the two
 * outputs apart.
 */
package com.miroro.uid

import org.apache.spark.sql.SparkSession
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

object InitialV3 {

  def main(args: Array[String]) {
    val spark = SparkSession.builder().appName("initialV3").enableHiveSupport().getOrCreate()
    
    val date = args(1)
    val version = args(2)
    val outputv = args(0)
    
    import spark.implicits._
    
    // A line "  abc " passes the filter, is trimmed and is emitted as, say, "abc|12_0"; filtering
    // happens before trimming.
    val qual1 = spark.sparkContext.textFile("/user/exampleuser/day20181224/wfs/test1jdpin").filter(filterNullV).map(trim).distinct().zipWithUniqueId().map(x => x._1 + "|12_" + x._2) 
    qual1.coalesce(64).saveAsTextFile(outputv + "wfs_id", classOf[GzipCodec])
    
    val qual2 = spark.sparkContext.textFile("/user/exampleuser/day20181224/wfs/test1phone").filter(filterNullV).map(trim).filter(filterPhone).distinct().zipWithUniqueId().map(x => x._1 + "|13_" + x._2)
    qual2.coalesce(64).saveAsTextFile(outputv + "wfs_phone", classOf[GzipCodec])
    
  }
  
  def filterNullV(x: String): Boolean = {
        if ((x == null) || (x == "null")){
          return false
        }
        else{
           return StringUtils.isNotBlank(x)
        }
  }  
       
  def filterPhone(x: String): Boolean = {
    if ((x == null) || (x == "null")){
          return false
        }
    // A leading plus skips the 7-to-14 digit bound below; a lone "+" fails because isDigits
    // rejects the empty string.
    if(x.startsWith("+")){
      var y = x.substring(1)
      return NumberUtils.isDigits(y)
    }
    else if((NumberUtils.isDigits(x) == true) && (x.length <= 14) && (x.length >= 7)){
      return StringUtils.isNotBlank(x)
    }
    else{
      return false
    } 
  }
  
  /**
   * Accepts only exactly two non-blank fields, neither the text "null"; split drops trailing
   * empties, so "a|" yields one field and is rejected.
   */
  def filterNullName(x: String): Boolean ={
             val out = x.split("\\|")
             if (out.length <= 1){
               return false
             }
               else if((StringUtils.isBlank(out(0))) || (StringUtils.isBlank(out(1))) || (out(0) == null) || (out(1) == null) || (out(0) == "null") || (out(1) == "null") || (out.length != 2)){
               return false
             }
             return true
         }
  
  def filterUserId(x: String): Boolean ={
    return (x.length == 32) 
  }
  
  def filterOpenId(x: String): Boolean ={
    return (x.length >= 28)  
  }
  
  def filterUnionId(x: String): Boolean ={
    return (x.length >= 28)  
  }
  
  def trim(x: String): String ={
    return x.trim()  
  }
  
  /**
   * Needs at least two fields or out(1) throws; text after the second field is dropped.
   */
  def trimboth(x: String): String ={
    val out = x.split("\\|")
    return trim(out(0)) + "|" + trim(out(1))  
  }
  
}

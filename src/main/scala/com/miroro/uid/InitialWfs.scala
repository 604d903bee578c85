/*
 * Reads pipe-delimited records and keeps fields 9 and 28 as a quote-stripped "first|second" pair.
 * From the deduplicated pairs it writes three gzip outputs: validated pairs, distinct first values
 * with ids, and distinct phone-shaped second values with ids. Both id outputs carry the same 04_
 * tag.
 */
package com.miroro.uid
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.spark.storage.StorageLevel;

object InitialWfs {
  
  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("wfsinitial")
    
    val in = args(0)
    val output =  args(1)
    
    val sc = new SparkContext(conf)
    
    // The -1 limit keeps trailing empty fields, so index 28 exists when late columns are blank;
    // rows with fewer than 29 fields throw. The result is persisted because the three jobs below
    // read it.
    val ss = sc.textFile(in).map(x => {val s = x.split("\\|", -1); (s(9) + "|"  + s(28)).replace("'","")}).distinct().persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    
    val sjdpin = ss.map(x => {val s = x.split("\\|"); trim(s(0))}).filter(filterNullV).distinct().zipWithUniqueId().map(x => x._1 + "|04_" + x._2) 
    // With -1, "u1|" still yields an empty second field instead of an out-of-range index.
    val sphone = ss.map(x => {val s = x.split("\\|", -1); trim(s(1))}).filter(filterNullV).filter(filterPhone).distinct().zipWithUniqueId().map(x => x._1 + "|04_" + x._2) 
    // filterNullName runs first so s(1) exists for filterPhone and trimboth; the phone check sees
    // the untrimmed value.
    val spair = ss.filter(filterNullName).filter(x => {val s = x.split("\\|"); filterPhone(s(1))}).map(trimboth).distinct()
    
    
    // Each save runs its own job over the persisted pairs, and coalesce caps each output at 64
    // files.
    spair.coalesce(64).saveAsTextFile(output + "pair", classOf[GzipCodec])
    sjdpin.coalesce(64).saveAsTextFile(output + "jdpin", classOf[GzipCodec])
    sphone.coalesce(64).saveAsTextFile(output + "phone", classOf[GzipCodec])
    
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
  
  def trimboth(x: String): String ={
    val out = x.split("\\|")
    return trim(out(0)) + "|" + trim(out(1))  
  }
  
  def trim(x: String): String ={
    return x.trim()  
  }
 
}

/*
 * Collects distinct openids and unionids from Hive tables, drops null, "null", blank and too-short
 * values, trims them, and writes each as "id|tag_uid" gzip text under the output prefix. The uid
 * is the first 16 characters of the MD5Util digest of the trimmed id; openids carry tag 05, and
 * the unionids merged from three tables carry tag 00.
 */
package com.miroro.uid

import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import com.miroro.util.MD5Util

/**
 * Initial job to prepare for unionid mapping
 */

object InitialV2 {
 
  /**
   * Rejects null, the literal string "null", and empty or whitespace-only strings.
   */
  def filterNullV(x: String): Boolean = {
    if(x == null){
      return false
    }else if(x == "null"){
      return false
    }else if(!StringUtils.isNotBlank(x)){
	false
    }else{
	true
	}
  }

  // Accepts 7 to 14 digits; with a leading + only the rest must be digits, so "+123" passes.
  def filterPhone(x: String): Boolean = {
        if(x == null){
          return false
        }else if(x == "null"){
          return false
        }else if(x.startsWith("+")){
	  val y = x.substring(1)
	  return NumberUtils.isDigits(y)
	}else if(!NumberUtils.isDigits(x)){
          return false
        }else if(x.length > 14 || x.length < 7){
	  return false
	}else if(!StringUtils.isNotBlank(x)){
	  return false
	}else{
	  true
        }
  }

  // Needs exactly two non-blank fields, neither "null"; "a|b|c" and "a|" both fail.
  def filterNullName(x: String): Boolean = {
    val out =x.split("\\|")
    if (out.length <= 1){
      return false
    }else if(StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1))){
	return false
    }else if(out(0) == null || out(1) == null){
      return false
    }else if(out(0)== "null" || out(1) == "null"){
      return false
    }
    return (out.length == 2)
  }

  def filterUserId(x: String): Boolean = {
    return (x.length == 32)
  }

def filterOpenId(x:String): Boolean = {
  return (x.length >= 28)
  }
def filterUnionId(x:String): Boolean = {
  return (x.length >= 28)
  }
def trim(x:String): String = {
return x.trim()
}

/**
 * Keeps only the first two fields; input without a pipe throws on out(1).
 */
def trimboth(x:String): String = {
val out=x.split("\\|")
return trim(out(0))+"|"+trim(out(1))
}

def generateUid(x:String): String = {
val md5 = MD5Util.getMD5(x)
return md5.substring(0,16)
 }

  def main(args: Array[String]) {
    val spark = SparkSession.builder().appName("initialV2").enableHiveSupport().getOrCreate()
    import spark.sql
    val date = args(1)
    val version = args(2)

val outputv = args(0)
val wfans_unionid = sql("select distinct(unionid) from cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d").rdd.map(_.getString(0)).filter(filterNullV _).filter(filterUnionId _)
val sng_unionid = sql("select distinct(union_id) from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d").rdd.map(_.getString(0)).filter(filterNullV _).filter(filterUnionId _)

/**
 * Output lines look like "openid|05_" followed by the 16-character uid; the 28-character minimum
 * applies after trimming.
 */
val qual1 = sql("select distinct(openid) from cn_ods_online_payment.o_bas_pay_info_d where openid != ''").rdd.map{case Row(s: String) => s}.filter(filterNullV _).map(trim _).filter(filterOpenId _).map(x =>x + "|05" +"_"+ generateUid(x))
val yl_openid= qual1.coalesce(64).saveAsTextFile(outputv+"ylw_openid", classOf[GzipCodec])


val ghs_unionid = sql("select distinct(unionid) from cn_ods_miniprogram.o_bas_weixin_user_d").rdd.map(_.getString(0)).filter(filterNullV _).filter(filterUnionId _)

/**
 * trim runs before distinct, so ids differing only by surrounding whitespace are written once.
 */
val qual2= wfans_unionid.union(sng_unionid).union(ghs_unionid).map(trim _).distinct().map(x=>x + "|00" +"_"+ generateUid(x))
/**
 * outputv is joined to the folder name with no separator, so it must end with one to form a
 * directory.
 */
val unionid= qual2.coalesce(64).saveAsTextFile(outputv+"unionid", classOf[GzipCodec])
}

}

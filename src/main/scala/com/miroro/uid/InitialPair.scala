/*
 * Reads two-column identifier pairs from several Hive tables and writes each cleaned set as gzip
 * text files under the output prefix given as the first argument. Each row becomes a single "a|b"
 * string. filterNullName drops rows unless there are exactly two non-blank parts, neither of which
 * is the literal "null". trimboth then trims both halves, and a per-pair check tests the shape of
 * each side: phones by digit rules, openid and unionid by minimum length. filterNullName must run
 * before trimboth, which reads two parts without checking how many there are.
 */
package com.miroro.uid

import org.apache.spark.sql.SparkSession
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import org.apache.hadoop.io.compress.GzipCodec

object InitialPair {
  
  /**
   * Rejects null, the literal text "null", and blank or whitespace-only strings.
   */
  def filterNullV(x: String): Boolean = {
    if (x == null) { return false; }
    if (x == "null") { return false; }
    return StringUtils.isNotBlank(x)
  }
  
  /**
   * A leading "+" accepts any digit run after it, with no length limit, so "+8613800000000"
   * passes. A bare "+" fails because isDigits is false on an empty string. Without the "+", only 7
   * to 14 digits pass: "0212345678" (10 digits) is true, "123456" is false, and "021-1234567" is
   * false because of the dash.
   */
  def filterPhone(x: String): Boolean = {
    if (x == null) { return false; }
    if (x == "null") { return false; }
    if (x.startsWith("+")) {
       val y = x.substring(1)
       if (NumberUtils.isDigits(y)) {
         return true
       } else {
         return false
       }
    }
    // will work for all fixed line number
    if (NumberUtils.isDigits(x)) {
      return (x.length <= 14) && (x.length >= 7) && StringUtils.isNotBlank(x)
    }
    return false
  }
  
  /**
   * A Row value of null is concatenated as the text "null", which the check on literal "null"
   * rejects. Because split drops trailing empty fields, "abc|" yields one part and fails. A value
   * that itself contains "|" yields three or more parts and fails the final length check.
   */
  def filterNullName(x: String): Boolean = {
    val out = x.split("\\|")
    if (out.length <= 1) { return false; }
    if (StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1))) { return false; }
    if (out(0) == null || out(1) == null) { return false; }
    if (out(0) == "null" || out(1) == "null") { return false; }
    return (out.length == 2)
  }
  
  /**
   * Requires exactly 32 characters.
   */
  def filterUserId(x: String): Boolean = {
    (x.length() == 32)
  }
  
  /**
   * Only a minimum of 28 characters is checked, with no content rules.
   */
  def filterOpenId(x: String): Boolean = {
    (x.length() >= 28)
  }
  
  def filterUnionId(x: String): Boolean = {
    (x.length() >= 28)
  }
  
  def trim(x: String): String = {
    x.trim()
  }
  
  /**
   * Expects at least two parts; callers make sure of this by running filterNullName first.
   */
  def trimboth(x: String): String = {
    val out = x.split("\\|")
    trim(out(0)) + "|" + trim(out(1))
  }

  def main(args: Array[String]): Unit = {
    // Hive support is needed so spark.sql can read the warehouse tables named below.
    val spark = SparkSession.builder().appName("initialPair").enableHiveSupport().getOrCreate()
    // The prefix is joined to "pairN" with no separator, so "/out/" gives "/out/pair2" while
    // "/out" gives "/outpair2".
    val outputpair = args(0)
    val date = args(1)
    val version = args(2)
    
    // this is pair2
    // wfans table --- (openid,unionid) pair
    val wfans_openid_unionid = spark.sql(s"select openid,unionid from cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d group by openid,unionid")
    // The Row pattern expects exactly two columns, and any value type is turned into text by
    // concatenation.
    val pair2Init = wfans_openid_unionid.rdd.map { case org.apache.spark.sql.Row(openid, unionid) => ( openid + "|" + unionid ) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterUnionId(s(1)) && filterOpenId(s(0))
                })
    // coalesce(64) merges partitions without a shuffle, limiting output to at most 64 gzip part
    // files. saveAsTextFile fails if the target directory already exists.
    pair2Init.coalesce(64).saveAsTextFile(outputpair + "pair2", classOf[GzipCodec])
    
    // this is pair3
    // sng table --- (openid,unionid) pair
    val sng_openid_unionid = spark.sql(s"select thirdparty_id,union_id from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d group by thirdparty_id,union_id")
    // Same source table as pair5 and pair6, grouped here on thirdparty_id and union_id.
    val pair3 = sng_openid_unionid.rdd.map { case org.apache.spark.sql.Row(thirdparty_id, union_id) => ( thirdparty_id + "|" + union_id ) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterUnionId(s(1)) && filterOpenId(s(0))
                })
    pair3.coalesce(64).saveAsTextFile(outputpair + "pair3", classOf[GzipCodec])
    
    // this is pair4
    val ghs_openid_unionid = spark.sql(s"select openid,unionid from cn_ods_miniprogram.o_bas_weixin_user_d group by openid,unionid")
    val pair4 = ghs_openid_unionid.rdd.map { case org.apache.spark.sql.Row(openid, unionid) => ( openid + "|" + unionid ) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterUnionId(s(1)) && filterOpenId(s(0))
                })
    pair4.coalesce(64).saveAsTextFile(outputpair + "pair4", classOf[GzipCodec])
    
    // this is pair5
    // sng table --- (openid,userid) pair
    val sng_openid_userid = spark.sql(s"select thirdparty_id,user_id from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d group by thirdparty_id,user_id")
    // Only the openid side is checked; user_id passes if it is non-blank and not "null".
    val pair5 = sng_openid_userid.rdd.map { case org.apache.spark.sql.Row(thirdparty_id, user_id) => ( thirdparty_id + "|" + user_id) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterOpenId(s(0))
                })
    pair5.coalesce(64).saveAsTextFile(outputpair + "pair5", classOf[GzipCodec])
    
    // this is pair6
    // sng table --- (unionid,userid) pair
    val sng_unionid_userid = spark.sql(s"select union_id,user_id from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d group by union_id,user_id")
    // The unionid is the first field here, so the check is on s(0).
    val pair6 = sng_unionid_userid.rdd.map { case org.apache.spark.sql.Row(union_id, user_id) => ( union_id + "|" + user_id) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterUnionId(s(0))
                })
    pair6.coalesce(64).saveAsTextFile(outputpair + "pair6", classOf[GzipCodec])
    
    // this is pair7
    // sng checkout users --- (phone,userid) pair
    val sng_phone_userid = spark.sql(s"select mobile_phone,user_id from cn_ods_checkoutreports.o_bas_checkout_users group by mobile_phone,user_id")
    // The phone is first and user_id is not checked beyond the null filter.
    val pair7 = sng_phone_userid.rdd.map { case org.apache.spark.sql.Row(mobile_phone, user_id) => ( mobile_phone + "|" + user_id) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterPhone(s(0)) 
                })
    pair7.coalesce(64).saveAsTextFile(outputpair + "pair7", classOf[GzipCodec])
    
    // this is pair8
    // ghs table --- (phone,openid) pair
    val ghs_phone_openid = spark.sql(s"select mobile,openid from cn_ods_miniprogram.o_bas_weixin_user_d group by mobile,openid")
    // The phone side must pass filterPhone and the openid side must be at least 28 characters.
    val pair8 = ghs_phone_openid.rdd.map { case org.apache.spark.sql.Row(mobile, openid) => ( mobile + "|" + openid ) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterPhone(s(0)) && filterOpenId(s(1))
                })
    pair8.coalesce(64).saveAsTextFile(outputpair + "pair8", classOf[GzipCodec])
    
    // this is pair9
    // ghs table --- (phone,unionid) pair
    val ghs_phone_unionid = spark.sql(s"select mobile,unionid from cn_ods_miniprogram.o_bas_weixin_user_d group by mobile,unionid")
    val pair9 = ghs_phone_unionid.rdd.map { case org.apache.spark.sql.Row(mobile, unionid) => ( mobile + "|" + unionid ) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterPhone(s(0)) && filterUnionId(s(1))
                })
    pair9.coalesce(64).saveAsTextFile(outputpair + "pair9", classOf[GzipCodec])
    
    // this is pair10: jddj jdpin and delivery_phone
    val jddj_jdpin_phone = spark.sql(s"select user_id,delivery_phone from cn_ods_jddjreports.o_bas_oms_ordhdr_d group by user_id,delivery_phone")
    // The column order is reversed compared with the phone pairs above: the phone is second, so
    // filterPhone tests s(1) and user_id gets only the null and blank checks.
    val pair10 = jddj_jdpin_phone.rdd.map { case org.apache.spark.sql.Row(user_id, delivery_phone) => ( user_id + "|" + delivery_phone ) }
           .filter(filterNullName)
           .map(trimboth)
           .filter(x => {
                val s = x.split("\\|")
                filterPhone(s(1))
                })
    pair10.coalesce(64).saveAsTextFile(outputpair + "pair10", classOf[GzipCodec])
    
  }
  
}

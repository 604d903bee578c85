/*
 * Builds an identity graph with Spark from Hive tables: it reads pairs of linked identifiers (open
 * ids, union ids, user ids, phones, jd pins) and the set of distinct identifiers, each tagged with
 * its kind. The filter and trim helpers clean every string before it enters either set. Each
 * tagged identifier gets a numeric index from zipWithIndex, and the pairs are joined twice against
 * that index so both ends become numbers. Pairs whose ends have no vertex drop out of those inner
 * joins. Vertices and numbered edges are saved as two text outputs named with the run's time
 * stamp.
 */
package com.miroro.uid

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql._
import org.apache.spark.storage.StorageLevel
import org.apache.spark.rdd.RDD.rddToPairRDDFunctions
import org.apache.commons.lang.math.NumberUtils
import org.apache.commons.lang.StringUtils

object test {
  
   
  //filter out null, "null" and blank values
  def filterNullV(x:String): Boolean={
    if (x== null)
    {
      return false
    }
    if (x=="null")
    {
      return false
    }
    // Blank means empty or whitespace only, so a value of a single space is rejected here.
    return StringUtils.isNotBlank(x)
   }
  
  /**
   * A plain digit string passes only with 7 to 14 digits: 11 digits passes, 6 digits fails. A
   * leading plus takes its own branch, which only checks that the rest are digits and applies no
   * length bound.
   */
  def filterPhone(x:String):Boolean={
    if (x== null)
    {
      return false
    }
    if (x=="null")
    {
      return false
    }
    if (x.startsWith("+"))
    {
      var y = x.substring(1)
      
      return NumberUtils.isDigits(y)
    }
    if(NumberUtils.isDigits(x))
    {
      if (x.length()>14 || x.length()<7)
      {
        return false
      }
      return StringUtils.isNotBlank(x) 
   } else
   {
     return false
   }
    
  }
  
  /**
   * Keeps a "left|right" string only when splitting on the pipe gives exactly two parts, both
   * non-blank and neither the text null. For example, "a|b" passes. "a|" splits to one part, since
   * trailing empty strings are dropped, so it fails. "a|b|c" fails the final length check. This
   * must run before trimboth, which reads both parts unchecked.
   */
  def filterNullName (x : String): Boolean = {
    var out = x.split("\\|")
    if (out.size <= 1)
    {
      return false
    }
    if (StringUtils.isBlank(out(0))||StringUtils.isBlank(out(1)))
    {
      return false  
    }
    if (out(0)==null || out(1)==null)
    {
      return false
    }
    if (out(0)=="null" || out(1)=="null")
    {
      return false
    }
    return (out.length == 2)
  }
  
  /**
   * Length alone decides: exactly 32 characters, with content unchecked.
   */
  def filterUserId(x:String):Boolean = {
    return (x.length == 32)
  }
  
  /**
   * At least 28 characters; the characters themselves are not checked.
   */
  def filterOpenId (x :String): Boolean={
    return (x.length >=28)
  }
  
  def filterUnionId (x :String): Boolean={
    return (x.length >=28)
  }
  
  def trim (x :String): String = {
    return x.trim
  }
  
  /**
   * Trims each side of a pipe pair separately, so " a | b " becomes "a|b"; it needs at least two
   * parts, and any part after the second is dropped.
   */
  def trimboth (x :String): String = {
    var out = x.split("\\|")
    return trim(out(0)) + "|" + trim(out(1))
  }
  
  //prefix the index with "u" and left-pad it with zeros to nine digits
  def mod (x : Long): String = {
    // Worked example: index 42 gives "42", length 2, so seven zeros are added to make
    // "u000000042". An index of ten or more digits gets no padding, because repeating a string a
    // negative number of times yields an empty string.
    var x_str = x.toString
    var l: Int = x_str.length()
    return "u" + "0"*(9-l)+x.toString
  }
  
  def main(args: Array[String]): Unit = {
    //setup the connection to hive table
    val spark = SparkSession.builder().appName("cc_jev").enableHiveSupport().getOrCreate()
    //pull the wfans openid-unionid edge dataset
    var wfans_openid_unionid = spark.sql("select openid,unionid from cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d group by openid,unionid")
    // Every edge source has the same shape. It joins the two columns with a pipe, drops pairs with
    // a missing side, and trims both sides. It then applies the per-kind check and splits back
    // into a (left, right) tuple. A SQL null becomes the text null through string concatenation,
    // which filterNullName rejects.
    var pair2 = wfans_openid_unionid.rdd.map{
     case Row(openid, unionid) =>
       openid + "|" +unionid
     }.filter(filterNullName).map(trimboth).filter(x => (filterUnionId(x.split("\\|")(1)) && filterOpenId(x.split("\\|")(0)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    //pull the sng openid-unionid edge dataset
    var sng_openid_unionid = spark.sql("select thirdparty_id,union_id from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d group by thirdparty_id,union_id")
    var pair3 = sng_openid_unionid.rdd.map{
     case Row(thirdparty_id, union_id) =>
       thirdparty_id + "|" +union_id
     }.filter(filterNullName).map(trimboth).filter(x => (filterUnionId(x.split("\\|")(1)) && filterOpenId(x.split("\\|")(0)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    //pull the ghs openid-unionid edge dataset
    var ghs_openid_unionid =spark.sql("select openid,unionid from cn_ods_miniprogram.o_bas_weixin_user_d group by openid,unionid")
    var pair4 = ghs_openid_unionid.rdd.map{
     case Row(openid, unionid) =>
       openid + "|" +unionid
     }.filter(filterNullName).map(trimboth).filter(x => (filterUnionId(x.split("\\|")(1)) && filterOpenId(x.split("\\|")(0)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    //pull the sng openid-userid edge dataset
    var sng_openid_userid = spark.sql("select thirdparty_id,user_id from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d group by thirdparty_id,user_id")
    // Only the open id side is format-checked; the user id side just has to be present.
    var pair5 = sng_openid_userid.rdd.map{
     case Row(thirdparty_id, user_id) =>
       thirdparty_id + "|" +user_id
     }.filter(filterNullName).map(trimboth).filter(x => filterOpenId(x.split("\\|")(0))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    //pull the sng unionid-userid edge dataset
    var sng_unionid_userid = spark.sql("select union_id,user_id from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d group by union_id,user_id")
    var pair6 = sng_unionid_userid.rdd.map{
     case Row(union_id, user_id) =>
       union_id + "|" +user_id
     }.filter(filterNullName).map(trimboth).filter(x => (filterUnionId(x.split("\\|")(0)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    //pull the checkout phone-userid edge dataset
    var sng_phone_userid = spark.sql ("select mobile_phone,user_id from cn_ods_checkoutreports.o_bas_checkout_users group by mobile_phone,user_id")
    var pair7 = sng_phone_userid.rdd.map{
     case Row(mobile_phone, user_id) =>
       mobile_phone + "|" +user_id
     }.filter(filterNullName).map(trimboth).filter(x => (filterPhone(x.split("\\|")(0)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    //pull the ghs phone-openid edge dataset
    var ghs_phone_openid = spark.sql("select mobile,openid from cn_ods_miniprogram.o_bas_weixin_user_d group by mobile,openid")
    var pair8 = ghs_phone_openid.rdd.map{
     case Row(mobile, openid) =>
       mobile+ "|" +openid
     }.filter(filterNullName).map(trimboth).filter(x => (filterPhone(x.split("\\|")(0))&& filterOpenId(x.split("\\|")(1)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    //pull the ghs phone-unionid edge dataset
    var ghs_phone_unionid = spark.sql("select mobile,unionid from cn_ods_miniprogram.o_bas_weixin_user_d group by mobile,unionid")
    var pair9 = ghs_phone_unionid.rdd.map{
     case Row(mobile, unionid) =>
       mobile+ "|" +unionid
     }.filter(filterNullName).map(trimboth).filter(x => (filterPhone(x.split("\\|")(0))&& filterUnionId(x.split("\\|")(1)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
     //pull the jddj jdpin-phone edge dataset
    var jddj_jdpin_phone = spark.sql("select user_id,delivery_phone from cn_ods_jddjreports.o_bas_oms_ordhdr_d group by user_id,delivery_phone")
    // The phone is on the right in this source, so filterPhone reads index 1; the jd pin side is
    // only checked for presence.
    var pair10 = jddj_jdpin_phone.rdd.map{
     case Row(user_id, delivery_phone) =>
       user_id + "|" + delivery_phone
     }.filter(filterNullName).map(trimboth).filter(x => (filterPhone(x.split("\\|")(1)))).map(line => (line.split("\\|")(0),line.split("\\|")(1))).coalesce(200)
    
    // The union keeps duplicates across sources; each edge stays a pair of raw strings, oriented
    // as its query lists the columns.
    var all_pairs = pair2.union(pair3).union(pair4).union(pair5).union(pair6).union(pair7).union(pair8).union(pair9).union(pair10)
    
    //generate current date+time string
    var time = new java.util.Date().getTime
    var start_time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                       .format(time)
    // Removes the dashes, space and colons, leaving a 14-digit yyyyMMddHHmmss stamp used in both
    // output names and in every edge's version tag.
    var time_str = start_time.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "")
    
    //pull all the vertices
    var wfans_openid_raw = spark.sql("select distinct(openid) from cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).map(trim).filter(filterOpenId)
    
    var sng_openid_raw = spark.sql("select distinct(thirdparty_id) from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).map(trim).filter(filterOpenId)
    
    var ghs_openid_raw = spark.sql("select distinct(openid) from cn_ods_miniprogram.o_bas_weixin_user_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).map(trim).filter(filterOpenId)
    
    // Union ids are not trimmed here; trimming happens after the three sources are unioned, before
    // distinct.
    var wfans_unionid = spark.sql("select distinct(unionid) from cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).filter(filterUnionId)
    
    var sng_unionid = spark.sql("select distinct(union_id) from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).filter(filterUnionId)
    
    var ghs_unionid = spark.sql("select distinct(unionid) from cn_ods_miniprogram.o_bas_weixin_user_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).filter(filterUnionId)
    
    // User ids get no cleaning here; null filtering and trimming are applied after the two sources
    // are unioned and deduplicated.
    var sng_userid1 = spark.sql("select distinct(user_id) from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d").rdd.map {
      row =>
      row.getString(0)
    }
    var sng_userid2 = spark.sql("select distinct(user_id) from cn_ods_checkoutreports.o_bas_checkout_users").rdd.map {
      row =>
      row.getString(0)
    }
    
    var phone1 = spark.sql("select distinct(mobile_phone) from cn_ods_checkoutreports.o_bas_checkout_users").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).map(trim).filter(filterPhone).distinct
    
    var phone2 = spark.sql("select distinct(mobile) from cn_ods_miniprogram.o_bas_weixin_user_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).map(trim).filter(filterPhone).distinct
    
    var phone3 = spark.sql("select distinct(delivery_phone) from cn_ods_jddjreports.o_bas_oms_ordhdr_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).map(trim).filter(filterPhone).distinct
    
    var jdpin = spark.sql("select distinct(user_id) from cn_ods_jddjreports.o_bas_oms_ordhdr_d").rdd.map {
      row =>
      row.getString(0)
    }.filter(filterNullV).map(trim)
    
    // Each vertex is a (value, kind) tuple, deduplicated within its kind, so a value seen in
    // several union id sources appears once. A value present under two kinds stays as two
    // vertices.
    var unionid = wfans_unionid.union(sng_unionid).union(ghs_unionid).map(trim).distinct.map(x=> (x,"unionid"))
    var phone = phone1.union(phone2).union(phone3).distinct.map(trim).map(x=> (x,"phone"))
    var userid = sng_userid1.union(sng_userid2).distinct.filter(filterNullV).map(trim).map(x=> (x,"userid"))
    var wfans_openid = wfans_openid_raw.map(x=> (x,"wfans_openid"))
    var sng_openid = sng_openid_raw.map(x=> (x,"sng_openid"))
    var ghs_openid = ghs_openid_raw.map(x=> (x,"ghs_openid"))
    var jd_pin = jdpin.filter(filterNullV).map(trim).map(x=> (x,"jd_pin"))
    
    // zipWithIndex numbers the combined vertices from 0 in partition order. The result is
    // persisted because both the vertex output and the edge joins read it; otherwise each use
    // would rerun every query above.
    var vertices_index = unionid.union(phone).union(userid).union(wfans_openid).union(sng_openid).union(ghs_openid).union(jd_pin).zipWithIndex().persist(StorageLevel.MEMORY_AND_DISK)
    
    
    
    // Each output row holds the index as text, its padded form from mod, the raw value and its
    // kind.
    var vertices_new = vertices_index.map{
      case ((a, b), idx) => Row(idx.toString, mod(idx), a, b)  
      }.coalesce(200)
     
    //save the encoding mapping for vertices
    vertices_new.saveAsTextFile("/user/etl_user/uid2/vertices_%1$s".format(time_str))
                  
    
    // Keyed by raw value only, so a value tagged with two kinds maps to two indices, and a
    // matching edge fans out into every combination.
    var edges_save = vertices_index.map{
      case ((x1, x2), x3) => (x1, x3)  
      }
    // The first join replaces the left identifier with its index and keys the result by the right
    // identifier; the second join replaces that with its index too. For example, pair (o1, u1),
    // with o1 at index 5 and u1 at index 9, becomes (u1, 5), then the line "5 9 version_" followed
    // by the stamp.
    var edges = all_pairs.join(edges_save).map{
      case (x1, (x2, x3)) => (x2, x3)
      }.join(edges_save).map{
      case (x1, (a, b)) => (a.toString + " " + b.toString + " " + "version_%1$s".format(time_str)) 
      }.coalesce(200)
     
    //save all the encoding edges
    edges.saveAsTextFile("/user/etl_user/uid2/edges_%1$s".format(time_str))
   
    
  }
  
}

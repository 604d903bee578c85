/*
 * Builds identifier-to-uid mapping files from Hive tables with Spark. Each source column is read
 * as distinct strings, cleaned with the filter and trim helpers, and written as gzip text lines of
 * the form "value|NN_uid". The two-digit prefix marks the source, and the uid is a 16-character
 * slice of the value's MD5. Every write is a separate Spark action run in sequence. The two
 * user_id sources are unioned and de-duplicated before being written.
 */
package com.miroro.uid

import com.miroro.util.MD5Util
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.sql.SparkSession

object InitialV {

	def main(args: Array[String]): Unit = {

		// Hive support is enabled because every query reads Hive tables by database-qualified
		// name.
		val spark = SparkSession
			.builder()
			.appName("initialV")
			.enableHiveSupport()
			.getOrCreate()
		import spark.sql

		// At least three arguments are required, or this indexing throws before any job runs.
		val date = args(1)
		val version = args(2)
		// The output prefix is concatenated directly with each folder name, so "/out/" gives
		// "/out/wfans_openid" while "/out" gives "/outwfans_openid".
		val outputv = args(0)
    //wechat userinfo
    val wfans_openid = sql("select distinct(openid) from cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d")
      .rdd.map(_.getString(0)).filter(filterNullV).map(trim).filter(filterOpenId).map(x => x + "|01_" + generateUid(x))
      .coalesce(64).saveAsTextFile(outputv + "wfans_openid", classOf[GzipCodec])
		//sng openid
    val sng_openid = sql("select distinct(thirdparty_id) from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d")
      .rdd.map(_.getString(0)).filter(filterNullV).map(trim).filter(filterOpenId).map(x => x + "|03_" + generateUid(x))
      .coalesce(64).saveAsTextFile(outputv + "sng_openid", classOf[GzipCodec])
    //sng userid
    val sng_userid1 = sql("select distinct(user_id) from cn_ods_mobilereports.o_bas_vmobile_thirdparty_d")
			.rdd.map(_.getString(0))
    // This RDD and sng_userid1 are not written here; they are combined at the end, so a user_id
    // present in both tables yields one "07_" line.
    val sng_userid2 = sql("select distinct(user_id) from cn_ods_checkoutreports.o_bas_checkout_users")
			.rdd.map(_.getString(0))
		//ghs openid
    val ghs_openid = sql("select distinct(openid) from cn_ods_miniprogram.o_bas_weixin_user_d")
      .rdd.map(_.getString(0)).filter(filterNullV).map(trim).filter(filterOpenId).map(x => x + "|04_" + generateUid(x))
      .saveAsTextFile(outputv + "ghs_openid", classOf[GzipCodec])
		//phone
    val phone1 = sql("select distinct(mobile_phone) from cn_ods_checkoutreports.o_bas_checkout_users")
			.rdd.map(_.getString(0)).filter(filterNullV).map(trim).filter(filterPhone).distinct().map(x => x + "|08_" + generateUid(x))
      .coalesce(64).saveAsTextFile(outputv + "phonesng", classOf[GzipCodec])
    // The RDD distinct is still needed after SQL distinct, because trimming can merge values such
    // as "138 " and "138".
    val phone2 = sql("select distinct(mobile) from cn_ods_miniprogram.o_bas_weixin_user_d")
      .rdd.map(_.getString(0)).filter(filterNullV).map(trim).filter(filterPhone).distinct().map(x => x + "|09_" + generateUid(x))
      .coalesce(64).saveAsTextFile(outputv + "phoneghs", classOf[GzipCodec])
    val phone3 = sql("select distinct(delivery_phone) from cn_ods_jddjreports.o_bas_oms_ordhdr_d")
      .rdd.map(_.getString(0)).filter(filterNullV).map(trim).filter(filterPhone).distinct().map(x => x + "|10_" + generateUid(x))
      .coalesce(64).saveAsTextFile(outputv + "phonejddj", classOf[GzipCodec])
		//jddj pin
    val jddjpin = sql("select distinct(user_id) from cn_ods_jddjreports.o_bas_oms_ordhdr_d")
      .rdd.map(_.getString(0)).filter(filterNullV).map(trim).map(x => x + "|11_" + generateUid(x))
      .coalesce(64).saveAsTextFile(outputv + "jddjpin", classOf[GzipCodec])
		//userid
    val sng_userid = sng_userid1.union(sng_userid2).distinct().filter(filterNullV).map(trim).map(x => x + "|07_" + generateUid(x))
      .coalesce(64).saveAsTextFile(outputv + "userid", classOf[GzipCodec])

  }

	/**
	 * Rejects null, the literal text "null", and blank strings; everything else passes untrimmed.
	 */
	def filterNullV(x: String): Boolean = {
		if (x == null) {
			return false
		}
		if (x == "null") {
			return false
		}
		StringUtils.isNotBlank(x)
	}
  // Plain digit strings must be 7 to 14 characters, so "13800138000" passes and "123456" fails. A
  // leading "+" only requires digits after it, with no length bound.
  def filterPhone(x: String): Boolean = {
    if (x == null) {
      return false
    }
    if (x == "null") {
      return false
    }
    if (x.startsWith("+")) {
      val y = x.substring(1)
      return NumberUtils.isDigits(y)
    } else if (NumberUtils.isDigits(x)) {
      return ((x.length <= 14) && (x.length >= 7) && StringUtils.isNotBlank(x))
    } else {
      return false
    }
  }
  // Accepts only exactly two non-blank, non-"null" pipe fields: "a|b" passes, while "a|" splits to
  // one field and fails.
  def filterNullName(x: String): Boolean = {
    val out = x.split("\\|")
    if (out.size <= 1) {
      return false
    }
    if (StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1))) {
      return false
    }
    if (out(0) == null || out(1) == null) {
      return false
    }
    if ((out(0) == "null") || (out(1) == "null")) {
      return false
    }
    return out.length == 2
  }

  def filterUserId(x: String): Boolean = {
    return x.length == 32
  }
	/**
	 * Openids shorter than 28 characters are dropped.
	 */
	def filterOpenId(x: String): Boolean = {
		return x.length >= 28
	}
	def filterUnionId(x: String): Boolean = {
		return x.length >= 28
	}
	def trim(x: String): String = {
		x.trim()
	}
  // Trims both sides of a "left|right" value. Input without a second field, such as "a|", throws
  // on out(1).
  def trimboth(x: String): String = {
    val out = x.split("\\|")
    trim(out(0)) + "|" + trim(out(1))
  }

	def generateUid(x: String): String = {
		val md5 = MD5Util.getMD5(x)
		// Keeps the first 16 characters of the MD5 string, so distinct inputs can share a uid only
		// if their digests share this prefix.
		return md5.substring(0, 16)
	}

}

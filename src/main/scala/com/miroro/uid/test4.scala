/*
 * Provides string predicates and formatters for pipe-delimited ID records, suited to Spark RDD
 * filter and map calls. Several predicates split a line on the pipe and test one or two fields
 * against fixed in-code lists. Others check for null markers, blank text, digits or length. The
 * entry point uses only the pair predicate: it loads lines from HDFS, keeps those with exactly two
 * fields where either field is listed, and saves them as text.
 */
package com.miroro.uid

import org.apache.spark.sql.SparkSession
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils

object test4 {
  def filterIDS(x: String): Boolean = {
    // The pipe is escaped because split takes a regex, and only the first field is tested, so a
    // line without a pipe is compared whole.
    val id = x.split("\\|")(0)
    val list = List("oNuHZwSmrh1uOS8LTgEDjgNwtfPM", "13800000001", "ouj0M0auUByNaPxlFSWUqKLyh0yU", "46F65A6DA50D459B99E09E1F465378DD",
      "owKUrw_QXKJ-iyQsvfPtDfSPfS6s", "opN5btxiqdd-TfOGLT4SPp2UsSr8", "13800000002", "测试用户1971", "JD_100000000a00001", "28C716D4521643969F0C4472327F6C67",
      "owKUrw1VJ37nzLt64dGHqbMf7d8Q", "otrNbwtFkuwwQ_qy1JLYMrP7GH1k", "ouj0M0Q81aDNzHtm-IbuA2EtY4QU", "oY84P5dx7vy8Fxs_DfuEek9IvCss",
      "opN5bt-xASJMVXfAeVJwVeD6uYQI", "opN5bt1fyPHW-pX3pqdTv8A-kOZo", "opN5bt-9DTptfytk0IvvttQ0eUEk", "owKUrwz3UFbCo0lpvePyhOomneuo",
      "ouj0M0fOJkSd2Re3Y3Uoj3r3V9CQ", "owKUrw26IlYKt-GP6W7-zeMLDuNI", "13800000003", "C9BC76204A1942DC830DAA107948468F", "13800000004",
      "owKUrw_ri2IjmaYY73Ow6TbFZzxU", "ouj0M0QUZoFzRBBZtyAs_QDH1T1c", "B3E54B0789094A6BA1505C4E8908535E", "opN5bt-J8gHCfkuiA-TcqYsljP8U",
      "13800000005", "439E70EA2B9747F090DC1434F835B5AD", "oY84P5ZtxITK0eGFovicSlMpakNw", "ouj0M0QJkluRaDpjMOIS5mddRK88", "owKUrw7FKS81mjC-7qA1cWTruu9Q",
      "owKUrw0YdTq1_aKLi04YLuj8oqEo", "oY84P5dwyS2yZX1u938wIlG9rT2A", "oNuHZwa3zTvi25FI2MdfH_QpSr3Q", "opN5bt3m2FK0-JViBcq7C4HwsSmM", "owKUrwyESeJav3I1BvO0oQSFkaRE")
    list.contains(id)
  }

  def filterPAIR(x: String): Boolean = {
    // Java split drops trailing empty fields, so "a|" yields one field and is rejected, and
    // "a|b|c" yields three and is rejected too.
    if (x.split("\\|").length != 2) {
      return false
    } else {
      val id1 = x.split("\\|")(0)
      val id2 = x.split("\\|")(1)
      val list = List("oNuHZwSmrh1uOS8LTgEDjgNwtfPM", "13800000001", "ouj0M0auUByNaPxlFSWUqKLyh0yU", "46F65A6DA50D459B99E09E1F465378DD",
        "owKUrw_QXKJ-iyQsvfPtDfSPfS6s", "opN5btxiqdd-TfOGLT4SPp2UsSr8", "13800000002", "测试用户1971", "JD_100000000a00001", "28C716D4521643969F0C4472327F6C67",
        "owKUrw1VJ37nzLt64dGHqbMf7d8Q", "otrNbwtFkuwwQ_qy1JLYMrP7GH1k", "ouj0M0Q81aDNzHtm-IbuA2EtY4QU", "oY84P5dx7vy8Fxs_DfuEek9IvCss",
        "opN5bt-xASJMVXfAeVJwVeD6uYQI", "opN5bt1fyPHW-pX3pqdTv8A-kOZo", "opN5bt-9DTptfytk0IvvttQ0eUEk", "owKUrwz3UFbCo0lpvePyhOomneuo",
        "ouj0M0fOJkSd2Re3Y3Uoj3r3V9CQ", "owKUrw26IlYKt-GP6W7-zeMLDuNI", "13800000003", "C9BC76204A1942DC830DAA107948468F", "13800000004",
        "owKUrw_ri2IjmaYY73Ow6TbFZzxU", "ouj0M0QUZoFzRBBZtyAs_QDH1T1c", "B3E54B0789094A6BA1505C4E8908535E", "opN5bt-J8gHCfkuiA-TcqYsljP8U",
        "13800000005", "439E70EA2B9747F090DC1434F835B5AD", "oY84P5ZtxITK0eGFovicSlMpakNw", "ouj0M0QJkluRaDpjMOIS5mddRK88", "owKUrw7FKS81mjC-7qA1cWTruu9Q",
        "owKUrw0YdTq1_aKLi04YLuj8oqEo", "oY84P5dwyS2yZX1u938wIlG9rT2A", "oNuHZwa3zTvi25FI2MdfH_QpSr3Q", "opN5bt3m2FK0-JViBcq7C4HwsSmM", "owKUrwyESeJav3I1BvO0oQSFkaRE")
      // A match on either side is enough, and fields are compared exactly, without trimming.
      return list.contains(id1) || list.contains(id2)
    }

  }

  def filterUid(x: String): Boolean = {
    // Reads the third field, so a line with fewer than three fields throws
    // ArrayIndexOutOfBoundsException instead of returning false.
    val uid = x.split("\\|")(2)
    val list = List("05_2838269", "0_2505960", "0_644737", "0_37790065", "05_2476315", "0_5611992", "05_7460782", "0_3086695", "05_3785663")
    list.contains(uid)
  }

  def filterNullV(x: String): Boolean = {
    if (x == null || x == "null") {
      return false
    }
    StringUtils.isNotBlank(x)
  }

  def filterPhone(x: String): Boolean = {
    if (x == null || x == "null") {
      return false
    } else if (x.startsWith("+")) {
      val x_new = x.substring(1)
      return NumberUtils.isDigits(x_new)
    } else if (NumberUtils.isDigits(x)) {
      // Unprefixed numbers need 7 to 14 digits: "1234567" passes and "123456" fails.
      if (x.length > 14 || x.length < 7) {
        return false
      } else
        return StringUtils.isNotBlank(x)
    }
    return false
  }

  def filterNullName(x: String): Boolean = {
    val out = x.split("\\|")
    // Only exactly two fields that are both non-blank and not the text "null" pass; "|b" fails on
    // its blank first field.
    if (out.length == 1) {
      return false
    } else if (StringUtils.isBlank(out(0)) || StringUtils.isBlank(out(1))) return false
    else if (out(0) == null || out(1) == null || out(0) == "null" || out(1) == "null") return false
    return out.length == 2
  }

  def filterUserId(x: String): Boolean = {
    return x.length == 32
  }

  def filterOpenId(x: String): Boolean = {
    return x.length >= 28
  }

  def filterUnionId(x: String): Boolean = {
    return x.length >= 28
  }

  def trim(x: String): String = {
    return x.trim
  }

  def trimboth(x: String): String = {
    // Needs at least two fields, otherwise out(1) throws, and fields after the second are dropped.
    val out = x.split("\\|")
    return trim(out(0)) + "|" + trim(out(1))
  }

  // prefixes "u" and left-pads the number with zeros to nine digits
  def mod(x: Long): String = {
    // For 123 the length is 3, giving "u000000123"; above nine digits the repeat count is
    // negative, which yields no zeros.
    val x_str = x.toString
    val l = x_str.length
    return "u" + "0" * (9 - l) + x
  }

  def main(args: Array[String]) {
    val spark = SparkSession.builder().appName("test_edges").enableHiveSupport().getOrCreate()
    import spark.implicits._
    // The glob reads the files in each subdirectory of pair, and saveAsTextFile fails if the
    // output directory already exists.
    val pairsRdd = spark.sparkContext.textFile("/user/svc_user/local/pair/*/").filter(x=>filterPAIR(x))
    pairsRdd.saveAsTextFile("/user/svc_user/wj/pairs")
  }

}

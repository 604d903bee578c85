/*
 * Both entry points split each line's second pipe field on tilde, key a tuple by the second part
 * with "uid:" and "type:" prefixed onto the first and third, save it as text, and return
 * "success", or "failed" for a null or empty source path.
 */
package com.miroro.uid

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.SparkSession

/**
  * 存储 uid 和 id 转换关系
  */
object ID_UID {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName(s"cc_jev").
      enableHiveSupport().
      getOrCreate()
    id_to_uid(args(0), args(1), spark)
  }

  def id_to_uid(path_source:String,path_target:String,spark:SparkSession): String = {
    if(path_source == null || path_source=="") {
      "failed"
    }else{
      val file = spark.sparkContext.textFile(path_source)
      val res = file.map{ line =>
        (line.split("\\|")(1).split("~")(1),("uid:"+line.split("\\|")(1).split("~")(0),"type:"+line.split("\\|")(1).split("~")(2)))
      }
      res.saveAsTextFile(path_target)
      "success"
    }
  }

  def uid_to_id(path_source:String,path_target:String): String = {
    if(path_source == null || path_source=="") {
      "failed"
    }else{
      // Creates and finally stops its own local context, so it cannot run while another
      // SparkContext is active in the JVM.
      val conf = new SparkConf().setMaster("local").setAppName("GraphX1234")
      val sc = new SparkContext(conf)
      val file = sc.textFile(path_source)
      val res = file.map{ line =>
        (line.split("\\|")(1).split("~")(1),("uid:"+line.split("\\|")(1).split("~")(0),"type:"+line.split("\\|")(1).split("~")(2)))
      }
      try res.saveAsTextFile(path_target) finally sc.stop()

      "success"
    }
  }

}

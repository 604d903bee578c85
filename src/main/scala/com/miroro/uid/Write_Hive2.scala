/*
 * Reads pipe-delimited text lines with five fields, builds rows whose fifth field is an integer,
 * gives them a five-column schema, and inserts them through a temp view into a fixed partition of
 * a Hive table.
 */
package com.miroro.uid

/**
  * 读取输入的uid数据并插入hive表
  */
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.commons.lang.StringUtils
object Write_Hive2 {
  /**
   * Accepts only non-null strings that are not the literal "null" and hold at least one
   * non-whitespace character.
   */
  def filterNullV(x: String):Boolean={
    if (x==null){
      return false
    }else{
      if (x == "null"){
        return false
      }else{
        return StringUtils.isNotBlank(x)
      }
    }
  }

  def main(args: Array[String]){

    val spark = SparkSession.builder().appName("toHive").enableHiveSupport().getOrCreate()

    import spark.implicits._
    val code = (arg: String) => {
      arg.getClass.getName match {
        case "java.lang.String" => 0
        case _ => 0
      }
    }
    val sqlfunc = udf(code)

    val input0 =args(0)

    val uid = spark.sparkContext.textFile(input0)
    // A line with fewer than five fields, or a non-numeric fifth field, makes the job fail when
    // the rows are computed.
    val uid_rdd = uid.map(_.split("\\|")).map(p => Row(p(0),p(1),p(2),p(3),p(4).toInt))

    val schema = new StructType().add(StructField("id",StringType,true))
      .add(StructField("uid_start",StringType,true))
      .add(StructField("uid",StringType,true))
      .add(StructField("wid",StringType,true))
      .add(StructField("flag",IntegerType,true))

    val uid_rdd_df = spark.createDataFrame(uid_rdd,schema)
    uid_rdd_df.createOrReplaceTempView("temp1")

    // The select * inserts by column position, so the schema order must match the table's columns.
    spark.sql("insert into table cn_omni_uid.dwd_wid_orc_d partition(insert_day='2019-01-21') select * from temp1")
  }
}

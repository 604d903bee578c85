/*
 * Finds groups of linked records with Spark GraphX connected components and writes each record
 * back to Hive with a version tag. main builds a Hive-enabled session, turns the current time into
 * a digit-only stamp and passes it to save with method code "01". save reads an edge list and
 * vertex text files, groups vertex lines by component, and hands each group to select, which
 * routes to method_1 for tagging. The tagged lines are reshaped into five string columns and
 * inserted into vertices_res. The other helpers load text files or Hive tables, union history with
 * new data, or rewrite pipe-and-tilde lines with a local SparkContext.
 */
package com.miroro.uid

import org.apache.spark.graphx._
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{StringType, StructType}

import java.text.SimpleDateFormat
import java.util.Date

object test0{
  def main(args:Array[String]):Unit={
    val spark = SparkSession
      .builder()
      .appName("cc_jev")
      .enableHiveSupport()
      .getOrCreate()
    val vertices_table = "vertices"
    val edges_path = "/user/uid_user/uid/e*"
    val start = (new Date).getTime
    val start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)
    // Removing dashes, spaces and colons turns "yyyy-MM-dd HH:mm:ss" into a 14-digit
    // yyyyMMddHHmmss stamp, which becomes part of each version tag.
    val time_str = start_time.replaceAll("-","").replaceAll(" ","").replaceAll(":","")
    val method = "01"
    save(edges_path, time_str, method, spark)
  }

  def id_to_uid(path_source:String, path_target:String):String = {
    // A null or empty source returns "failed" before any Spark context starts; Scala's == accepts
    // null, so evaluating both sides is harmless.
    if (((path_source == null)|(path_source==""))){
      "failed"
    }else{
      val conf = new org.apache.spark.SparkConf().setMaster("local").setAppName("GraphX1234")
      val sc = new org.apache.spark.SparkContext(conf)
      val file = sc.textFile(path_source)
      // For the line "k|a~b~c", the second pipe field is split on tildes, giving (b, (uid:a,
      // type:c)); lines with fewer fields throw when the job runs.
      val res = file.map(line=>(line.split("\\|")(1).split("~")(1),("uid:" + line.split("\\|")(1).split("~")(0),"type:"+line.split("\\|")(1).split("~")(2))))
      // finally stops the local context even if the write throws; the exception then propagates
      // instead of returning "failed".
      try res.saveAsTextFile(path_target) finally sc.stop()
      "success"
    }
  }

  def write_to_hive():Unit = {

  }

  def load(vertices_path:String,edges_path:String,sc:org.apache.spark.SparkContext):(org.apache.spark.rdd.RDD[String],org.apache.spark.rdd.RDD[String]) = {
    val vertices_rdd = sc.textFile(vertices_path)
    val edges_rdd = sc.textFile(edges_path)
    (vertices_rdd,edges_rdd)
  }

  def load_from_hive(vertices_table:String,spark:SparkSession) = {
    spark.sql("use cn_omni_uid")
    // Each row's first four columns are joined with single spaces, and update_hive splits them
    // back on spaces, so values must contain no spaces.
    spark.sql("select * from " + vertices_table).rdd.map(row => row(0) + " "+ row(1)+" "+ row(2) +" "+row(3))
  }

  def update(mmp:Map[String,String],sc:org.apache.spark.SparkContext) = {
    val start = (new Date).getTime
    val start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)
    val time_str = start_time.replaceAll("-","").replaceAll(" ","").replaceAll(":","")
    // Option.get later throws if a new path key is missing; the history edges key is read only
    // when the history vertices key is present.
    val new_vertices_path = mmp.get("new_vertices_path")
    val new_edges_path = mmp.get("new_edges_path")
    val history_vertices_path = mmp.get("history_vertices_path")
    val history_edges_path = mmp.get("history_edges_path")
    val (new_vertices_rdd,new_edges_rdd) = load(new_vertices_path.get,new_edges_path.get,sc)
    if (history_vertices_path.isEmpty == false) {
      val (history_vertices_rdd,history_edges_rdd) = load(history_vertices_path.get,history_edges_path.get,sc)
      val vertices_rdd = history_vertices_rdd.union(new_vertices_rdd)
      val edges_rdd = history_edges_rdd.union(new_edges_rdd)
      // Only the edges are written, to a directory named with the stamp; the vertices RDD is
      // returned unsaved together with that stamp.
      edges_rdd.saveAsTextFile("/opt2/connected_components/official_test/edges_%1$s".format(time_str))
      (vertices_rdd,time_str)
    }else{
      val vertices_rdd = new_vertices_rdd
      val edges_rdd = new_edges_rdd
      edges_rdd.saveAsTextFile("/opt2/connected_components/official_test/edges_%1$s".format(time_str))
      (vertices_rdd,time_str)
    }
  }

  def update_hive(mmp:Map[String,String],spark:SparkSession) = {
    val start = (new Date).getTime
    val start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)
    val time_str = start_time.replaceAll("-","").replaceAll(" ","").replaceAll(":","")
    val new_vertices_table = mmp.get("vertices_table")
    val new_vertices_rdd = load_from_hive(new_vertices_table.get,spark)
    val vertices_row_rdd = new_vertices_rdd.map(x=>x.split(" ")).map(p=>Row(p(0),p(1),p(2),p(3)))
    val schema = new StructType().add("index", StringType, true).add("cname", StringType, true).add("id", StringType, true).add("type",StringType,true)
    val vertices_df = spark.createDataFrame(vertices_row_rdd,schema)
    vertices_df.createOrReplaceTempView("tempver")
    spark.sql("use cn_omni_uid")
    spark.sql("insert into table vertices select * from tempver")
    time_str
  }

  def method_1(line:List[String],time_str:String) = {
    // groupByKey never yields an empty group, so min always has at least one index to compare.
    val min_index:Long = line.map(x => x.split('|')(0).toLong).min
    // The line "3|a~b~c" becomes "3|a~b~c|<time_str>~3~01".
    // 01是指方法
    line.map(x => x + "|" + time_str + "~" + min_index + "~" + "01")
  }

  def select(line:List[String],method_code:String,time_str:String) = {
    // Any code other than "01" throws a MatchError.
    method_code match{
      case "01" => method_1(line,time_str)
    }
  }

  def save(edges_path:String,time_str:String,method_code:String, spark:SparkSession):Unit = {
    // connectedComponents labels every vertex with the smallest vertex id in its component.
    val graph = GraphLoader.edgeListFile(spark.sparkContext, edges_path)
    val components = graph.connectedComponents()
    val vertices = components.vertices
    // A line "[3,a,b,c]" becomes "3|a~b~c", keyed below by its leading index.
    val vertices_rdd = spark.sparkContext.textFile("/user/uid_user/uid/vertices*").map(line => line.split(",")(0).replaceAll("\\[","") + "|" + line.split(",")(1)+"~"+line.split(",")(2)+"~"+line.split(",")(3).replaceAll("\\]",""))
    // The join keeps only ids present in both the graph and the vertex files; grouping by
    // component id lets method_1 tag the whole group with its smallest index.
    val updated_vertices = vertices.join(vertices_rdd.map(x=>(x.split("\\|")(0).toLong,x))).map{case (x1,(x2,x3))=>(x2,x3)}.groupByKey().map{case (x1,x2) =>select(x2.toList,method_code,time_str)}.flatMap(x=>x.iterator)
    // "3|a~b~c|T~3~01" becomes "3,a,b,c,T~3~01", so the whole version tag stays in the fifth
    // column.
    val vertices_row_rdd_pre = updated_vertices.map(line => line.split("\\|")).map(x => x(0) + ","+x(1).split("~")(0)+","+x(1).split("~")(1)+","+x(1).split("~")(2)+","+x(2))
    val vertices_row_rdd = vertices_row_rdd_pre.map(line =>line.split(",")).map(p=>Row(p(0),p(1),p(2),p(3),p(4)))
    val schema = new StructType().add("index", StringType, true).add("cname", StringType, true).add("id", StringType, true).add("type",StringType,true).add("version",StringType,true)
    val vertices_res_df = spark.createDataFrame(vertices_row_rdd,schema)
    vertices_res_df.createOrReplaceTempView("tempres")
    spark.sql("use cn_omni_uid")
    // The insert is by column position into cn_omni_uid.vertices_res, so the schema order must
    // match the table.
    spark.sql("insert into table vertices_res select * from tempres")
  }
}

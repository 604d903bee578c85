/*
 * Groups vertices into connected components of an edge graph and gives every vertex in a component
 * the same uid suffix, then stores the rows in Hive. main stamps the run time and calls save,
 * which loads edges with GraphX, labels components, joins the labels with vertex text lines keyed
 * by index, and groups each component through select and method_1 before inserting five string
 * columns into vertices_res. The other helpers read vertices and edges from text files or Hive:
 * update writes the merged edges to a timestamped directory, and update_hive appends rows to
 * vertices.
 */
package com.miroro.uid

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.graphx.GraphLoader
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.types._
import java.text.SimpleDateFormat
import java.util.Date

object UidGX {

  def main(args: Array[String]) {

    val spark = SparkSession
          .builder
          .appName("cc_jev")
          .enableHiveSupport()
          .getOrCreate()

    val vertices_table = "vertices"
    val edges_path = "/user/uiduser01/uid/e*"
    val start = new Date().getTime
    val start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)
    // The "yyyy-MM-dd HH:mm:ss" text loses its dashes, space and colons, leaving a 14-digit
    // yyyyMMddHHmmss stamp.
    val time_str = start_time.replaceAll("-","").replaceAll(" ","").replaceAll(":","")
    // "01" is the only code select accepts; it picks method_1.
    val method = "01"

    save(edges_path, time_str, method, spark)
  }

  /**
   * Builds its own local SparkContext and stops it before returning; a null or empty source path
   * returns "failed" without starting Spark.
   */
  def id_to_uid(path_source: String, path_target: String): String = {
    if (path_source != null && path_source != ""){
      val conf = new SparkConf().setMaster("local").setAppName("GraphX1234")
      val sc = new SparkContext(conf)
      val file = sc.textFile(path_source)
      // Takes the second '|' field, split on '~': "7|u1~id9~t2" gives ("id9", ("uid:u1",
      // "type:t2")); lines with too few fields throw once the job runs.
      val res = file.map(line => (line.split("\\|")(1).split("~")(1), ("uid:"+line.split("\\|")(1).split("~")(0), "type:"+line.split("\\|")(1).split("~")(2))))
      res.saveAsTextFile(path_target)
      sc.stop()
      return "success"
    }
    else {
      return "failed"
    }
  }

  def write_to_hive(): Unit = {

  }

  def load(vertices_path:String, edges_path:String, sc:SparkContext): Tuple2[RDD[String], RDD[String]] = {
    val vertices_rdd = sc.textFile(vertices_path)
    val edges_rdd = sc.textFile(edges_path)
    return (vertices_rdd, edges_rdd)
  }

  // load data from hive table
  def load_from_hive(vertices_table:String, spark:SparkSession): RDD[String] = {
    spark.sql("use cn_omni_uid")
    // update_hive splits this text back on single spaces, so the four columns must not contain
    // spaces.
    return spark.sql("select * from " + vertices_table).rdd.map(row => row(0) + " " + row(1) + " " + row(2) + " " + row(3))
  }

  def update(mmp: Map[String,String], sc: SparkContext): Tuple2[RDD[String], String] = {
    val start = new Date().getTime
    val start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)
    val time_str = start_time.replaceAll("-","").replaceAll(" ","").replaceAll(":","")

    val new_vertices_path = mmp.get("new_vertices_path")
    val new_edges_path = mmp.get("new_edges_path")
    val history_vertices_path = mmp.get("history_vertices_path")
    val history_edges_path = mmp.get("history_edges_path")

    // Missing new_* keys throw NoSuchElementException from get; history_edges_path must be present
    // whenever history_vertices_path is.
    val (new_vertices_rdd, new_edges_rdd) = load(new_vertices_path.get, new_edges_path.get, sc)

    if (!history_vertices_path.isEmpty){
        val (history_vertices_rdd, history_edges_rdd) = load(history_vertices_path.get, history_edges_path.get, sc)

        val vertices_rdd = history_vertices_rdd.union(new_vertices_rdd) // union of two RDDs
        val edges_rdd = history_edges_rdd.union(new_edges_rdd) // union of two RDDs

        // saveAsTextFile fails if the directory exists, so two calls within the same second
        // collide.
        edges_rdd.saveAsTextFile("/opt2/connected_components/official_test/edges_%1$s".format(time_str))
        return (vertices_rdd, time_str)
    }
    else{
        val vertices_rdd = new_vertices_rdd
        val edges_rdd = new_edges_rdd
        edges_rdd.saveAsTextFile("/opt2/connected_components/official_test/edges_%1$s".format(time_str))
        return (vertices_rdd, time_str)
    }
  }

  def update_hive(mmp: Map[String,String], spark: SparkSession): String = {
    val start = new Date().getTime
    val start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)
    val time_str = start_time.replaceAll("-","").replaceAll(" ","").replaceAll(":","")

    val new_vertices_table = mmp.get("vertices_table")

    val new_vertices_rdd = load_from_hive(new_vertices_table.get, spark)

    val vertices_row_rdd = new_vertices_rdd.map(_.split(" ")).map(p => Row(p(0), p(1), p(2), p(3)))

    val schema = new StructType().add(StructField("index", StringType, true)).add(StructField("cname", StringType, true)).add(StructField("id", StringType, true)).add(StructField("type", StringType, true))

    val vertices_df = spark.createDataFrame(vertices_row_rdd, schema)

    vertices_df.createOrReplaceTempView("tempver")
    spark.sql("use cn_omni_uid")
    // The insert is positional, so the schema's column order must match the vertices table.
    spark.sql("insert into table vertices select * from tempver")

    return time_str
  }

  def method_1(line: List[String], time_str:String): List[String] = {
/*
For each cluster of vertices, assign the same uid suffix to all vertices in it

Method 01
Select minimum index in each cluster and append "|" + timestamp + "~" + minimum index + "~01" to all vertices in current cluster
*/
    val min_index = line.map(_.split('|')(0).toLong).min
    // The minimum is numeric: for "5|a~b~c" and "3|d~e~f" with stamp T, the first becomes
    // "5|a~b~c|T~3~01".
    return line.map(x => x + "|" + time_str + '~' + min_index.toString + '~' + "01")
  }

  def select(line: List[String], method_code: String, time_str: String): List[String] = {
/*
Different methods can be selected to merge vertices and to assign uid
Currently, there is only one method (option 01)
*/
    method_code match {
      // Any other code throws a MatchError.
      case "01" => method_1(line, time_str)
    }
  }

  def save(edges_path: String, time_str: String, method_code: String, spark: SparkSession): Unit = {
    // Each edge line holds two whitespace-separated long vertex ids.
    val graph = GraphLoader.edgeListFile(spark.sparkContext, edges_path)
    // Each vertex is labelled with the smallest vertex id in its component.
    val components = graph.connectedComponents()
    val vertices = components.vertices

    // Rewrites "[5,a,b,c]" as "5|a~b~c", keyed below by the leading index.
    val vertices_rdd = spark.sparkContext.textFile("/user/uiduser01/uid/vertices*").map(line => line.split(",")(0).replaceAll("\\[","") + "|" + line.split(",")(1) + "~" + line.split(",")(2) + "~" + line.split(",")(3).replaceAll("\\]",""))

    // The join keeps only vertices present in both the edges and the vertex files; rows are then
    // keyed by component label, grouped, and suffixed by select.
    val updated_vertices = vertices.join(vertices_rdd.map(x=>(x.split("\\|")(0).toLong,x))).map{case (id, (x1, x2)) => (x1, x2)}.groupByKey().map{case(id, x) => select(x.toList, method_code, time_str)}.flatMap(_.iterator)

    // "5|a~b~c|T~3~01" becomes index 5, cname a, id b, type c and version "T~3~01"; a comma inside
    // any value would shift the columns.
    val vertices_row_rdd = updated_vertices.map(_.split("\\|")).map(x => x(0) + "," + x(1).split("~")(0) + "," + x(1).split("~")(1) + "," + x(1).split("~")(2) + "," + x(2)).map(_.split(",")).map(p => Row(p(0), p(1), p(2), p(3), p(4)))

    val schema = new StructType().add(StructField("index", StringType, true)).add(StructField("cname", StringType, true)).add(StructField("id", StringType, true)).add(StructField("type", StringType, true)).add(StructField("version", StringType, true))

    val vertices_res_df = spark.createDataFrame(vertices_row_rdd, schema)

    vertices_res_df.createOrReplaceTempView("tempres")
    spark.sql("use cn_omni_uid")
    spark.sql("insert into table vertices_res select * from tempres")
  }

 }

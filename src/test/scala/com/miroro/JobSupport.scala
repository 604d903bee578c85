package com.miroro

import java.io.{ByteArrayOutputStream, File, FileInputStream}
import java.nio.file.{Files, Paths}
import java.util.zip.GZIPInputStream

import org.apache.spark.SparkContext
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.JavaConverters._
import scala.io.Source

/** Shared test support: a local Hive-enabled Spark whose metastore and warehouse sit under target/. */
object JobSupport {
  private val target = new File("target").getAbsoluteFile
  Seq("metastore_db", "spark-warehouse").foreach(d => delete(new File(target, d)))
  System.setProperty("spark.master", "local[2]")
  System.setProperty("spark.ui.enabled", "false")
  System.setProperty("spark.sql.shuffle.partitions", "2")
  System.setProperty("spark.sql.warehouse.dir", new File(target, "spark-warehouse").toString)
  System.setProperty("spark.sql.hive.metastore.sharedPrefixes", "org.apache.derby")
  System.setProperty("derby.system.home", target.toString)

  private lazy val ddl: Unit = for (f <- Seq("src/main/resources/cn_omni_uid.sql", "stubs/hive/cn_ods.sql");
                                    s <- new String(Files.readAllBytes(Paths.get(f))).replaceAll("(?m)^\\s*--.*$", "").split(";")
                                    if s.trim.nonEmpty) session().sql(s)

  def session(): SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()

  /** The Hive tables with the DDL files loaded. */
  def hive(): SparkSession = { ddl; session() }

  /** Replaces the rows of a table with the given ones. */
  def put(table: String, rows: Row*): Unit = {
    val spark = hive()
    spark.createDataFrame(rows.asJava, spark.table(table).schema).write.mode("overwrite").insertInto(table)
  }

  def rows(table: String): Seq[Row] = hive().table(table).collect().toSeq

  /** Runs a job's main as spark-submit would, then stops its context so the next job can make its own. */
  def run(main: Array[String] => Unit, args: String*): String = {
    ddl
    SparkSession.getDefaultSession.foreach(_.stop())
    val out = new ByteArrayOutputStream()
    try Console.withOut(out)(main(args.toArray)) finally SparkContext.getOrCreate().stop()
    out.toString("UTF-8")
  }

  def dir(): String = Files.createTempDirectory("job").toString + "/"

  def file(lines: String*): String = {
    val f = Files.createTempFile("in", ".txt")
    Files.write(f, lines.asJava)
    f.toString
  }

  /** Writes the lines to a fixed path, making its folders. */
  def write(path: String, lines: String*): Unit = {
    Files.createDirectories(Paths.get(path).getParent)
    Files.write(Paths.get(path), lines.asJava)
  }

  /** The lines of the part files of an output directory, gzip or plain, sorted. */
  def lines(path: String): Seq[String] = new File(path).listFiles().filter(_.getName.startsWith("part-")).toSeq.flatMap { f =>
    val in = if (f.getName.endsWith(".gz")) new GZIPInputStream(new FileInputStream(f)) else new FileInputStream(f)
    try Source.fromInputStream(in, "UTF-8").getLines().toList finally in.close()
  }.sorted

  def delete(f: File): Unit = {
    Option(f.listFiles()).foreach(_.foreach(delete))
    f.delete()
  }
}

/*
 * Sums order counts and bill amounts from pipe-delimited lines of id, order count and bill, and
 * saves both totals. It then ranks lines by each metric and sums each metric per 5% rank bucket,
 * printing those bucket sums. The input file is reread for each step.
 */
package com.miroro.uid

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext._
import org.apache.spark.SparkContext

object UidOrderAll3{
    // Maps a rank index to its 5% bucket out of a fixed total of 20061360
    def CheckIndex(x:Long): String = {(x/(20061360 * 1.0)/(0.05)).toInt.toString}

    def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("all_order")
    val input1 = args(0)
    val sc = new SparkContext(conf)

    /**
     * The constant key 1 makes reduceByKey collapse every line into one total.
     */
    val total_order = sc.textFile(input1).map(_.split("\\|")).map(x=>(1,(x(1).toInt))).reduceByKey(_+_)
    total_order.saveAsTextFile("/user/analyst/data/20190122_total_order")

    val total_bill = sc.textFile(input1).map(_.split("\\|")).map(x=>(1,(x(2).toDouble))).reduceByKey(_+_)
    total_bill.saveAsTextFile("/user/analyst/data/20190122_total_bill")

    val pairs = sc.textFile(input1).map(_.split("\\|")).map(x => (x(0), x(1).toInt))
    /**
     * zipWithIndex gives each line its 0-based rank in ascending order; rank 1500000 divides to
     * 1.495, so it falls in bucket "1".
     */
    val order = pairs.sortBy(x => x._2).zipWithIndex()
    val order_grp = order.map( x => (CheckIndex(x._2), x._1._2)).reduceByKey(_+_)

    val pairs2 = sc.textFile(input1).map(_.split("\\|")).map(x => (x(0), x(2).toDouble))
    val bill = pairs2.sortBy(x => x._2).zipWithIndex()
    val bill_grp = bill.map( x => (CheckIndex(x._2), x._1._2)).reduceByKey(_+_)
    // collect pulls every bucket sum to the driver.
    println(order_grp.collect().mkString(" "))
    println(bill_grp.collect().mkString(" "))
    }
}

/*
 * Reads pipe-separated rows of id, integer count and decimal amount from the path in the first
 * argument, ranks them by sorting and indexing, and groups ranks into twenty buckets. Per-bucket
 * sums, row counts and filtered rows are printed, while the sorted rows and per-bucket amount sums
 * are saved to fixed output paths.
 */
package com.miroro.uid
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext

object UidOrderAll2 {
  def main(args: Array[String]){
      val conf = new SparkConf().setAppName("all_order")
      
      val input1 = args(0)
      
      val sc = new SparkContext(conf)
      
      val records = sc.textFile(input1).map(_.split("\\|")).map(x=>(x(0),x(1).toInt))
      // sortBy then zipWithIndex gives each row its zero-based rank in ascending count order.
      val order = records.sortBy(_._2).zipWithIndex() 
      
      println(order.map(x=>(CheckIndex(x._2),x._1._2)).reduceByKey((x,y)=>x+y).collect().mkString(" "))
      
      println(order.map(x=>(CheckIndex(x._2),x._1._2)).filter(_._2!=2).collect().mkString(" "))
      println(order.map(x=>(CheckIndex(x._2),1)).reduceByKey((x,y)=>x+y).collect().mkString(" "))
      
      
      
      val records2 = sc.textFile(input1).map(_.split("\\|")).map(x=>((x(0),x(2).toDouble),x(1).toInt))
      val order_sorted2 = records2.sortBy(_._2).zipWithIndex() 
      order_sorted2.saveAsTextFile("/user/sampleuser/work/20190123_sorted")
      
      // Buckets come from count order, but the summed value is the amount.
      val res_sorted_order2 = order_sorted2.map(x=>(CheckIndex(x._2),x._1._1._2)).reduceByKey((x,y)=>x+y)
      res_sorted_order2.saveAsTextFile("/user/sampleuser/work/20190123_sorted_res")
      
    
      
      val records3 = sc.textFile(input1).map(_.split("\\|")).map(x=>(x(0),x(2).toDouble))
      val bill = records3.sortBy(_._2).zipWithIndex() 
      val bill_res = bill.map(x=>(CheckIndex(x._2),x._1._2)).reduceByKey((x,y)=>x+y)
      
      val records4 = sc.textFile(input1).map(_.split("\\|")).map(x=>((x(0),x(2).toDouble),x(1).toInt))
      val order_bill = records4.sortBy(_._2).zipWithIndex() 
      println(bill_res.collect().mkString(" "))
      // collect brings every indexed row to the driver before printing.
      println(order_bill.collect().mkString(" "))
      
  }
  
  
  
  // Maps a rank index to one of 20 equal buckets of the total row count
  def CheckIndex(x:Long):String = 
      {
        // Each bucket spans 20061360/20 = 1003068 ranks, so rank 1003068 yields "1", and ranks
        // beyond the total reach "20" or more.
        val total = 20061360D
        (x/(total/20)).toInt.toString
      } 
}

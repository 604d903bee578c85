/*
 * Counts orders and sums their amounts per uid across three pipe-delimited inputs, keeping only
 * rows dated October to December. The filtered inputs are unioned, then counted and summed by uid
 * separately and joined.
 */
package com.miroro.uid

import org.apache.spark.{SparkConf, SparkContext}

object UidOrderAll {
  def filterDate(x:String):Boolean={
    // Field 6 split on "-" yields the month, e.g. "2018-11-05" gives 11; rows lacking that field
    // or a "-" throw.
    val month = x.split("\\|")(6).split("\\-")(1).toInt
    //只保留十月到十二月的数据
    if (month>=10 && month<=12){
      return true
    }
    else{
      return false
    }
  }
  def main(args: Array[String]): Unit = {
    //创建sc
    val conf = new SparkConf().setAppName("all_order")
    val input1 = args(0)//ghs的uid订单数据([uid|order_id|parent_order_id|qty|gms_sku_id|dept_id|OPTIMUS_LAST_UPDATED|dept_id|gmt_trans_amt|item_id])
    val input2 = args(1)//sng的uid的订单数据 入参同上
    val input3 = args(2)//wp的uid的订单数据入参同上
    val sc = new SparkContext(conf)
    //读数据
    val ghs = sc.textFile(input1).filter(x=>filterDate(x))
    val sng = sc.textFile(input2).filter(x=>filterDate(x))
    val wp = sc.textFile(input3).filter(x=>filterDate(x))
    //输入数据进行整合
    val all_order = ghs.union(sng).union(wp)

    //统计uid消费金额
    val all_order_price = all_order.map(row=>row.split("\\|")).map(x=>(x(0),x(8).toDouble)).reduceByKey((x,y)=>x+y)
    //统计uid订单量
    val all_order_num = all_order.map(row=>row.split("\\|")).map(x=>(x(0),1)).reduceByKey((x,y)=>x+y)

    //输出格式: uid|订单量|消费金额
    val res = all_order_num.join(all_order_price).map(x=>x._1+"|"+x._2._1+"|"+x._2._2)
    // Fixed output path, not taken from args; Spark fails if it already exists.
    res.saveAsTextFile("/user/etluser/wj/20190120")

  }

}

/*
 * Prints a Long literal's class name and 3.0 converted to an Int.
 */
package com.miroro.uid_jev

object test2 {
  def main(args: Array[String]) {
    val total = 2.006136E7
    println(223333L.getClass.getSimpleName)
    println(3.00.toInt.toString())
  }

}

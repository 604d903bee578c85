/*
 * Runs the connected-components jobs UidGX and test0 against edge and vertex files written to
 * fixed absolute paths, then checks the rows they leave in cn_omni_uid.vertices_res. The
 * components helper clears its base directory and empties the result table first, so each run sees
 * only its own data. The update test calls UidGX.update and update_hive directly with the shared
 * Hive session.
 */
package com.miroro.uid

import java.io.File

import com.miroro.JobSupport._
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class ConnectedComponentsTest {
  // Vertices 1-2-3 and 5-6 form two components; 9 has no edge and is left out.
  private def components(main: Array[String] => Unit, base: String): Unit = {
    delete(new File(base))
    write(base + "/e1.txt", "1 2 v1", "3 2 v1", "6 5 v1")
    write(base + "/vertices1.txt", Seq(1, 2, 3, 5, 6, 9).map(i => s"[$i,u00000000$i,id$i,userid]"): _*)
    put("cn_omni_uid.vertices_res")
    run(main)
    val res = rows("cn_omni_uid.vertices_res").map(r => r.getString(0) -> r.getString(4)).sortBy(_._1)
    assertEquals(Seq("1", "2", "3", "5", "6"), res.map(_._1))
    // Column 4 joins three parts with ~: a 14-digit value, the component's smallest vertex id, and
    // 01. For 1-2-3 that id is 1, and for 5-6 it is 5.
    assertTrue(res.map(_._2).forall(_.matches("\\d{14}~[15]~01")))
    assertEquals(Seq("1", "1", "1", "5", "5"), res.map(_._2.split("~")(1)))
    assertEquals(Seq("u000000001", "id1", "userid"), rows("cn_omni_uid.vertices_res").filter(_.getString(0) == "1").head.toSeq.slice(1, 4))
  }

  @Test def uidGxGivesEachComponentItsMinIndex(): Unit = components(UidGX.main, "/user/uiduser01/uid")

  @Test def test0GivesEachComponentItsMinIndex(): Unit = components(test0.main, "/user/uid_user/uid")

  @Test def updateMergesHistoryAndNewEdgesAndUpdateHiveInsertsTheVerticesAgain(): Unit = {
    val base = new File("/opt2/connected_components/official_test")
    delete(base)
    val paths = Map("new_vertices_path" -> file("[2,u000000002,id2,userid]"), "new_edges_path" -> file("2 3 v2"),
      "history_vertices_path" -> file("[1,u000000001,id1,userid]"), "history_edges_path" -> file("1 2 v1"))
    val (vertices, time) = UidGX.update(paths, hive().sparkContext)
    assertEquals(Seq("[1,u000000001,id1,userid]", "[2,u000000002,id2,userid]"), vertices.collect().toSeq.sorted)
    // update writes the merged edges to a fixed folder named edges_ followed by the time it
    // returns.
    assertEquals(Seq("1 2 v1", "2 3 v2"), lines(base + "/edges_" + time))
    put("cn_omni_uid.vertices", Row("1", "u000000001", "id1", "userid"))
    UidGX.update_hive(Map("vertices_table" -> "vertices"), hive())
    // update_hive inserts the one vertex again, so the table ends up with two identical rows.
    assertEquals(Seq.fill(2)(Row("1", "u000000001", "id1", "userid")), rows("cn_omni_uid.vertices"))
  }
}

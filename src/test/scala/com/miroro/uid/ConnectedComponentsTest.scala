package com.miroro.uid

import java.io.File
import java.nio.file.{Files, Paths}

import com.miroro.JobSupport._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ConnectedComponentsTest {
  // Vertices 1-2-3 and 5-6 form two components; 9 has no edge and is left out.
  private def components(main: Array[String] => Unit, base: String): Unit = {
    delete(new File(base))
    Files.createDirectories(Paths.get(base))
    Files.write(Paths.get(base, "e1.txt"), Seq("1 2 v1", "3 2 v1", "6 5 v1").asJava)
    Files.write(Paths.get(base, "vertices1.txt"), Seq(1, 2, 3, 5, 6, 9).map(i => s"[$i,u00000000$i,id$i,userid]").asJava)
    put("cn_omni_uid.vertices_res")
    run(main)
    val res = rows("cn_omni_uid.vertices_res").map(r => r.getString(0) -> r.getString(4)).sortBy(_._1)
    assertEquals(Seq("1", "2", "3", "5", "6"), res.map(_._1))
    assertTrue(res.map(_._2).forall(_.matches("\\d{14}~[15]~01")))
    assertEquals(Seq("1", "1", "1", "5", "5"), res.map(_._2.split("~")(1)))
    assertEquals(Seq("u000000001", "id1", "userid"), rows("cn_omni_uid.vertices_res").filter(_.getString(0) == "1").head.toSeq.slice(1, 4))
  }

  @Test def uidGxGivesEachComponentItsMinIndex(): Unit = components(UidGX.main, "/user/uiduser01/uid")

  @Test def test0GivesEachComponentItsMinIndex(): Unit = components(test0.main, "/user/uid_user/uid")
}

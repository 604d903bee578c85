// Stand-in for the spark-sql command (see stubs/spark-sql): runs the statements of each -f FILE
// and each -e SQL in order on a Hive-enabled local SparkSession and prints the rows of each result.
import java.nio.file.Files;
import java.nio.file.Paths;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class SparkSql {
    public static void main(String[] args) throws Exception {
        SparkSession spark = SparkSession.builder().master("local[2]").appName("spark-sql")
                .enableHiveSupport().getOrCreate();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String text = args[i].equals("-f") ? new String(Files.readAllBytes(Paths.get(args[i + 1]))) : args[i + 1];
            for (String statement : text.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (statement.trim().isEmpty()) {
                    continue;
                }
                for (Row row : spark.sql(statement).collectAsList()) {
                    System.out.println(row.mkString("\t"));
                }
            }
        }
        spark.stop();
    }
}

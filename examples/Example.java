/*
 * Parses an inline CSV of two hosts into a Table, then loads each row into a LoadBalancer, using
 * the weight column as that host's weight. It prints the row count and one host chosen by the
 * balancer.
 */
import java.io.StringReader;

import org.apache.commons.csv.CSVFormat;

import edu.byu.lib.util.LoadBalancer;
import edu.byu.lib.util.table.CsvParser;
import edu.byu.lib.util.table.Row;
import edu.byu.lib.util.table.Table;

/**
 * Reads hosts and their weights from a CSV and picks one by weight.
 * Run: java -cp "target/classes:target/dependency/*" examples/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String csv = "host,weight\nalpha.example.org,1\nbeta.example.org,3\n";
        // setHeader with no names takes the column names from the first record.
        // setSkipHeaderRecord keeps that record out of the data, so the table holds two rows.
        CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build();
        Table table = CsvParser.parse(format.parse(new StringReader(csv)));

        LoadBalancer<String> balancer = new LoadBalancer<>();
        for (Row row : table) {
            // The cell value is read as text and parsed, so a weight such as "abc" would make
            // parseDouble throw NumberFormatException.
            double weight = Double.parseDouble((String) row.get("weight").getValue());
            balancer.put((String) row.get("host").getValue(), weight, LoadBalancer.DEFAULT_LEVEL);
        }
        System.out.println(table.size() + " hosts, picked " + balancer.next());
    }
}

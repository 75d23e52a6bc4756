package edu.byu.lib.util.table;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CsvParser {
    /**
     * Builds a table with one row per CSV record, in record order. When the parser has a header
     * map, its keys become the column names first.
     */
    public static Table parse(CSVParser parser) {
        Table table = new TableImpl();
        // The header map is null when the parser was set up without a header, and then no column
        // names are added.
        if(parser.getHeaderMap() != null)
            table.addColumnNames(parser.getHeaderMap().keySet());

        // add all records and values of the csv file to the table
        for(CSVRecord record : parser) {
            // A new row is started before a record's values are added, so each value lands in that
            // record's row. An empty record still produces an empty row.
            table.add();
            for(String value : record){
                table.add(value);
            }
        }

        return table;
    }
}

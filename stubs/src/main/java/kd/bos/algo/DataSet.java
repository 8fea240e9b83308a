// Stand-in for the host platform: a data set of rows with named columns. Its SQL expressions
// (select, group by, order by) are handed to an in-memory H2 database: the rows go into a table
// of their own as parameters, the expression runs over it and its result is a new data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final AtomicLong TABLES = new AtomicLong();
    private static Connection connection;

    private final List<String> columns;
    private final List<Object[]> rows;

    /**
     * Stand-in only: a data set of these columns and rows (one value per column).
     */
    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns.stream().map(c -> c.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        this.rows = rows;
    }

    public DataSet select(String... fields) {
        return query("select " + String.join(", ", fields) + " from %s");
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public DataSet orderBy(String[] fields) {
        return query("select * from %s order by " + String.join(", ", fields));
    }

    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows));
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(columns, values)).iterator();
    }

    /**
     * Runs the SQL ("%s" is this set's table) and reads its result; an empty set stays empty. The
     * platform's "cast(x as decimal)" keeps the scale, so it is given one here.
     */
    synchronized DataSet query(String sql) {
        if (rows.isEmpty()) {
            // nothing to select, group or order (and no values to give the columns a type)
            return new DataSet(columns, new ArrayList<>());
        }
        String table = "ds" + TABLES.incrementAndGet();
        sql = sql.replaceAll("(?i)\\bas\\s+decimal\\s*\\)", "as decimal(38,10))");
        try {
            Connection c = connection();
            try (Statement s = c.createStatement()) {
                s.execute("create table " + table + " (" + columns.stream()
                        .map(col -> "\"" + col + "\" " + sqlType(col)).collect(Collectors.joining(", ")) + ")");
                insert(c, table);
                List<String> resultColumns = new ArrayList<>();
                List<Object[]> resultRows = new ArrayList<>();
                try (ResultSet rs = s.executeQuery(sql.replace("%s", table))) {
                    ResultSetMetaData meta = rs.getMetaData();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        resultColumns.add(meta.getColumnLabel(i));
                    }
                    while (rs.next()) {
                        Object[] values = new Object[resultColumns.size()];
                        for (int i = 0; i < values.length; i++) {
                            Object value = rs.getObject(i + 1);
                            values[i] = value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
                        }
                        resultRows.add(values);
                    }
                } finally {
                    s.execute("drop table " + table);
                }
                return new DataSet(resultColumns, resultRows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private void insert(Connection c, String table) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        String marks = columns.stream().map(col -> "?").collect(Collectors.joining(", "));
        try (PreparedStatement ps = c.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (Object[] values : rows) {
                for (int i = 0; i < values.length; i++) {
                    Object value = values[i];
                    ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * The column's SQL type, from its first non-null value (a number when all are null, as for a
     * coefficient or cost time that no row has).
     */
    private String sqlType(String column) {
        int index = columns.indexOf(column);
        Object value = rows.stream().map(r -> r[index]).filter(v -> v != null).findFirst().orElse(null);
        if (value == null || value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return "decimal(38,10)";
        }
        if (value instanceof Number) {
            return "bigint";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        return value instanceof Date ? "timestamp" : "varchar";
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
        }
        return connection;
    }

    @Override
    public String toString() {
        return columns + " " + rows.stream().map(Arrays::toString).collect(Collectors.toList());
    }
}

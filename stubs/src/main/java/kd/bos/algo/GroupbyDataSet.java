// Stand-in for the host platform: a grouping of a data set, with its aggregates, run in SQL.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add("count(*) as " + alias);
        return this;
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add("sum(" + field + ") as " + alias);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public DataSet finish() {
        String keys = String.join(", ", fields);
        return source.query("select " + keys + ", " + String.join(", ", aggregates) + " from %s group by " + keys);
    }
}

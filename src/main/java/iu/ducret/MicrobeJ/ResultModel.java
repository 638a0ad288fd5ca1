package iu.ducret.MicrobeJ;

/**
 * Table model of a Result: its Data rows under Heading columns. The charts read their columns
 * through getResultData, and a click on a chart selects the matching rows through selectItem.
 */
public class ResultModel extends EditListTableModel {

    public ResultModel(Result result) {
        super(result);
    }

    /**
     * The column whose full heading or label is id, or null when the result has none.
     */
    public Heading getHeading(String id) {
        return findRawHeading(id);
    }

    /**
     * Reads the x, y and z columns, split by the series column and the group column, keeping only
     * the rows where the filter column is true (all rows when the filter is empty).
     */
    public ResultData getResultData(String x, String y, String z, String series, String groups, String filter) {
        // A new ResultData is built on every call, so it reflects the rows at that moment.
        return new ResultData(this, x, y, z, series, groups, filter);
    }
}

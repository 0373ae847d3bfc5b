/*
 * Holds a table whose cells live in a Matrix, with labels mapped to column positions, optional
 * per-column value types, a set of fields left out of join output and an alias map. Most
 * operations return a new DBRows: filtering on one column, column selection, left, right and inner
 * joins with computed expression columns, union, and/or, and grouping with per-column aggregation.
 * A join first matches each left row to a set of right row indexes, then writes merged rows, and a
 * resolver decides what becomes of unmatched left rows. executeGroupFunction must be called on the
 * object that group returns, since only that object carries the group keys and group columns.
 * Tables can also be loaded from a tab-separated file and written through a fastjson serializer.
 */
package kd.mmc.phm.mservice.model.data;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.MapSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.calculator.impl.IGroupRowsResolver;
import kd.mmc.phm.mservice.model.enums.CompareOperator;
import kd.mmc.phm.mservice.model.enums.VType;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.fomula.Expr;
import kd.mmc.phm.mservice.model.fomula.ExprContext;
import kd.mmc.phm.mservice.utils.Utils;

import org.apache.log4j.Logger;

public class DBRows implements Serializable {
    private static Logger logger = Logger.getLogger(DBRows.class);
    private static final long serialVersionUID = -1091706268633503566L;
    /**
     * Cell grid whose column j belongs to the label at sortedColLabels[j].
     */
    private Matrix datas;
    /**
     * Label to column position, built from sortedColLabels by the constructor; when a label
     * repeats, its last position wins.
     */
    private HashMap<String, Integer> colLabels;
    private HashMap<String, VType> colTypes;
    private String[] sortedColLabels;
    /**
     * Group key to the indexes of the rows that share it; filled by group and read by
     * executeGroupFunction.
     */
    private HashMap<String, HashSet<Integer>> groupSummarize;
    /**
     * Set only on the DBRows returned by group; every other instance leaves it null.
     */
    private HashSet<String> groupCols;
    /**不需要输出的字段列表*/
    private Set<String> notOutputFields = new HashSet<>();
    /**别名和实际的关系*/
    private Map<String, String> alias2Name   = new HashMap<>(16);

    /**
     * A null label array becomes an empty one, so colLabels is empty and every lookup by label
     * misses.
     */
    public DBRows(Matrix datas, String... sortedColLabels) {
        this.datas = datas;
        if (sortedColLabels == null){
            sortedColLabels = new String[0];
        }
        this.sortedColLabels = sortedColLabels;
        colLabels = new HashMap<>();
        for (int i = 0; i < sortedColLabels.length; i++) {
            colLabels.put(sortedColLabels[i], i);
        }
    }

    public DBRows setColTypes(HashMap<String, VType> colTypes) {
        this.colTypes = colTypes;
        return this;
    }

    public HashMap<String, VType> getColTypes() {
        return colTypes;
    }

    /**
     * Needs colTypes to have been set first, either by setColTypes, a join, a group or the file
     * loader.
     */
    public VType getColType(String colLabel) {
        return colTypes.get(colLabel);
    }

    public String[] getSortedColLabels() {
        return sortedColLabels;
    }

    public void setNotOutputFields(Set<String> notOutputFields) {
        this.notOutputFields = notOutputFields;
    }

    /**
     * Consulted only by the join code: both the output labels and the copied cells skip fields in
     * this set.
     */
    public boolean isOutput(String fieldName){
        return !notOutputFields.contains(fieldName);
    }

    public void setAlias2Name(Map<String, String> alias2Name) {
        this.alias2Name = alias2Name;
    }

    public Map<String, String> getAlias2Name() {
        return alias2Name;
    }

    /**
     * The column named by the setting is upper-cased and trimmed before lookup, so only labels
     * stored in upper case can match, and a miss throws. The result shares this table's colTypes
     * and alias maps but starts with an empty notOutputFields set.
     */
    public DBRows filter(Serializable compareVal, CompareSetting setting){
        Integer colIdx = colLabels.get(setting.getCol().toUpperCase().trim());
        if (colIdx == null) {
            throw new KDBizException(new ErrorCode("EMPTY_COL_INDEX",String.format("column(%s) not found in table.", setting.getCol().trim())));
        }
        CompareOperator op = setting.getOp();
        Matrix m = datas.filter(compareVal, colIdx, op);
        DBRows rows  = new DBRows(m, sortedColLabels);
        rows.setColTypes(colTypes);
        rows.setAlias2Name(alias2Name);
        return rows;
    }

    /**
     * Cells are packed left in source column order, so source A,B,C with targets {A,C} copies
     * columns 0 and 2 into 0 and 1. The result's labels are targetCols as given, so they line up
     * with the cells when targetCols lists the columns in source order.
     */
    public DBRows selectCols(String[] targetCols) {
        HashSet<String> _targetCols = new HashSet<>();
        for (int i = 0; i < targetCols.length; i++) {
            _targetCols.add(targetCols[i]);
        }
        Matrix m = new Matrix();
        int[] shape = datas.getShape();
        for (int i = 0; i < shape[0]; i++) {
            int colIdx = 0;
            for (int j = 0; j < shape[1]; j++) {
                if (_targetCols.contains(sortedColLabels[j])) {
                    m.setCell(i, colIdx++, datas.getCell(i, j));
                }
            }
        }
        DBRows rows = new DBRows(m, targetCols);
        rows.setColTypes(colTypes);
        return rows;
    }

    public Matrix getDatas() {
        return datas;
    }

    /**
     * This table is the left side: each of its rows appears at least once, and rows without a
     * match get nulls in the right-only columns.
     */
    public DBRows leftJoin(DBRows rows, ArrayList<Object[]> expressions, CompareSetting... settings) {
        if (Objects.isNull(rows)) {
            String msg = String.format(ResManager.loadKDString("DBRows 左连接DBRows为空，DBRows对象信息：%s","DBRows_0","mmc-phm-mservice"), JSONObject.toJSON(this).toString());
            throw new KDBizException(new ErrorCode("NullPointerException",msg));
        }
        return join(this, rows, expressions, new LRResolver(), settings);
    }

    /**
     * Fills output row rowIdx with left row i's output cells, then writes a null for each right
     * output column whose label the left lacks, matching the label order from buildNewLables.
     * Expression columns are left unset. Returning true makes join count the row.
     */
    private static class LRResolver implements EmptyMatchRowResolver {
        @Override
        public boolean resolve(DBRows left, DBRows right, int i, int rowIdx, Matrix m) {
            int outputColIdx = 0;
            for (int colIdx = 0; colIdx < left.sortedColLabels.length; colIdx++) {
                if (left.isOutput(left.sortedColLabels[colIdx])){
                    m.setCell(rowIdx, outputColIdx++, left.datas.getCell(i, colIdx));
                }
            }
            for (int j = 0; j < right.sortedColLabels.length; j++) {
                if (right.isOutput(right.sortedColLabels[j])){
                    if (!left.colLabels.containsKey(right.sortedColLabels[j])) {
                        m.setCell(rowIdx, outputColIdx++, null);
                    }
                }
            }
            return true;
        }
    }

    /**
     * The sides are swapped, so the argument's columns come first and every one of its rows is
     * kept. Each setting's column is looked up in the argument, and its value names a column of
     * this table.
     */
    public DBRows rightJoin(DBRows rows, ArrayList<Object[]> expressions, CompareSetting... settings) {
        if (Objects.isNull(rows)) {
            String msg = String.format(ResManager.loadKDString("DBRows 右连接DBRows为空，DBRows对象信息：%s","DBRows_1","mmc-phm-mservice"), JSONObject.toJSON(this).toString());
            throw new KDBizException(new ErrorCode("NullPointerException",msg));
        }
        return join(rows, this, expressions, new LRResolver(), settings);
    }

    public DBRows innerJoin(DBRows rows, ArrayList<Object[]> expressions, CompareSetting... settings) {
        if (Objects.isNull(rows)) {
            String msg = String.format(ResManager.loadKDString("DBRows 内连接DBRows为空，DBRows对象信息：%s","DBRows_2","mmc-phm-mservice"), JSONObject.toJSON(this).toString());
            throw new KDBizException(new ErrorCode("NullPointerException",msg));
        }
        return join(this, rows, expressions, new InnerResolver(), settings);
    }

    /**
     * Returns false without writing, so join keeps rowIdx where it is and unmatched left rows drop
     * out.
     */
    private static class InnerResolver implements EmptyMatchRowResolver {
        @Override
        public boolean resolve(DBRows left, DBRows right, int i, int rowIdx, Matrix m) {
            return false;
        }
    }

    /**
     * Called once for each left row that has no match; true means output row rowIdx was written
     * and must be counted.
     */
    private static interface EmptyMatchRowResolver {
        boolean resolve(DBRows left, DBRows right, int i, int rowIdx, Matrix m);
    }

    /**
     * Output labels are the left output columns, then the right output columns whose names the
     * left lacks, then one column per expression. Each left row yields one output row per matching
     * right row, or whatever the resolver writes when nothing matches.
     */
    private static DBRows join(DBRows left, DBRows right, ArrayList<Object[]> expressions, EmptyMatchRowResolver resolver, CompareSetting... settings) {
        Objects.requireNonNull(left, ResManager.loadKDString("DBRows left连接参数为空","DBRows_3","mmc-phm-mservice"));
        Objects.requireNonNull(right, ResManager.loadKDString("DBRows right连接参数为空","DBRows_4","mmc-phm-mservice"));
        // At least one join condition is required; without one every row would count as unmatched.
        if (settings == null || settings.length == 0) {
            throw new KDBizException(SysConsts.Errors.EMPTY_TABLE_JOIN_CONDITIONS);
        }
        int[] shape = left.datas.getShape();
        HashMap<Integer, HashSet<Integer>> relations = calcTableRelations(shape[0], left, right, settings);
        Matrix m = new Matrix();
        int rowIdx = 0;
        int size = shape[0];
        String[] newLabels = buildNewLables(left, right, expressions);
        DBRows ret = new DBRows(m, newLabels);
        // Right types overwrite left types of the same name, expression columns are typed STRING,
        // and types for labels missing from the output, such as excluded fields, are removed.
        ret.colTypes = new HashMap<>();
        HashMap<String, VType> left_colTypes = left.colTypes;
        if (Objects.nonNull(left_colTypes)) {
            ret.colTypes.putAll(left_colTypes);
        }
        HashMap<String, VType> right_colTypes = right.colTypes;
        if (Objects.nonNull(right_colTypes)) {
            ret.colTypes.putAll(right_colTypes);
        }
        for (Object[] pair : expressions) {
            ret.colTypes.put(String.valueOf(pair[0]), VType.STRING);
        }
        ret.colTypes.entrySet().removeIf(entry -> !ret.colLabels.containsKey(entry.getKey()));
        // Label to position over the output layout; expressions use it to find values in the row
        // being built.
        HashMap<String, Integer> indexMap    = new HashMap<>();
        for (int i = 0; i < newLabels.length; i++) {
            indexMap.put(newLabels[i], i);
        }
        for (int i = 0; i < size; i++) {
            HashSet<Integer> targets = relations.get(i);
            if (targets == null || targets.isEmpty()) {
                if (resolver.resolve(left, right, i, rowIdx, m)) {
                    rowIdx++;
                }
                continue;
            }
            // A left row matching right rows {2, 5} produces two output rows, in the iteration
            // order of the HashSet.
            for (int tRowIdx : targets) {
                int outputColIdx = 0;
                for (int colIdx = 0; colIdx < left.sortedColLabels.length; colIdx++) {
                    if (left.isOutput(left.sortedColLabels[colIdx])){
                        m.setCell(rowIdx, outputColIdx++, left.datas.getCell(i, colIdx));
                    }
                }
                for (int j = 0; j < right.sortedColLabels.length; j++) {
                    if (right.isOutput(right.sortedColLabels[j])){
                        // When both sides share a label, only the left value is written, so the
                        // right column adds no cell.
                        if (!left.colLabels.containsKey(right.sortedColLabels[j])) {
                            m.setCell(rowIdx, outputColIdx++, right.datas.getCell(tRowIdx, j));
                        }
                    }
                }
                // A fresh context for each output row gives the expressions the labels, the types
                // and the values already written to that row.
                ExprContext ctx = new ExprContext();
                ctx.addPreDefinedParam("colLabels", indexMap);
                ctx.addPreDefinedParam("colTypes", ret.colTypes);
                ctx.addPreDefinedParam("values", m.getRow(rowIdx));
                // expression columns follow the output columns, matching newLabels
                int colCount = outputColIdx;
                // Expression k writes to column outputColIdx + k. With 2 left columns and 1
                // right-only column, two expressions fill columns 3 and 4. An entry with a null
                // Expr leaves its cell unset.
                for (int k = 0; k < expressions.size(); k++) {
                    Object[] expression = expressions.get(k);
                    Expr expr = (Expr) expression[1];
                    if (expr != null) {
                        m.setCell(rowIdx, colCount + k, (Serializable)expr.execute(ctx));
                    }
                }
                rowIdx++;
            }
        }
        return ret;
    }

    /**
     * The parameter is reused to hold the result, which takes this table's labels and types; the
     * alias map and excluded fields are not carried over.
     */
    public DBRows union(DBRows rows) {
        rows = new DBRows(this.datas.union(rows.datas), sortedColLabels);
        rows.setColTypes(colTypes);
        return rows;
    }

    /**
     * The label is upper-cased before lookup; an unknown label gives a null Integer, and unboxing
     * it throws NullPointerException.
     */
    public int getColIdx(String col) {
        return colLabels.get(col.toUpperCase());
    }

    /**
     * The key joins String.valueOf of each group column, each followed by '\0'. For group values
     * "A" and 1 the key is "A\01\0", and a null cell adds "null". Data rows are shared; only the
     * per-key row-index sets are new.
     */
    public DBRows group(HashSet<String> groupCols) {
        // Stored on this object as well as on the result, so each call replaces the previous
        // grouping. The order of key parts follows the HashSet's iteration order, which is the
        // same for every row within one call.
        groupSummarize = new HashMap<>();
        StringBuilder groupKey = new StringBuilder();
        for (int rowIdx = 0; rowIdx < datas.getShape()[0]; rowIdx++) {
            for (String col : groupCols) {
                int colIdx = getColIdx(col);
                groupKey.append(String.valueOf(datas.getCell(rowIdx, colIdx))).append('\0');
            }
            HashSet<Integer> summary = groupSummarize.get(groupKey.toString());
            if (summary == null) {
                groupSummarize.put(groupKey.toString(), summary = new HashSet<>());
            }
            summary.add(rowIdx);
            // Reset so the next row's key starts empty.
            groupKey.setLength(0);
        }
        DBRows rows = new DBRows(datas, sortedColLabels);
        rows.colTypes = colTypes;
        rows.groupCols = groupCols;
        rows.groupSummarize = groupSummarize;
        return rows;
    }

    /**
     * Returns this unchanged when no grouping exists, for example on a table that never came from
     * group.
     */
    public DBRows executeGroupFunction(HashMap<String, IGroupRowsResolver> resolvers) {
        if (groupSummarize == null || groupSummarize.isEmpty()) {
            return this;
        }
        synchronized (this) {
            Matrix m = new Matrix();
            int newRowIdx = 0;
            // Positions of the non-group columns, which the resolvers aggregate.
            ArrayList<Integer> cols = new ArrayList<>();
            for (String col : colLabels.keySet()) {
                if (!groupCols.contains(col)) {
                    cols.add(colLabels.get(col));
                }
            }
            // One output row per group key, in HashMap iteration order, with each column kept at
            // its original position.
            for (String groupKey : groupSummarize.keySet()) {
                HashSet<Integer> groupRows = groupSummarize.get(groupKey);
                // Any member row gives the group column values, since every member produced the
                // same key.
                Integer rowIdx = groupRows.iterator().next();
                for (String col : groupCols) {
                    Integer colIdx = colLabels.get(col.toUpperCase());
                    m.setCell(newRowIdx, colIdx, datas.getCell(rowIdx, colIdx));
                }
                // Entry i holds the values of column cols.get(i) across the group's rows, which is
                // how the loop below indexes it.
                ArrayList<Serializable[]> colDatas = datas.getCells(groupRows, cols);
                for (int i = 0; i < cols.size(); i++) {
                    Integer colIdx = cols.get(i);
                    // Resolvers are keyed by upper-cased label. Without a resolver, the
                    // representative row's value is copied. With a summing resolver on AMOUNT,
                    // rows (A,10), (A,5) and (B,7) grouped by the first column give (A,15) and
                    // (B,7).
                    IGroupRowsResolver resolver = resolvers.get(sortedColLabels[colIdx.intValue()].toUpperCase());
                    if (resolver == null) {
                        m.setCell(newRowIdx, colIdx, datas.getCell(rowIdx, colIdx));
                    } else {
                        m.setCell(newRowIdx, colIdx, resolver.resolve(colDatas.get(i)));
                    }
                }
                newRowIdx++;
            }
            DBRows rows = new DBRows(m, sortedColLabels);
            rows.colTypes = colTypes;
            return rows;
        }
    }

    /**
     * The cell combination is left to Matrix.and; the result takes this table's labels and types.
     */
    public DBRows and(DBRows rows) {
        Matrix m = datas.and(rows.datas);
        DBRows ret = new DBRows(m, sortedColLabels);
        ret.colTypes = colTypes;
        return ret;
    }

    /**
     * Like and, but combined through Matrix.or.
     */
    public DBRows or(DBRows rows) {
        Matrix m = datas.or(rows.datas);
        DBRows ret = new DBRows(m, sortedColLabels);
        ret.colTypes = colTypes;
        return ret;
    }

    public void refreshStatistics() {
        this.datas.refreshStatistics();
    }

    @Override
    public String toString() {
        // A line of labels followed by the matrix text, separated by CRLF.
        StringBuilder sb = new StringBuilder();
        ArrayList<String> labels = new ArrayList<>();
        sb.append("\r\n");
        for (String key : sortedColLabels) {
            labels.add(key);
        }
        sb.append(Utils.formatListContent(labels));
        sb.append("\r\n");
        sb.append(datas);
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * For each left row, every setting whose column exists on the left finds the right rows where
     * the column named by the setting's value compares true against the left cell. The first
     * applicable setting seeds the row's set, and each later one intersects with it: {1,3,4} and
     * then {3,5} leave {3}. Labels are matched exactly, with no upper-casing.
     */
    private static HashMap<Integer, HashSet<Integer>> calcTableRelations(int rowCount, DBRows left, DBRows rows, CompareSetting... settings) {
        Objects.requireNonNull(left, ResManager.loadKDString("DBRows left 为空","DBRows_5","mmc-phm-mservice"));
        Objects.requireNonNull(rows, ResManager.loadKDString("DBRows rows 为空","DBRows_6","mmc-phm-mservice"));
        HashMap<Integer, HashSet<Integer>> relations = new HashMap<>();
        for (int i = 0; i < rowCount; i++) {
            for (CompareSetting setting : settings) {
                String colLabel = setting.getCol();
                Integer integer = left.colLabels.get(colLabel);
                // A condition on a column this side lacks is skipped. If every condition is
                // skipped, the row gets no entry and join treats it as unmatched.
                if (Objects.isNull(integer)) {
                    continue;
                }
                int colIdx = integer;
                String expression = (String)setting.getValue();
                // An unknown right column gives a null Integer, and unboxing it throws
                // NullPointerException.
                int colIdx2 = rows.colLabels.get(expression);
                HashSet<Integer> targets = new HashSet<>();
                rows.datas.filter(left.datas.getCell(i, colIdx), colIdx2, setting.getOp(), targets);
                HashSet<Integer> set = relations.get(i);
                if (set  == null){
                    relations.put(i, set = new HashSet<>());
                    set.addAll(targets);
                }else{
                    // Once either set is empty the intersection stays empty, so the row is cleared
                    // and its remaining settings are skipped.
                    if (targets.isEmpty() || set.isEmpty()){
                        set.clear();
                        break;
                    }
                    HashSet<Integer> mergeSet = new HashSet<>();
                    for (Integer idx : targets) {
                        if (set.contains(idx)){
                            mergeSet.add(idx);
                        }
                    }
                    relations.put(i,mergeSet);
                }
            }
        }
        return relations;
    }

    /**
     * Must list labels in the same order in which join and LRResolver write cells, since
     * ret.colLabels is built from this array.
     */
    private static String[] buildNewLables(DBRows left, DBRows right, ArrayList<Object[]> expressions) {
        ArrayList<String> mergeLabels = new ArrayList<>();
        for (int colIdx = 0; colIdx < left.sortedColLabels.length; colIdx++) {
            String fieldName = left.sortedColLabels[colIdx];
            if (left.isOutput(fieldName)){
                mergeLabels.add(fieldName);
            }
        }
        for (int colIdx = 0; colIdx < right.sortedColLabels.length; colIdx++) {
            String fieldName = right.sortedColLabels[colIdx];
            if (right.isOutput(fieldName)){
                if (!left.colLabels.containsKey(fieldName)) {
                    mergeLabels.add(right.sortedColLabels[colIdx]);
                }
            }
        }
        for (Object[] pair : expressions) {
            mergeLabels.add(String.valueOf(pair[0]));
        }
        return mergeLabels.toArray(new String[0]);
    }

    /**
     * The file's first line holds tab-separated labels, the second holds VType names and the rest
     * hold data. Any failure is logged and rethrown as KDBizException, and try-with-resources
     * closes the reader.
     */
    public static DBRows buildDemoDBRows(String demoDataFileName) {
        try (BufferedReader in = new BufferedReader(new FileReader(demoDataFileName))) {
            TabSepFileSpliter spliter = new TabSepFileSpliter(in);
            String[] colLabels = spliter.getColLabels();
            Matrix datas = Matrix.buildDemoMatrix(spliter);
            DBRows rows = new DBRows(datas, colLabels);
            HashMap<String, VType> colTypes = new HashMap<>();
            // Types are paired with labels by position, so a header with fewer type names than
            // labels fails here and lands in the catch.
            for (int i = 0; i < spliter.colLabels.size(); i++) {
                colTypes.put(spliter.colLabels.get(i), spliter.colTypes.get(i));
            }
            rows.setColTypes(colTypes);
            return rows;
        } catch (Exception e) {
            String errorMsg = "failed to init DBRows from file reader(file path: %s)";
            logger.error(String.format(errorMsg, demoDataFileName), e);
            throw new KDBizException(e, new ErrorCode("", errorMsg), demoDataFileName);
        }
    }

    /**
     * Keeps one line of lookahead in nextLine. The constructor consumes both header lines and
     * reads the first data line, so isEOF is correct before the first row is requested.
     */
    private static class TabSepFileSpliter implements Matrix.IFileRowDataSpliter {
        private ArrayList<String> colLabels = new ArrayList<>();
        private ArrayList<VType> colTypes = new ArrayList<>();
        private String nextLine;
        private BufferedReader reader;
        private SimpleDateFormat DATE_FMT;
        private SimpleDateFormat DATETIME_FMT;
        private SimpleDateFormat TIME_FMT;

        public TabSepFileSpliter(BufferedReader reader) {
            this.reader = reader;
            DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");
            DATETIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TIME_FMT = new SimpleDateFormat("HH:mm:ss");
            parseHeader();
        }

        /**
         * An empty file leaves nextLine null and makes the first split throw. An unknown type name
         * makes VType.valueOf throw IllegalArgumentException.
         */
        public final void parseHeader() {
            next();
            String[] labels = nextLine.split("\t");
            for (int i = 0; i < labels.length; i++) {
                colLabels.add(labels[i]);
            }
            next();
            String[] types = nextLine.split("\t");
            for (int i = 0; i < types.length; i++) {
                colTypes.add(VType.valueOf(types[i]));
            }
            next();
        }

        public String[] getColLabels() {
            return colLabels.toArray(new String[0]);
        }

        @Override
        public boolean isEOF() {
            // Returns true once no data line is left.
            return this.nextLine == null;
        }

        @Override
        public Serializable[] splitAndGetNextRow() {
            // String.split drops trailing empty strings, so a row ending in tabs yields fewer
            // cells than there are columns. An empty cell inside the row becomes null.
            String[] cells = nextLine.split("\t");
            Serializable[] ret = new Serializable[cells.length];
            for (int i = 0; i < cells.length; i++) {
                Serializable val;
                if (StringUtils.isEmpty(cells[i])) {
                    val = null;
                } else {
                    switch (colTypes.get(i)) {
                        case DATE:
                            try {
                                val = DATE_FMT.parse(cells[i]);
                            } catch (ParseException e) {
                                val = null;
                                logger.error("parse date error",e);
                                throw new KDBizException(e, new ErrorCode("", "parse time error"), e.getMessage());
                            }
                            break;
                        case DATETIME:
                            try {
                                val = DATETIME_FMT.parse(cells[i]);
                            } catch (ParseException e) {
                                val = null;
                                logger.error("parse datetime error",e);
                                throw new KDBizException(e, new ErrorCode("", "parse time error"), e.getMessage());
                            }
                            break;
                        case DECIMAL:
                            // Text that is not a number throws NumberFormatException, which is not
                            // caught here.
                            val = new BigDecimal(cells[i]);
                            break;
                        case STRING:
                            val = cells[i];
                            break;
                        case TIME:
                            try {
                                val = TIME_FMT.parse(cells[i]);
                            } catch (ParseException e) {
                                val = null;
                                logger.error("parse time error",e);
                                throw new KDBizException(e, new ErrorCode("", "parse time error"), e.getMessage());
                            }
                            break;
                        // An unhandled type only logs a warning and stores null, so loading
                        // continues.
                        default:
                            String message = "unknown cell's vt [idx: %s, colLabels: %s, colTypes: %s]";
                            val = null;
                            logger.warn(String.format(message, i, Utils.formatListContent(colLabels), Utils.formatListContent(colTypes)));
                            break;
                    }
                }
                ret[i] = val;
            }
            // Advancing after the row is built makes isEOF report whether another data row
            // follows.
            next();
            return ret;
        }

        /**
         * readLine returns null at end of input, which isEOF reports. An IOException is rethrown
         * as KDBizException.
         */
        private void next() {
            try {
                nextLine = reader.readLine();
            } catch (IOException e) {
                nextLine = null;
                logger.error("failed to load more datas from file reader.",e);
                throw new KDBizException(e, new ErrorCode("", "failed to load more datas from file reader."), e.getMessage());
            }
        }
    }

    /**
     * Returns a fastjson ObjectSerializer that writes DBRows in the map form below.
     */
    public static ObjectSerializer createJSONSerializer() {
        return new DBRowsSerializer();
    }

    /**
     * Writes only colTypes, sortedColLabels, datas and alias2Name as a map. colLabels is left out
     * because it can be rebuilt from sortedColLabels, and grouping and excluded fields are not
     * written.
     */
    private static class DBRowsSerializer implements ObjectSerializer {
        @Override
        public void write(JSONSerializer writer, Object obj, Object fieldName, Type fieldType, int features) throws IOException {
            MapSerializer ms = new MapSerializer();
            DBRows rs = (DBRows)obj;
            HashMap<String, Object> map = new HashMap<>();
            map.put("colTypes", rs.colTypes);
            map.put("sortedColLabels", rs.sortedColLabels);
            map.put("datas", rs.datas);
            map.put("alias2Name", rs.alias2Name);
            ms.write(writer, map, fieldName, fieldType, features);
        }
    }
}

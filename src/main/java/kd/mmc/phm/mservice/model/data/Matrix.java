/*
 * Holds a growable two-dimensional grid of Serializable cells whose rows can differ in length,
 * plus an optional per-column index from each cell's string form to the rows holding it. setCell
 * grows the storage and, with indexing on, adds the row to that index; filter, sortBy, getCol and
 * getColIndex read the index. filter and sortBy return new matrices that share row arrays with the
 * source and record, in rowIdxMapping, which source row each of their rows came from. and and or
 * combine two such results by source row, while union stacks two matrices. A nested fastjson
 * serializer writes the shape and rows, and a small row-reader interface feeds buildDemoMatrix.
 */
package kd.mmc.phm.mservice.model.data;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.MapSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.KV;
import kd.mmc.phm.mservice.model.enums.CompareOperator;
import kd.mmc.phm.mservice.utils.Utils;

/**
 * 一个自定义的二维半结构数据容器
 */
public class Matrix implements Serializable {
	
	private static final long serialVersionUID = 2835464216181701157L;
	/**
	 * Rows below 2000 start as zero-length arrays, so their first write grows them to 10 slots past
	 * the written column. Rows added past 2000 start null.
	 */
	private Serializable data[][] = new Serializable[2000][0];
	/**
	 * Per column, a sorted map from each cell's string form (Utils.toString) to the row indexes
	 * holding it, in the order they were indexed; keys sort null first, then by String order, so
	 * numbers compare as text. Slots are filled lazily by doValueStatistics.
	 */
	private TreeMap<String, ArrayList<Integer>>[] colValStatistics;
	/**
	 * One past the highest row index written; rows below it can still be null or shorter than
	 * colCount.
	 */
	private int rowCount;
	/**
	 * One past the highest column index written; sets how many columns the index, toString and
	 * copies cover.
	 */
	private int colCount;
	/**
	 * When true, setCell keeps colValStatistics current; filter, sortBy and getColIndex throw
	 * without it.
	 */
	private boolean isInitIndex;
	
	/**
	 * Set on matrices made by filter, sortBy, and, or: maps a source row index to that row's
	 * position here. Null means the matrix stands for all its rows, which is how and and or treat
	 * it.
	 */
	private HashMap<Integer, Integer> rowIdxMapping;
	
	public Matrix() {
		this(true);
	}
	
	/**
	 * Passing false skips index upkeep in setCell; refreshStatistics can build the index later and
	 * turns upkeep on.
	 */
	public Matrix(boolean isInitIndex) {
		 this.isInitIndex = isInitIndex;
	}

	public void setCell(int rowIdx, int colIdx, Serializable cellVal) {
		ensureSize(rowIdx, colIdx);
		data[rowIdx][colIdx] = cellVal;
		if (isInitIndex) {
			doValueStatistics(rowIdx, colIdx, cellVal);
		}
	}

	/**
	 * Cells past the data array, in a null row or beyond the row's array read as null instead of
	 * throwing.
	 */
	public Serializable getCell(int rowIdx, int colIdx) {
		if (!checkRange(rowIdx, colIdx)) {
			return null;
		}
		return data[rowIdx][colIdx];
	}
	
	/**
	 * Column-major result: one array per entry of cols, each holding the cells of rows in the
	 * HashSet's iteration order, so position j means the same row in every array.
	 */
	public ArrayList<Serializable[]> getCells(HashSet<Integer> rows, ArrayList<Integer> cols) {
		ArrayList<Serializable[]> ret = new ArrayList<Serializable[]>(rows.size());
		for (Integer i : cols) {
			Serializable[] datas = new Serializable[rows.size()];
			int j = 0;
			for (Integer row : rows) {
				datas[j ++] = getCell(row, i);
			}
			ret.add(datas);
		}
		return ret;
	}
	
	public int[] getShape() {
		return new int[] {rowCount, colCount};
	}
	
	public boolean isEmpty() {
		return rowCount == 0 || colCount == 0;
	}
	
	public boolean isSingle() {
		return rowCount == 1 && colCount == 1;
	}
	
	/**
	 * Returns the stored row array itself, not a copy; it may be longer than colCount, and rows at
	 * or past rowCount can be empty or null.
	 */
	public Serializable[] getRow(int rowIdx) {
		if (!checkRowRange(rowIdx)) {
			return null;
		}
		return data[rowIdx];
	}
	
	/**
	 * Rebuilt from the index, so it needs the index for colIdx and yields each cell as its string
	 * key, not the original object. Example: keys "a"→[0,2] and "b"→[1] give ["a","b","a"].
	 */
	public Serializable[] getCol(int colIdx) {
		Serializable[] ret = new Serializable[rowCount];
		for (Map.Entry<String, ArrayList<Integer>> entry : colValStatistics[colIdx].entrySet()) {
			for (Integer idx : entry.getValue()) {
				ret[idx] = entry.getKey();
			}
		}
		return ret;
	}
	
	// 索引检索
	public Matrix filter(Serializable value, int colIdx, CompareOperator op) {
		return filter(value, colIdx, op, null);
	}
	
	// 索引检索
	public Matrix filter(Serializable value, int colIdx, CompareOperator op, HashSet<Integer> rowRecorder) {
		if (!isInitIndex) {
			throw new KDBizException(SysConsts.Errors.INDEX_NOT_INITED);
		}
		if (isEmpty()) {
			return this;
		}
		Matrix m = initCopyMatrix();
		m.rowIdxMapping = new HashMap<Integer, Integer>();
		switch (op) {
			case EQUAL:
				doEqualSelect(m, rowRecorder, colIdx, value);
				break;
			case NOTEQUAL:
				doNotEqualSelect(m, rowRecorder, colIdx, value);
				break;
			case GREATER:
				doGreaterSelect(m, rowRecorder, colIdx, value);
				break;
			case CEILING:
				doCeilingSelect(m, rowRecorder, colIdx, value);
				break;
			case LESS:
				doLessSelect(m, rowRecorder, colIdx, value);
				break;
			case FLOOR:
				doFloorSelect(m, rowRecorder, colIdx, value);
				break;
			case LIKE:
				doLikeSelect(m, rowRecorder, colIdx, value);
				break;
			case ISNOTNULL: {
				// Null or empty-string keys belong to ISNULL; every other key's rows are taken.
				for (Serializable key : colValStatistics[colIdx].keySet()) {
					if (key == null || StringUtils.isEmpty(key.toString())) {
						continue;
					}
					ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(key));
					rowCopy(selections, m, rowRecorder);
				}
				break;
			}
			case ISNULL: {
				for (Serializable key : colValStatistics[colIdx].keySet()) {
					if (key == null || StringUtils.isEmpty(key.toString())) {
						ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(key));
						rowCopy(selections, m, rowRecorder);
					}
				}
				break;
			}
			default:
				break;
		}
		return m;
	}
	
	/**
	 * Distinct string values of the column in index order; as a TreeMap key view it follows later
	 * changes to the index.
	 */
	public Set<String> getColIndex(int colIdx) {
		if (!isInitIndex) {
			throw new KDBizException(SysConsts.Errors.INDEX_NOT_INITED);
		}
		return colValStatistics[colIdx].keySet();
	}
	
	/**
	 * Stacks both matrices' rows, the one with more rows first (m on a tie) whatever the call
	 * order. Row arrays are shared, the column count comes from this, and the result has no
	 * rowIdxMapping.
	 */
	public Matrix union(Matrix m) {
		Matrix big, small;
		if (this.rowCount <= m.rowCount) {
			big = m;
			small = this;
		} else {
			big = this;
			small = m;
		}
		Matrix union = new Matrix();
		union.rowCount = big.rowCount + small.rowCount;
		union.colCount = this.colCount;
		// The union indexes the larger input's rows in maps of its own; that input's index stays.
		for (int i = 0; i < big.rowCount; ++ i) {
			for (int j = 0; j < this.colCount; ++ j) {
				union.doValueStatistics(i, j, big.getCell(i, j));
			}
		}
		union.data = new Serializable[union.rowCount][this.colCount];
		// Only row references are copied, replacing the rows allocated on the line before.
		System.arraycopy(big.data, 0, union.data, 0, big.rowCount);
		System.arraycopy(small.data, 0, union.data, big.rowCount, small.rowCount);
		if (small.isEmpty()) {
			return union;
		}
		// The smaller input's index is merged in with each row shifted past the larger input's
		// rows: with 3 rows in the larger input, the smaller one's row 1 becomes row 4.
		for (int i = 0; i < this.colCount; ++ i) {
			for (Serializable key : small.colValStatistics[i].keySet()) {
				if (union.colValStatistics[i].containsKey(key)) {
					// 旧值索引添加
					for (Integer idx : small.colValStatistics[i].get(key)) {
						union.colValStatistics[i].get(key).add(idx + big.rowCount);
					}
				} else {
					// 添加新索引
					ArrayList<Integer> list = new ArrayList<Integer>();
					for (Integer idx : small.colValStatistics[i].get(key)) {
						list.add(idx + big.rowCount);
					}
					union.colValStatistics[i].put(Utils.toString(key), list);
				}
			}
		}
		return union;
	}
	
	public Matrix and(Matrix m) {
		// Intersection by source row. Result order follows HashMap iteration; the result indexes its
		// rows.
		if (this.rowIdxMapping == null && m.rowIdxMapping == null) {
			return this;
		}
		if (this.rowIdxMapping == null) {
			return m;
		}
		if (m.rowIdxMapping == null) {
			return this;
		}
		Matrix ret = initCopyMatrix();
		ret.rowIdxMapping = new HashMap<Integer, Integer>();
		Serializable[][] newRows = new Serializable[0][];
		ArrayList<Serializable[]> rows = new ArrayList<Serializable[]>();
		for (Map.Entry<Integer, Integer> entry : this.rowIdxMapping.entrySet()) {
			Integer src = entry.getKey();
			if (m.rowIdxMapping.containsKey(src)) {
				// The row array comes from this, at the position its mapping gives; m only decides
				// membership.
				rows.add(this.data[entry.getValue()]);
				ret.rowIdxMapping.put(src, rows.size() - 1);
			}
		}
		
		ret.data = rows.toArray(newRows);
		ret.rowCount = ret.data.length;
		ret.refreshStatistics();
		return ret;
	}
	
	/**
	 * Union by source row. A matrix without rowIdxMapping counts as all rows, so whichever operand
	 * lacks one is returned as is, this first.
	 */
	public Matrix or(Matrix m) {
		if (this.rowIdxMapping == null && m.rowIdxMapping == null) {
			return this;
		}
		if (this.rowIdxMapping == null) {
			return this;
		}
		if (m.rowIdxMapping == null) {
			return m;
		}
		Matrix ret = initCopyMatrix();
		ret.rowIdxMapping = new HashMap<Integer, Integer>();
		// m's rows keep their positions at the front; rows of this whose source row m lacks follow
		// in HashMap order. Example: m holds sources 1 and 4 at 0 and 1, this holds 4 and 7, so
		// source 7 lands at position 2.
		ret.rowIdxMapping.putAll(m.rowIdxMapping);
		Serializable[][] newRows = new Serializable[0][];
		ArrayList<Serializable[]> rows = new ArrayList<Serializable[]>();
		for (Map.Entry<Integer, Integer> entry : this.rowIdxMapping.entrySet()) {
			Integer src = entry.getKey();
			if (!m.rowIdxMapping.containsKey(src)) {
				rows.add(this.data[entry.getValue()]);
				ret.rowIdxMapping.put(src, m.rowCount + rows.size() - 1);
			}
		}
		
		// Sizing assumes m's mapping has one entry per row of m, as filter, sortBy and and
		// produce.
		ret.data = new Serializable[m.rowIdxMapping.size() + rows.size()][];
		ret.rowCount = ret.data.length;
		System.arraycopy(m.data, 0, ret.data, 0, m.rowCount);
		System.arraycopy(rows.toArray(newRows), 0, ret.data, m.rowCount, rows.size());
		ret.refreshStatistics();
		return ret;
	}
	
	/**
	 * Rows up to rowCount and columns up to colCount are read through getCell, so missing cells
	 * are indexed as null cells; with no rows the index stays null.
	 */
	public void refreshStatistics() {
		this.isInitIndex = true;
		// The index is built anew, and index upkeep is switched on for later setCell calls.
		this.colValStatistics = null;
		for (int i = 0; i < rowCount; ++ i) {
			for (int j = 0; j < colCount; ++ j) {
				doValueStatistics(i, j, getCell(i, j));
			}
		}
	}
	
	// 索引排序
	public Matrix sortBy(ArrayList<KV<Integer, Boolean>> sortCols) {
		if (!isInitIndex) {
			throw new KDBizException(SysConsts.Errors.INDEX_NOT_INITED);
		}
		if (isEmpty()) {
			return this;
		}
		Matrix m = initCopyMatrix();
		m.data = new Serializable[rowCount][colCount];
		m.rowCount = rowCount;
		int pointer = 0;
		m.rowIdxMapping = new HashMap<Integer, Integer>();
		
		KV<Integer, Boolean> col = sortCols.get(0);
		TreeMap<String, ArrayList<Integer>> statistics = colValStatistics[col.key];
		Iterator<String> colIter;
		NavigableSet<String> keys = statistics.descendingKeySet();
		// descendingKeySet walks keys high to low and its descendingIterator low to high. Example:
		// keys "a" and "b" give b,a for true and a,b for false.
		if (col.value) {
			colIter = keys.iterator();
		} else {
			colIter = statistics.descendingKeySet().descendingIterator();
		}
		
		while(colIter.hasNext()) {
			ArrayList<Integer> selections = statistics.get(colIter.next());
			// These lists are the index's own, and subRangeSort reorders them in place; their
			// contents stay the same.
			subRangeSort(selections, sortCols.subList(1, sortCols.size()));
			for (int i = 0; i < selections.size(); ++ i) {
				m.data[pointer] = data[selections.get(i)];
				// As in filter results, the key is the source row and the value its position here.
				m.rowIdxMapping.put(selections.get(i), pointer);
				pointer ++;
			}
		}
		m.refreshStatistics();
		return m;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (rowCount == 0) {
			return "empty";
		}
		append(sb, data[0]);
		for (int i = 1; i < rowCount; ++ i) {
			sb.append("\r\n");
			append(sb, data[i]);
		}
		
		return sb.toString();
	}
	
	// 二维排序算法
	private void subRangeSort(ArrayList<Integer> range, List<KV<Integer, Boolean>> subCols) {
		if (subCols.isEmpty()) {
			return;
		}
		KV<Integer, Boolean> col = subCols.get(0);
		// A fresh map per call, keyed by string form with null first, matching the column index
		// order.
		TreeMap<String, ArrayList<Integer>> subSort = new TreeMap<String, ArrayList<Integer>>(Comparator.nullsFirst(Comparator.naturalOrder()));
		for (int i = 0; i < range.size(); ++ i) {
			String key = Utils.toString(getCell(range.get(i), col.key));
			ArrayList<Integer> rows = subSort.get(key);
			if (rows == null) {
				subSort.put(key, (rows = new ArrayList<Integer>()));
			}
			rows.add(range.get(i));
		}
		
		Iterator<String> colIter;
		NavigableSet<String> keys = subSort.descendingKeySet();
		if (col.value) {
			colIter = keys.iterator();
		} else {
			colIter = subSort.descendingKeySet().descendingIterator();
		}
		range.clear();
		while(colIter.hasNext()) {
			ArrayList<Integer> selections = subSort.get(colIter.next());
			subRangeSort(selections, subCols.subList(1, subCols.size()));
			range.addAll(selections);
		}
	}
	
	/**
	 * Appends rowIdx under the cell's string key, creating the array slot and the column's map
	 * when needed.
	 */
	private void doValueStatistics(int rowIdx, int colIdx, Serializable cellVal) {
		expandStatistics(colIdx + 1);
		TreeMap<String, ArrayList<Integer>> statistics = initColStatistics(colIdx);
		ArrayList<Integer> rows = statistics.get(Utils.toString(cellVal));
		if (rows == null) {
			statistics.put(Utils.toString(cellVal), (rows = new ArrayList<Integer>()));
		}
		rows.add(rowIdx);
	}

	private TreeMap<String, ArrayList<Integer>> initColStatistics(int colIdx) {
		TreeMap<String, ArrayList<Integer>> statistics = colValStatistics[colIdx];
		if (statistics == null) {
			colValStatistics[colIdx] = statistics = 
					new TreeMap<String, ArrayList<Integer>>(new Comparator<String>() {

						@Override
						public int compare(String o1, String o2) {
							if (o1 == null && o2 != null) {
								return -1;
							}
							if (o1 != null && o2 == null) {
								return 1;
							}
							if (o1 == null && o2 == null) {
								return 0;
							}
							return o1.compareTo(o2);
						}
			});
		}
		return statistics;
	}

	private void append(StringBuilder sb, Serializable[] objects) {
		for (int i = 0; i < colCount; ++ i) {
			sb.append(i < objects.length ? String.valueOf(objects[i]) : "NaN").append('\t');
		}
	}

	/**
	 * Empty result shell: same column count, no rows, colCount empty index slots and indexing on.
	 * Its data keeps the constructor's default until rowCopy or the caller replaces it.
	 */
	private Matrix initCopyMatrix() {
		Matrix m = new Matrix();
		m.colCount = this.colCount;
		m.rowCount = 0;
		m.colValStatistics = new TreeMap[this.colCount];
		m.isInitIndex = true;
		return m;
	}

	private void doEqualSelect(Matrix m, HashSet<Integer> rowRecorder, int colIdx, Serializable value) {
		ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(value));
		rowCopy(selections, m, rowRecorder);
	}
	
	/**
	 * Takes every row whose key differs, in ascending row order; when value is absent from the
	 * index all rows qualify.
	 */
	private void doNotEqualSelect(Matrix m, HashSet<Integer> rowRecorder, int colIdx, Serializable value) {
		ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(value));
		ArrayList<Integer> others;
		HashSet<Integer> validator = new HashSet<>();
		if (selections == null || selections.isEmpty()) {
			others = new ArrayList<Integer>(this.rowCount);
		} else {
			others = new ArrayList<Integer>(this.rowCount - selections.size());
			validator.addAll(selections);
		}
		for (int i = 0; i < this.rowCount; ++ i) {
			if (!validator.contains(i)) {
				others.add(i);
			}
		}
		rowCopy(others, m, rowRecorder);
	}
	
	/**
	 * Walks keys strictly above value's string form. Example: keys "10","2","9" with value "2"
	 * select only rows under "9", since "10" sorts before "2".
	 */
	private void doGreaterSelect(Matrix m, HashSet<Integer> rowRecorder, int colIdx, Serializable value) {
		do {
			value = colValStatistics[colIdx].higherKey(Utils.toString(value));
			if (value == null) {
				return;
			}
			ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(value));
			rowCopy(selections, m, rowRecorder);
		} while(value != null);
	}
	
	/**
	 * Takes the key equal to value if present, then every lower key: all keys at or below value.
	 */
	private void doCeilingSelect(Matrix m, HashSet<Integer> rowRecorder, int colIdx, Serializable value) {
		do {
			if (colValStatistics[colIdx].containsKey(Utils.toString(value))) {
				ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(value));
				rowCopy(selections, m, rowRecorder);
			}
			value = colValStatistics[colIdx].lowerKey(Utils.toString(value));
		} while(value != null);
	}
	
	/**
	 * Walks keys strictly below value's string form, highest first.
	 */
	private void doLessSelect(Matrix m, HashSet<Integer> rowRecorder, int colIdx, Serializable value) {
		do {
			value = colValStatistics[colIdx].lowerKey(Utils.toString(value));
			if (value == null) {
				return;
			}
			ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(value));
			rowCopy(selections, m, rowRecorder);
		} while(value != null);
	}
	
	/**
	 * Takes the key equal to value if present, then every higher key: all keys at or above value.
	 */
	private void doFloorSelect(Matrix m, HashSet<Integer> rowRecorder, int colIdx, Serializable value) {
		do {
			if (colValStatistics[colIdx].containsKey(Utils.toString(value))) {
				ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(value));
				rowCopy(selections, m, rowRecorder);
			}
			value = colValStatistics[colIdx].higherKey(Utils.toString(value));
		} while(value != null);
	}
	
	/**
	 * Matches keys that contain value's string form anywhere; null keys are skipped, and value
	 * must not be null.
	 */
	private void doLikeSelect(Matrix m, HashSet<Integer> rowRecorder, int colIdx, Serializable value) {
		Iterator<String> iterator = colValStatistics[colIdx].keySet().iterator();
		while (iterator.hasNext()) {
			Serializable key = iterator.next();
			if (key != null && key.toString().indexOf(value.toString()) >= 0) {
				ArrayList<Integer> selections = colValStatistics[colIdx].get(Utils.toString(key));
				rowCopy(selections, m, rowRecorder);
			}
		}
	}
	
	private void expandStatistics(int newSize) {
		if (colValStatistics == null) {
			// The first allocation sizes the array to colCount, or 20 when no column exists yet.
			// After that it grows to 10 past the needed size.
			colValStatistics = new TreeMap[this.colCount == 0 ? 20 : this.colCount];
		} else {
			if (newSize <= colValStatistics.length) {
				return ;
			} else {
				TreeMap<String, ArrayList<Integer>>[] newColValStatistics = new TreeMap[newSize + 10];
				System.arraycopy(colValStatistics, 0, newColValStatistics, 0, colValStatistics.length);
				colValStatistics = newColValStatistics;
			}
		}
	}
	
	/**
	 * Row indexes of 5,000,000 or more throw MATRIX_ROW_SIZE_OVERFLOW. The data array grows 10,000
	 * rows at a time with the new slots null, and the shape grows to cover the cell.
	 */
	private void ensureSize(int rowIdx, int colIdx) {
		if (rowIdx >= 5000000) {
			throw new KDBizException(new ErrorCode("MATRIX_ROW_SIZE_OVERFLOW", String.valueOf(rowIdx)));
		}
		if (data.length <= rowIdx) {
			Serializable[][] newData = new Serializable[data.length + 10000][];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		if (rowCount <= rowIdx) {
			this.rowCount = rowIdx + 1;
		}
		if (colCount <= colIdx) {
			this.colCount = colIdx + 1;
		}
		
		// A null row gets colCount slots, or 20 while there is one column; a short row grows to 10
		// past colIdx. Example: writing column 3 of a zero-length row gives 13 slots.
		if (data[rowIdx] == null) {
			data[rowIdx] = new Serializable[this.colCount == 1 ? 20 : colCount];
		} else if (colIdx >= data[rowIdx].length) {
			Serializable[] newRow = new Serializable[colIdx + 10];
			System.arraycopy(data[rowIdx], 0, newRow, 0, data[rowIdx].length);
			data[rowIdx] = newRow;
		}
	}
	
	/**
	 * True only when the row slot exists, is allocated and is long enough for colIdx.
	 */
	private boolean checkRange(int rowIdx, int colIdx) {
		return checkRowRange(rowIdx) && data[rowIdx] != null && data[rowIdx].length > colIdx;
	}
	
	private boolean checkRowRange(int rowIdx) {
		return data.length > rowIdx;
	}
	
	/**
	 * With rowRecorder, only the source row indexes are recorded and m is untouched. Otherwise the
	 * rows are appended to m, sharing this matrix's row arrays, each mapped from source row to new
	 * position and indexed. Example: m with 3 rows and selections [7,9] gets source 7 at row 3 and
	 * 9 at row 4. Null selections add nothing.
	 */
	private void rowCopy(ArrayList<Integer> selections, Matrix m, HashSet<Integer> rowRecorder) {
		if (selections == null) {
			return;
		}
		if (rowRecorder != null) {
			rowRecorder.addAll(selections);
			return;
		}
		
		// m.data is reallocated on every call, so each matched key costs a copy of the rows
		// already taken.
		Serializable[][] newRows = new Serializable[m.rowCount + selections.size()][];
		System.arraycopy(m.data, 0, newRows, 0, m.rowCount);
		
		for (int i = m.rowCount; i < m.rowCount + selections.size(); ++ i) {
			int idx = selections.get(i - m.rowCount);
			newRows[i] = data[idx];
			m.rowIdxMapping.put(idx, i);
			for (int j = 0; j < this.colCount; ++ j) {
				m.doValueStatistics(i, j, getCell(idx, j));
			}
		}
		m.data = newRows;
		m.rowCount += selections.size();
	}
	
	/**
	 * Reads rows until isEOF, writing each value with setCell so the index is built along the way;
	 * colCount ends as the longest row's length.
	 */
	public static Matrix buildDemoMatrix(IFileRowDataSpliter rowSpliter) {
		Matrix m = new Matrix();
		int rowIdx = 0;
		while (!rowSpliter.isEOF()) {
			Serializable[] row = rowSpliter.splitAndGetNextRow();
			for (int colIdx = 0; colIdx < row.length; ++ colIdx) {
				m.setCell(rowIdx, colIdx, row[colIdx]);
			}
			rowIdx ++;
		}
		return m;
	}
	
	public static ObjectSerializer createJSONSerializer() {
		return new MatrixSerializer();
	}
	
	/**
	 * Writes a map of colCount, rowCount and rows through fastjson's MapSerializer; only the first
	 * rowCount row arrays go out, each as stored, and the index and rowIdxMapping are left out.
	 */
	private static class MatrixSerializer implements ObjectSerializer {

		@Override
		public void write(JSONSerializer writer, Object obj, Object fieldName, Type fieldType, int features)
				throws IOException {
			
			MapSerializer ms = new MapSerializer();
			
			Matrix m = (Matrix)obj;
			
			Serializable[][] datas = new Serializable[m.rowCount][];
			System.arraycopy(m.data, 0, datas, 0, m.rowCount);
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("colCount", m.colCount);
			map.put("rowCount", m.rowCount);
			map.put("rows", datas);
			
			ms.write(writer, map, fieldName, fieldType, features);
		}
		
	}
	
	/**
	 * buildDemoMatrix calls isEOF before each splitAndGetNextRow; each returned array is one row,
	 * filled from column 0.
	 */
	public interface IFileRowDataSpliter {
		boolean isEOF();
		Serializable[] splitAndGetNextRow(); 
	}

}

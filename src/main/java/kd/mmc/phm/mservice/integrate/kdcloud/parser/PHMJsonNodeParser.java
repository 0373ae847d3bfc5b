/*
 * Turns stored feature and table definitions (JSON strings plus a calculation-tree XML) into a
 * tree of ICalculator nodes. Both parseFromFeatureQueryDefine overloads pack their inputs into a
 * string map and delegate to parseFromFeatureQueryDefineByMap. For "cal" definitions,
 * getCalculator walks the tree recursively: it builds calculation-model nodes by reflection and
 * leaf nodes as Const, DBAccess or a structured query. parseFeatureNode builds a structured query
 * as one DBAccess per linked table, chains them with joins, and wraps the result in RowSelect,
 * Group and Sort, in that order. Change-parameter maps override stored values by key and turn the
 * affected node into a Const.
 */
package kd.mmc.phm.mservice.integrate.kdcloud.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.util.CalculationTreeNode;
import kd.mmc.phm.common.util.CalculationTreeUtils;
import kd.mmc.phm.common.util.CalculationUtils;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.mservice.model.KV;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.impl.AbstractCalculator;
import kd.mmc.phm.mservice.model.calculator.impl.Average;
import kd.mmc.phm.mservice.model.calculator.impl.Const;
import kd.mmc.phm.mservice.model.calculator.impl.Count;
import kd.mmc.phm.mservice.model.calculator.impl.DBAccess;
import kd.mmc.phm.mservice.model.calculator.impl.IGroupRowsResolver;
import kd.mmc.phm.mservice.model.calculator.impl.Max;
import kd.mmc.phm.mservice.model.calculator.impl.Min;
import kd.mmc.phm.mservice.model.calculator.impl.Sum;
import kd.mmc.phm.mservice.model.calculator.impl.group.Group;
import kd.mmc.phm.mservice.model.calculator.impl.join.InnerJoin;
import kd.mmc.phm.mservice.model.calculator.impl.join.LeftJoin;
import kd.mmc.phm.mservice.model.calculator.impl.join.RightJoin;
import kd.mmc.phm.mservice.model.calculator.impl.select.RowSelect;
import kd.mmc.phm.mservice.model.calculator.impl.sort.Sort;
import kd.mmc.phm.mservice.model.enums.CompareOperator;
import kd.mmc.phm.mservice.model.enums.VType;
import kd.mmc.phm.mservice.model.filter.CompareSetting;

/**
 * json 结构 解析类
 */
public class PHMJsonNodeParser {

	/**
	 * 从表格过滤条件解析计算节点
	 * @param componentId 表格构件id，不是设备表格构件id，一个设备表格构件对应多个普通表格构件
	 * @param storevalue_tag 控件元数据
	 * @return
	 */
	public static ICalculator parseFromDetailQueryDefine(String componentId, String storevalue_tag) {
		// The loop never reaches a second entry: it returns on the first one, and an empty map
		// falls through to the exception below. "isdefsql" must be present as a JSON boolean for
		// the cast to succeed.
		Map<String, Map<String, Object>> id_valueMap = (Map) JSONObject.parse(storevalue_tag);
		for (Map.Entry<String, Map<String, Object>> entry : id_valueMap.entrySet()) {
			Map<String, Object> nodeMap = entry.getValue();
			boolean isDefSql = (boolean) nodeMap.get("isdefsql");
			if (isDefSql) {
				String sql = (String) nodeMap.get("sql_tag");

				// For custom SQL, the database route comes from the main table of linkinfo_tag, so
				// that tag is required here too.
				return new DBAccess(componentId, new DBRoute(getDbKey(nodeMap)), sql);
			}
			return parseFeatureNode(componentId, nodeMap);
		}
		// Reached only when storevalue_tag parses to a map with no entries.
		throw new KDBizException(new ErrorCode("MODEL_PARSE_FAILED", "failed to parse feature model."));
	}
	/**
	  *  按属性值Map解析特征
	 * @param define 属性值Map
	 * @param changeParam 参数map
	 * @return 该特征对应的节点计算树
	 */
	public static  ICalculator parseFromFeatureQueryDefineByMap(Map<String,String> define, Map<String, Serializable> changeParam){

		// A null map is replaced with an empty one, so the containsKey calls below need no null
		// checks.
		if (changeParam == null) {
			changeParam = new HashMap<>(8);
		}
		String componentid = define.get("componentid");
		String valueType = define.get("valuetype");
		String storevalue_tag = define.get("storevalue_tag");
		String value_tag = define.get("value_tag");
		// For "cal", value_tag holds the per-node settings keyed by tree node id, and
		// storevalue_tag holds the tree XML.
		if (StringUtils.equals("cal", valueType)) {
			Map<String, Map<String, Object>> id_valueMap = (Map) JSONObject.parse(value_tag);
			CalculationTreeNode treeNode = CalculationTreeUtils.getTreeNodeByXml(storevalue_tag);
			String nodeId = treeNode.getId();
			String shortcomponentId=componentid;
			// Ids longer than 11 characters are cut to their first 11. For example,
			// "ABCDEFGHIJKLMNOP" becomes "ABCDEFGHIJK". getCalculator prefixes this to node ids to
			// name model instances.
			if(StringUtils.isNotEmpty(componentid) &&componentid.length()>11){
				shortcomponentId = componentid.substring(0,11);
			}
			ICalculator calculator = getCalculator(shortcomponentId, nodeId, treeNode, id_valueMap, changeParam);
			return calculator;
		} else if(StringUtils.equals("txt", valueType)||StringUtils.equals("f7", valueType)||StringUtils.equals("eigen", valueType)){
			// A change entry keyed by the component id replaces the stored text. The Const always
			// holds it as a string, with no numeric conversion.
			if(changeParam.containsKey(componentid)){
				value_tag = changeParam.get(componentid).toString();
			}
			ICalculator calculator = new Const(componentid, value_tag);
			return  calculator;
		}else if(StringUtils.equals("query",valueType)){
			Map<String, Map<String, Object>> id_valueMap = (Map<String, Map<String, Object>>) JSONObject.parse(storevalue_tag);
			// Only the first entry is read, and its key becomes the DBAccess id. An empty map
			// makes next() throw NoSuchElementException.
			Map.Entry<String, Map<String, Object>> e = id_valueMap.entrySet().iterator().next();
			String dbAccessId = e.getKey();
			Map<String, Object> nodeMap = e.getValue();
			boolean isdefsql = (boolean) nodeMap.get("isdefsql");
			// The override is checked before the SQL flag, so no database node is built when the
			// component id has a change value.
			if(changeParam.containsKey(componentid)){

				String changeValue = changeParam.get(componentid).toString();
				ICalculator calculator = new Const(componentid, changeValue);

				return calculator;
			}
			if (isdefsql) {
				String sql = (String) nodeMap.get("sql_tag");
				DBAccess d = new DBAccess(dbAccessId, new DBRoute(getDbKey(nodeMap)), sql);
				return d;
			}
			return parseFeatureNode(dbAccessId, nodeMap);
		}

		// Any other valuetype, including a missing one, ends here.
		throw new KDBizException(new ErrorCode("MODEL_PARSE_FAILED", "failed to parse feature model."));
	}



	/**
	 * Copies the four stored fields into a map and delegates with no change parameters.
	 */
	public static ICalculator parseFromFeatureQueryDefine(DynamicObject define) {
		String componentid = define.getString("componentid");
		String valueType =  define.getString("valuetype");
		String storevalue_tag = define.getString("storevalue_tag");
		String value_tag =  define.getString("value_tag");
		Map<String, String>  map = new HashMap<>();
		map.put("componentid",componentid);
		map.put("valuetype",valueType);
		map.put("storevalue_tag",storevalue_tag);
		map.put("value_tag",value_tag);
		return parseFromFeatureQueryDefineByMap(map,null);
	}
	/**
	 * Same delegation as the overload above, but the component id is supplied by the caller and
	 * the properties come from a plain map.
	 */
	public static ICalculator parseFromFeatureQueryDefine(String componentId, Map<String, Object> properties, Map<String, Serializable> changeParam) {
		if (changeParam == null) {
			changeParam = new HashMap<>(8);
		}
		String valueType = (String) properties.get("valuetype");
		String storevalue_tag = (String) properties.get("storevalue_tag");
		String value_tag = (String) properties.get("value_tag");
		Map<String,String>  map = DesignerUtils.newHashMapWithExpectedSize(4);
		map.put("componentid",componentId);
		map.put("valuetype",valueType);
		map.put("storevalue_tag",storevalue_tag);
		map.put("value_tag",value_tag);
		return parseFromFeatureQueryDefineByMap(map,changeParam);
	}

	
	/**
	 * 递归解析 nodeId 计算树 
	 * @param shortcomponentId 设备表格构件id 短的
	 * @param nodeId 节点id
	 * @param treeNode 计算树节点
	 * @param id_valueMap 节点计算信息map，id为 ICalculator 的ID
	 * @param changeMap
	 * @return 该特征对应的节点计算树
	 */
	private static ICalculator getCalculator(String shortcomponentId, String nodeId, CalculationTreeNode treeNode,
											 Map<String, Map<String, Object>> id_valueMap, Map<String, Serializable> changeMap) {
		// Every tree node id must have an entry in id_valueMap. The "type" value "A" marks a
		// calculation-model node, and any other value is a leaf.
		Map<String, Object> nodeMap = id_valueMap.get(nodeId);
		String nodeType = (String) nodeMap.get("type");
		if (nodeType.equals("A")) {
			// 参考“计算模型” 实体，使用开发预留方式实现
			String belong = nodeMap.get("belong") == null? "" :nodeMap.get("belong").toString();
			String modelId = nodeMap.get("model") == null? "" :nodeMap.get("model").toString();
			String ref = nodeMap.get("eigenid") == null? "" : nodeMap.get("eigenid").toString();
			// An override keyed by eigenid short-circuits the model lookup and all children.
			// Numeric text becomes a BigDecimal, so "12.5" gives BigDecimal 12.5, while "abc"
			// stays a string.
			if (changeMap.containsKey(ref)) {
				String changeValue = changeMap.get(ref).toString();
				Const c ;
				// 判断是否是数字格式，如果是，采用BigDecimal方式，否则是字符串格式
				if(CalculationUtils.isNumeric(changeValue)){
					c = new Const(nodeId, new BigDecimal(changeValue));
				}else{
					c = new Const(nodeId, changeValue);
				}
				return c;
			}
			QFilter[] qfilter = new QFilter[1];
			// A model id, when present, wins over the belong number, and it must parse as a long.
			if(StringUtils.isNotEmpty(modelId)){
				qfilter[0]=new QFilter("id", "=",Long.valueOf(modelId));
			}else{
				qfilter[0]=new QFilter("number", "=",belong);
			}

			DynamicObject calculation = BusinessDataServiceHelper.loadSingle("phm_calculationmodel", "id,implementclass", qfilter);
			if(calculation == null){
				throw new KDBizException(new ErrorCode("BizException",ResManager.loadKDString("计算模型实现类不能为空：treeNode:","PHMJsonNodeParser_0","mmc-phm-mservice") + JSONObject.toJSON(treeNode)));
			}
			String implementClass = calculation.get("implementclass") == null? "" : calculation.get("implementclass").toString();
			if (StringUtils.isEmpty(implementClass)) {
				throw new KDBizException(ResManager.loadKDString("计算模型实现类不能为空：treeNode:","PHMJsonNodeParser_0","mmc-phm-mservice") + JSONObject.toJSON(treeNode));
			}
			Class<?> clazz = null;
			try {
				// The class name is trimmed and loaded by reflection. The class needs a public
				// constructor taking a single String.
				clazz = Class.forName(implementClass.trim());
			} catch (ClassNotFoundException e) {
				throw new KDBizException(new ErrorCode("ClassNotFoundException","ClassNotFoundException" + implementClass + JSONObject.toJSON(treeNode)),e);

			}
			Class[] parameterTypes = {String.class};

			Constructor constructor = null;
			try {
				constructor = clazz.getConstructor(parameterTypes);
			} catch (NoSuchMethodException e) {
				throw new KDBizException(new ErrorCode("NoSuchMethodException","NoSuchMethodException"+ implementClass + JSONObject.toJSON(treeNode)),e);

			}
			// The instance id is the short component id followed by the node id. For example,
			// "ABCDEFGHIJK" and "n3" give "ABCDEFGHIJKn3".
			Object[] parameters = {shortcomponentId + nodeId};

			Object o = null;
			try {
				o = constructor.newInstance(parameters);
			} catch (IllegalAccessException e) {
				throw new KDBizException(new ErrorCode("IllegalAccessException","IllegalAccessException "+ implementClass + JSONObject.toJSON(treeNode)),e);

			} catch (InstantiationException e) {
				throw new KDBizException(new ErrorCode("InstantiationException","InstantiationException"+ implementClass + JSONObject.toJSON(treeNode)),e);

			} catch (InvocationTargetException e) {
				throw new KDBizException(new ErrorCode("InvocationTargetException","InvocationTargetException"+ implementClass + JSONObject.toJSON(treeNode)),e);
			}
			if (o instanceof AbstractCalculator) {
				AbstractCalculator calculator = (AbstractCalculator) o;
				// Children are built recursively in tree order and passed as the model's
				// parameters. For a childless node setParams is skipped, so the parameters set by
				// its constructor stay in place.
				List<CalculationTreeNode> childs = treeNode.getChilds();
				List<ICalculator> params = new ArrayList<>(childs.size());
				for (CalculationTreeNode child : childs) {
					String childId = child.getId();
					ICalculator childCalculator = getCalculator(shortcomponentId, childId, child, id_valueMap, changeMap);
					params.add(childCalculator);
				}
				if(!params.isEmpty()) {
					calculator.setParams(params.toArray(new ICalculator[] {}));
				}
				return calculator;
			} else {
				throw new KDBizException(o.getClass() + ResManager.loadKDString("不是 AbstractCalculator 类型","PHMJsonNodeParser_1","mmc-phm-mservice"));
			}
		}else {
			// For a leaf, setway "eigen" means the node holds a fixed value, taken from "eigen".
			String setway = (String) nodeMap.get("setway");
			if ("eigen".equals(setway)) {
				String eigen = (String) nodeMap.get("eigen");
				// isint and isflot must both be present, since toString is called on them.
				boolean isint = Boolean.parseBoolean(nodeMap.get("isint").toString());
				boolean isflot = Boolean.parseBoolean(nodeMap.get("isflot").toString());
				String ref = nodeMap.get("eigenid") == null? "" : nodeMap.get("eigenid").toString();
				if (changeMap.containsKey(ref)) {
					String changeValue = changeMap.get(ref).toString();
					Const c ;
					// 判断是否是数字格式，如果是，采用BigDecimal方式，否则是字符串格式
					if(CalculationUtils.isNumeric(changeValue)){
						c = new Const(nodeId, new BigDecimal(changeValue));
					}else{
						c = new Const(nodeId, changeValue);
					}
					return c;
				}
				Const c ;
				// 判断是否是数字格式，如果是，采用BigDecimal方式，否则是字符串格式
				if((isint || isflot)&&CalculationUtils.isNumeric(eigen)){
					c = new Const(nodeId, new BigDecimal(eigen));
				}else{
					c = new Const(nodeId, eigen);
				}
				return c;
			}
			// A data leaf: isdefsql defaults to false when absent. Overrides here are keyed by
			// "ref" rather than "eigenid".
			boolean isdefsql = nodeMap.get("isdefsql")==null?false:Boolean.parseBoolean(nodeMap.get("isdefsql").toString());
			String ref = nodeMap.get("ref") == null? "" : nodeMap.get("ref").toString();
			if (changeMap.containsKey(ref)) {
				String changeValue = changeMap.get(ref).toString();
				Const c ;
				// 判断是否是数字格式，如果是，采用BigDecimal方式，否则是字符串格式
				if(CalculationUtils.isNumeric(changeValue)){
					c = new Const(nodeId, new BigDecimal(changeValue));
				}else{
					c = new Const(nodeId, changeValue);
				}
				return c;
			}
			if (isdefsql) {
				String sql = (String) nodeMap.get("sql_tag");
				// Unlike model nodes, the node id is used as-is, without the component prefix.
				DBAccess d = new DBAccess(nodeId, new DBRoute(getDbKey(nodeMap)), sql);
				return d;
			}
			return parseFeatureNode(nodeId, nodeMap);
		}
	}
	 
	/**
	 * 生成黑匣子
	 * @param dbAccessId 表格id
	 * @param nodeMap 节点信息map
	 * @return 黑匣子
	 */
	private static ICalculator parseFeatureNode(String dbAccessId, Map<String, Object> nodeMap) {
		// termentry must be a JSON array, possibly empty, because its size is read unconditionally
		// below.
		JSONArray sqlFilters = (JSONArray) nodeMap.get("termentry");

		// params_tag and outputinfo_tag must both parse to non-null arrays of qualified column
		// names. Both are merged into cols the same way, so it makes no difference which variable
		// holds which.
		JSONArray outputCols = JSONArray.parseArray((String) nodeMap.get("params_tag"));

		JSONArray paramCols = JSONArray.parseArray((String) nodeMap.get("outputinfo_tag"));

		String json;

		json = (String) nodeMap.get("groupinfo_tag");
		// An empty or missing tag gives an empty collection, which lets groupWrapper and
		// sortWrapper return their input unchanged.
		Map<?, ?> groupColsMap = StringUtils.isEmpty(json)?new HashMap<>():JSON.parseObject(json, Map.class);

		json =  (String) nodeMap.get("orderinfo_tag");
		Map<?, ?> sortColsMap = StringUtils.isEmpty(json)?new HashMap<>():JSON.parseObject(json, Map.class);

		json =  (String) nodeMap.get("descinfo_tag");
		Set<?> descColsSet = StringUtils.isEmpty(json)?new HashSet<>():JSON.parseObject(json, Set.class);

		json =  (String) nodeMap.get("functioninfo_tag");
		Map<?, ?> agregateColsMap = StringUtils.isEmpty(json)?new HashMap<>():JSON.parseObject(json, Map.class);

		// cols gathers every qualified column ("alias.column") that any stage needs: output,
		// parameter, group, sort and filter fields, plus field-valued comparison targets.
		// buildNode later takes each table's share of it by alias prefix.
		HashSet<String> cols = new HashSet<>();
		if (Objects.isNull(outputCols)) {
			throw new KDBizException(new ErrorCode("NullPointerException",ResManager.loadKDString("NullPointerException 输出列为空，dbAccessId：","PHMJsonNodeParser_2","mmc-phm-mservice") + dbAccessId + ",nodeMap:" + JSONObject.toJSON(nodeMap)));
		}
		for (int i = 0; i < outputCols.size(); ++i) {
			cols.add(outputCols.getString(i));
		}
		if (Objects.isNull(paramCols)) {
			throw new KDBizException(new ErrorCode("NullPointerException",ResManager.loadKDString("NullPointerException 参数列为空，dbAccessId：","PHMJsonNodeParser_3","mmc-phm-mservice") + dbAccessId + ",nodeMap:" + JSONObject.toJSON(nodeMap)));
		}
		for (int i = 0; i < paramCols.size(); ++i) {
			cols.add(paramCols.getString(i));
		}

		if(Objects.nonNull(groupColsMap)) {
			for(Object field : groupColsMap.keySet()) {
				cols.add(String.valueOf(field));
			}
		}
		if(Objects.nonNull(sortColsMap)) {
			for(Object field : sortColsMap.keySet()) {
				cols.add(String.valueOf(field));
			}
		}

		// aliasMap maps each qualified column to its result alias. Every field used in filters,
		// groups, sorts and joins must be a key, because its alias is dereferenced directly.
		Map<String, String> aliasMap =  JSON.parseObject((String) nodeMap.get("nameinfo_tag"), Map.class);

		List<CompareSetting> settings = new ArrayList<>();
		// maskStr is a boolean expression over the placeholders @row0, @row1 and so on, one per
		// filter. For example, two filters where the first has leftterm 1 and linkterm "and" and
		// the second has rightterm 1 give " ( @row0 and @row1)".
		StringBuilder maskStr = new StringBuilder();
		for (int i = 0; i < sqlFilters.size(); i++) {
			JSONObject condition = sqlFilters.getJSONObject(i);
			String field = condition.getString("field");

			Integer leftCount = condition.getInteger("leftterm");
			Integer rightCount = condition.getInteger("rightterm");
			if (leftCount != null) {
				for (int j = 0; j < leftCount; ++j) {
					maskStr.append(" (");
				}
			}
			// The operator comes from "term", and the compared column is the uppercased alias of
			// the field.
			CompareSetting cs = new CompareSetting(CompareOperator.parseStr(condition.getString("term")), aliasMap.get(field).toUpperCase(), null);
			if("field".equalsIgnoreCase(condition.getString("valuetype"))) {
				// A field value names another column: compared under its alias, and selected too.
				cs.setVt(VType.TABLEFIELD);
				cs.setValue(aliasMap.get(condition.getString("value")).toUpperCase());
				cols.add(condition.getString("value"));
			} else {
				// Literal comparison values are uppercased too.
				cs.setValue(condition.getString("value").toUpperCase());
			}
			settings.add(cs);
			cols.add(field);
			maskStr.append(" @row").append(i);

			if (rightCount != null) {
				for (int j = 0; j < rightCount; ++j) {
					maskStr.append(')');
				}
			}

			// A link word follows every condition except the last, so the last condition's
			// linkterm is ignored.
			if (i < sqlFilters.size() - 1) {
				maskStr.append(' ').append(condition.getString("linkterm"));
			}
		}

		// 处理表关联
		TreeNode tableTreeRoot = (TreeNode) SerializationUtils.fromJsonString((String)nodeMap.get("linkinfo_tag"), TreeNode.class);
		TreeNode node = tableTreeRoot.getChildren().get(0);
		DBAccess mainTbl = buildNode(node, aliasMap, cols);
		// The main table takes the caller's id, so the outer node id names the base table. The
		// join, select, group and sort nodes get random UUIDs.
		mainTbl.setId(dbAccessId);
		ICalculator factor = buildTableRelations(cols, aliasMap, mainTbl, node);
		ICalculator ret;
		// 表关联之后需要增加过滤
		if (sqlFilters.size() == 0) {
			ret = factor;
		} else {
			ret = new RowSelect(UUID.randomUUID().toString(), maskStr.toString(), settings.toArray(new CompareSetting[] {}));
			ret.setParams(factor);
		}

		// Group is applied before Sort, so sorting works on the grouped rows.
		ret = groupWrapper(ret, agregateColsMap, groupColsMap, aliasMap);

		ret = sortWrapper(ret, sortColsMap, descColsSet, aliasMap);

		return ret;
	}

	/**
	 * 增加分组计算
	 * 
	 * @param rsCalc
	 * @param agregateCols
	 * @param groupCols
	 * @param aliasMap
	 * @return
	 */
	private static ICalculator groupWrapper(ICalculator rsCalc,  Map<?, ?> agregateCols,  Map<?, ?>  groupCols, Map<String, String> aliasMap) {
		// Aggregates without group columns still build a Group, with an empty group-column array.
		if (groupCols.isEmpty() && agregateCols.isEmpty()) {
			return rsCalc;
		}
		List<String> cols = new ArrayList<>();
		for (Object field : groupCols.keySet()) {
			// Group columns use the alias exactly as stored, while aggregate keys below are
			// uppercased.
			cols.add(aliasMap.get(field));
		}
		Map<String, IGroupRowsResolver> agregates = new HashMap<>();
		for (Map.Entry<?, ?> entry : agregateCols.entrySet()) {
			Object field = entry.getKey();
			Object value = entry.getValue();
			IGroupRowsResolver resolver;
			// The function name is matched case-insensitively; any other name raises
			// UNKNOWN_AGREGATE_FUNCTION.
			String func = String.valueOf(value).toUpperCase();
			if("AVG".equalsIgnoreCase(func)) {
				resolver = new Average("AVG");
			} else if("SUM".equalsIgnoreCase(func)) {
				resolver = new Sum("SUM");
			} else if("MIN".equalsIgnoreCase(func)) {
				resolver = new Min("MIN");
			} else if("MAX".equalsIgnoreCase(func)) {
				resolver = new Max("MAX");
			} else if("COUNT".equalsIgnoreCase(func)) {
				resolver = new Count("COUNT");
			} else {
				throw new KDBizException(new ErrorCode("UNKNOWN_AGREGATE_FUNCTION", func));
			}
			agregates.put(aliasMap.get(field).toUpperCase() , resolver );
		}

		Group group = new Group(UUID.randomUUID().toString(), agregates, cols.toArray(new String[] {}));
		group.setParams(rsCalc);
		return group;
	}

	/**
	 * 增加排序计算
	 * 
	 * @param rsCalc
	 * @param sortCols
	 * @param descCols
	 * @param aliasMap
	 * @return
	 */
	private static ICalculator sortWrapper(ICalculator rsCalc,  Map<?, ?> sortCols, Set<?> descCols,  Map<String, String> aliasMap) {
		if(sortCols.isEmpty()) {
			return rsCalc;
		}

		List<KV<String, Boolean>> cols = new ArrayList<>();
		List<KV<Integer, Object>> sortedFields = new ArrayList<>();
		for(Map.Entry<?, ?> entry : sortCols.entrySet()) {
			Object field = entry.getKey();
			Object value = entry.getValue();
			// Each sort value is the field's position and must parse as an int. For example,
			// {"t.a":2,"t.b":1} sorts by t.b first, then t.a.
			KV<Integer, Object> kv = new KV<Integer, Object>(Integer.parseInt(String.valueOf(value)), field);
			sortedFields.add(kv);
		}

		sortedFields.sort(new Comparator<KV<Integer, Object>>() {
			@Override
			public int compare(KV<Integer, Object> o1, KV<Integer, Object> o2) {
				return o1.key.compareTo(o2.key);
			}
		});

		for (int i = 0; i < sortedFields.size(); i++) {
			// The flag is true for ascending unless the field appears in descCols. For example,
			// t.b in the descending set gives (alias of t.b, false).
			KV<String, Boolean> pair = new KV<String, Boolean>(aliasMap.get(sortedFields.get(i).value), !descCols.contains(sortedFields.get(i).value));
			cols.add(pair);
		}
		Sort sort = new Sort(UUID.randomUUID().toString(), cols);
		sort.setParams(rsCalc);
		return sort;
	}

	/**
	 * 构造数据库访问节点
	 * 
	 * @param node
	 * @param aliasMap
	 * @param cols
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static DBAccess buildNode(TreeNode node, Map<String, String> aliasMap, HashSet<String> cols) {
		// The node's long number holds JSON with tablename, othername (the table alias) and an
		// optional dbkey.
		Map<String, String> detail = JSON.parseObject(node.getLongNumber(), Map.class);
		String tableName = detail.get("tablename");
		String tableAlias = detail.get("othername");
		// Anything from "@" onward is dropped, so "tbl@x" becomes "tbl".
		if(tableName.contains("@")) {
			tableName = tableName.split("@")[0];
		}
		// Without a dbkey the route defaults to "phm".
		String dbKey = detail.get("dbkey") == null?"phm":detail.get("dbkey");
		String[] fields = buildFields(aliasMap, cols, tableAlias);
		DBAccess table = new DBAccess(UUID.randomUUID().toString(), new DBRoute(dbKey), tableName, tableAlias, fields);
		return table;
	}

	/**
	 * 构造表列
	 * 
	 * @param aliasMap
	 * @param cols
	 * @param tableAlias
	 * @return
	 */
	private static String[] buildFields(Map<String, String> aliasMap, HashSet<String> cols, String tableAlias) {
		List<String> ret = new ArrayList<>();
		Iterator<String> iter =cols.iterator();
		StringBuilder buffer = new StringBuilder();
		while (iter.hasNext()) {
			String colName = iter.next();
			String[] parts = colName.split("\\.");
			// A column belongs to this table when its text before the first dot equals the table
			// alias. For example, "t1.fid" becomes "t1.fid AS <its alias>" for table t1. Order
			// follows HashSet iteration.
			if (!parts[0].equals(tableAlias)) {
				continue;
			}
			buffer.append(colName).append(" AS ").append(aliasMap.get(colName));
			ret.add(buffer.toString());
			buffer.setLength(0);
		}
		return ret.toArray(new String[] {});
	}

	/**
	 * 构造表关联
	 * 
	 * @param cols
	 * @param aliasMap
	 * @param parent
	 * @param root
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static ICalculator buildTableRelations(HashSet<String> cols, Map<String,String> aliasMap, DBAccess parent, TreeNode root) {
		// A table with no children is returned unjoined.
		if(root.getChildren() == null || root.getChildren().isEmpty()) {
			return parent;
		}
		ICalculator ret = parent;
		List<CompareSetting> settings = new ArrayList<CompareSetting>();
		// Children are joined left-deep: the first child joins the parent table, and each later
		// child joins the previous join result.
		for (TreeNode node : root.getChildren()) {
			Map<String, String> detail = JSON.parseObject(node.getLongNumber(), Map.class);
			DBAccess subTbl = buildNode(node, aliasMap, cols);
			// settings is reused across children; toArray copies it into a new array, so clearing
			// it does not affect joins already built.
			settings.clear();
			JSONArray conditions = JSONArray.parseArray(detail.get("tableentry"));
			for(int i = 0; i < conditions.size(); ++i) {
				JSONObject condition = conditions.getJSONObject(i);
				String srcField = condition.getString("linkfield");
				String targetField = condition.getString("mainfield");

				// Each condition requires the linkfield alias to equal the mainfield alias as a
				// column-to-column comparison.
				CompareSetting setting = new CompareSetting(CompareOperator.EQUAL, aliasMap.get(srcField).toUpperCase(), null);
				setting.setValue(aliasMap.get(targetField).toUpperCase());
				setting.setVt(VType.TABLEFIELD);
				settings.add(setting);
				// The linkfield column is added to the parent's select list and the mainfield
				// column to the child's, so the join keys are selected even when they are absent
				// from cols.
				parent.appendCol(srcField + " AS " + aliasMap.get(srcField));
				subTbl.appendCol(targetField + " AS " + aliasMap.get(targetField));
			}
			// The child's own subtree is joined first, and that whole result becomes the right
			// side of this join.
			ICalculator sub = buildTableRelations(cols, aliasMap, subTbl, node);
			// linktype is required; LEFT, RIGHT and INNER are matched case-insensitively, and any
			// other value raises UNKNOWN_TABLE_JOIN_TYPE.
			String lt = detail.get("linktype").toUpperCase();
			ICalculator join;
			if(lt.equalsIgnoreCase("LEFT")) {
				join = new LeftJoin(UUID.randomUUID().toString(), "", settings.toArray(new CompareSetting[] {}));
			} else if(lt.equalsIgnoreCase("RIGHT")) {
				join = new RightJoin(UUID.randomUUID().toString(), "", settings.toArray(new CompareSetting[] {}));
			} else if(lt.equalsIgnoreCase("INNER")) {
				join = new InnerJoin(UUID.randomUUID().toString(), "", settings.toArray(new CompareSetting[] {}));
			} else {
				throw new KDBizException(new ErrorCode("UNKNOWN_TABLE_JOIN_TYPE", lt));
			}
			if(ret == parent) {
				join.setParams(parent, sub);
			} else {
				join.setParams(ret, sub);
			}
			ret = join;
		}
		return ret;
	}
	/**
	 * 获取数据库key
	 * 
	 * @param value
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static String getDbKey(Map<String, Object> value) {
		// Reads the main table the same way parseFeatureNode does, as the first child of the link
		// tree's root. The key defaults to "phm" when dbkey is absent.
		String dbKey = "phm";
		TreeNode tableTreeRoot = (TreeNode) SerializationUtils
				.fromJsonString((String) value.get("linkinfo_tag"), TreeNode.class);
		TreeNode mainTableNode = tableTreeRoot.getChildren().get(0);
		Map<String, String> detail = JSON.parseObject(mainTableNode.getLongNumber(), Map.class);
		dbKey = detail.get("dbkey") == null?"phm":detail.get("dbkey");
		return dbKey;
	}


}

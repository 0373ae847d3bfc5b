/*
 * Turns a business model's stored design into runtime objects: buildNodes returns a map from
 * component id to ICalculator, and buildFilters returns a map from filter id to IFilterNode. For a
 * phm_bizmodel record, DesignerUtils.exists picks the source. It is either designer components
 * read through DesignerUtils.queryComponent, each with a data_tag JSON bag, or the
 * phm_bizmodel_eigen, phm_bizmodel_detail and phm_bizmodel_query entities read by the old*
 * methods. Both sources are handled the same way. Eigenvalue definitions go to PHMJsonNodeParser,
 * detail field sets yield a query calculator plus a "drilling-" keyed drill calculator, and
 * comparison sets become CompareSettings on typed filter nodes. The class holds no state; every
 * result goes into the map that the public method creates and returns.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.bizmodel.ValueTypeEnums;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.mservice.integrate.kdcloud.parser.PHMJsonNodeParser;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.IDynamicColumnAware;
import kd.mmc.phm.mservice.model.enums.CompareOperator;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.filter.IFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.AbstractFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.DateFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.DateTimeFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.DecimalFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.TextFilterNode;

/**
 * 构建业务模型的计算节点与筛选节点
 */
public class KDCloudModelBuilder {
	
	/**
	 * 构建明细Calculator
	 * 
	 * 扩展：如果存在固定列计算字段，会在这里进行处理
	 * 
	 * @param roots
	 * @param bizModel
	 */
	private static void buildDetailRoots(HashMap<String, ICalculator> roots, DynamicObject bizModel) {
		Object bizModelId = bizModel.getPkValue();
		// Reused for every row and cleared per component; holds {field_name,
		// field_configuration_tag} pairs for each field entry whose source is not query, later
		// attached as calculated columns.
		List<String[]> expressions = new ArrayList<String[]>();
		// try-with-resources closes the DataSet even when deserializing or parsing a row throws.
		try (DataSet dataSet = DesignerUtils.queryComponent(bizModelId, ComponentType.DETAIL)) {
			for (Row row : dataSet) {
				Map<String,Object> properties = SerializationUtils.fromJsonString(row.getString("data_tag"), HashMap.class);
				String fieldSetData = (String)properties.get("field_set_data_tag");
				// A detail component without a field set is skipped entirely, so it gets neither a
				// detail calculator nor a drill calculator.
				if(StringUtils.isBlank(fieldSetData)) {
					continue;
				}
				String componentId = row.getString("component");
				// The field set is deserialized against the phm_field_set entity type and only the
				// first resulting object is used.
				DynamicObject fieldSetDyObj = (DynamicObject) DynamicObjectSerializeUtil.deserialize(fieldSetData,
						EntityMetadataCache.getDataEntityType("phm_field_set"))[0];
				DynamicObjectCollection fieldEntryentity = fieldSetDyObj.getDynamicObjectCollection("field_entryentity");
				String storevalueTag = "";
				expressions.clear();
				// The first query-source entry with a non-blank configuration becomes the query
				// definition, later query entries are ignored, and every other entry becomes a
				// column; e.g. [query:cfgA, X:f1, query:cfgB] gives storevalueTag cfgA and one
				// column {X, f1}.
				for (DynamicObject dynamicObject : fieldEntryentity) {
					String source = dynamicObject.getString("field_source");
					String name =  dynamicObject.getString("field_name");
					String configuration = dynamicObject.getString("field_configuration_tag");
					if(StringUtils.equals("query", source)) {
						if(StringUtils.isBlank(storevalueTag)) {
							storevalueTag = configuration;
						}
						continue;
					} 
					expressions.add(new String[] {name, configuration});
				}
				//查询算子
				if (StringUtils.isNotBlank(storevalueTag)) {
					ICalculator calculator = PHMJsonNodeParser.parseFromDetailQueryDefine(componentId, storevalueTag);
					roots.put(componentId, calculator);
					if (!expressions.isEmpty() && calculator instanceof IDynamicColumnAware) {
						for (String[] expression : expressions) {
							((IDynamicColumnAware) calculator).addCalcColumn(expression[0],
									expression[1]);
						}
					}
				}

				//下钻设置
				DynamicObjectCollection drillingEntryentity = fieldSetDyObj.getDynamicObjectCollection("drilling_entryentity");
				// The drill calculator is keyed by "drilling-" plus the component id, the same id
				// addDetailFilter passes as the compare target of its drill filters.
				String commponentDrillid = "drilling-"+componentId;
				String drillingStorevalueTag = "";
				// Non-query drilling entries are skipped and the break stops at the first query
				// entry, so at most one drill calculator is built per component.
				for(DynamicObject drillingObj : drillingEntryentity) {
					String source = drillingObj.getString("drilling_source");
					if(!StringUtils.equals("query", source)) {
						continue;
					}
					if(StringUtils.isBlank(drillingStorevalueTag)) {
						drillingStorevalueTag = drillingObj.getString("drilling_configuration_tag");
					}
					ICalculator iCalculator = PHMJsonNodeParser.parseFromDetailQueryDefine(commponentDrillid, drillingStorevalueTag);
					roots.put(commponentDrillid, iCalculator);
					break;
				}
				
				
			}
		}
	}
	
	/**
	 * Same steps as buildDetailRoots, but field sets come from phm_bizmodel_detail records matched
	 * on bizmodelid, and the component id comes from their componentid field.
	 */
	private static void oldBuildDetailRoots(HashMap<String, ICalculator> roots, DynamicObject bizmodel) {
		QFilter dFilters[] = new QFilter[1];
		dFilters[0] = new QFilter("bizmodelid", "=", bizmodel.getPkValue());
		String properties = "field_set_data_tag,componentid";
		// Only field_set_data_tag and componentid are loaded, the two fields read below.
		DynamicObject bizModelDetails[] = BusinessDataServiceHelper.load("phm_bizmodel_detail", properties, dFilters);
		List<String[]> expressions = new ArrayList<String[]>();
		for (DynamicObject detailDyObj : bizModelDetails) {
			String field_set_data = detailDyObj.getString("field_set_data_tag");
			if(StringUtils.isBlank(field_set_data)) {
				continue;
			}
			Object[] phm_field_sets = DynamicObjectSerializeUtil.deserialize(field_set_data,
					EntityMetadataCache.getDataEntityType("phm_field_set"));
			DynamicObject fieldSetDyObj = (DynamicObject) phm_field_sets[0];
			DynamicObjectCollection dynamicObjectCollection = fieldSetDyObj
					.getDynamicObjectCollection("field_entryentity");
			String componentid = detailDyObj.getString("componentid");	
			String storevalueTag = "";
			// Cleared per record so columns from one detail never leak into the next calculator.
			expressions.clear();
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				String source = dynamicObject.getString("field_source");
				String name =  dynamicObject.getString("field_name");
				String configuration = dynamicObject.getString("field_configuration_tag");
				if(StringUtils.equals("query", source)) {
					if(StringUtils.isBlank(storevalueTag)) {
						storevalueTag = configuration;
					}
					continue;
				} 
				expressions.add(new String[] {name, configuration});
			}
			//明细查询算子
			if (StringUtils.isNotBlank(storevalueTag)) {
				ICalculator calculator = PHMJsonNodeParser.parseFromDetailQueryDefine(componentid, storevalueTag);
				roots.put(componentid, calculator);
				
				if (!expressions.isEmpty() && calculator instanceof IDynamicColumnAware) {
					for (String[] expression : expressions) {
						((IDynamicColumnAware) calculator).addCalcColumn(expression[0],
								expression[1]);
					}
				}
			}
			//下钻查询算子
			String commponentDrillid = "drilling-"+componentid;
			// Only the first query-source drilling entry is parsed, under the key "drilling-" plus
			// componentid.
			DynamicObjectCollection drillingEntryentity = fieldSetDyObj.getDynamicObjectCollection("drilling_entryentity");
			String drillingStorevalueTag = "";
			for(DynamicObject drillingObj : drillingEntryentity) {
				String source = drillingObj.getString("drilling_source");
				if(!StringUtils.equals("query", source)) {
					continue;
				}
				if(StringUtils.isBlank(drillingStorevalueTag)) {
					drillingStorevalueTag = drillingObj.getString("drilling_configuration_tag");
				}
				ICalculator iCalculator = PHMJsonNodeParser.parseFromDetailQueryDefine(commponentDrillid, drillingStorevalueTag);
				roots.put(commponentDrillid, iCalculator);
				break;
			}
			
		}
	}
	
	/**
	 * 构建计算节点
	 * @param bizModel
	 * @param type	phm_bizmodel 或 phm_eigenvalue
	 * @param changeMap
	 * @return 组件id与计算节点的映射
	 */
	public static HashMap<String, ICalculator> buildNodes(DynamicObject bizModel, String type, Map<String, Serializable> changeMap) {
		HashMap<String, ICalculator> roots = new HashMap<>(16);
		// Any type other than phm_bizmodel or phm_eigenvalue returns an empty map.
		if("phm_bizmodel".equals(type)) {
			// Eigenvalue roots go in before detail roots; if ids ever collided, the later put
			// would replace the earlier calculator.
			if (DesignerUtils.exists(bizModel.getPkValue())) {
				// A null changeMap selects the overload that passes null to the parser; otherwise
				// the map reaches every eigenvalue component's parse call.
				if(Objects.isNull(changeMap)) {
					buildEigenRoots(roots, bizModel);
				} else {
					buildEigenRoots(roots, bizModel, changeMap);
				}
				buildDetailRoots(roots, bizModel);
			} else {
				// Records with no designer components fall back to the older per-entity tables.
				oldBuildEigenRoots(roots, bizModel);
				oldBuildDetailRoots(roots, bizModel);
			}
		} else if("phm_eigenvalue".equals(type)) {
			buildEigenValueRoots(roots, bizModel);
		}
		return roots;
	}
	
	/**
	 * 构建一个指标计算的nodes
	 *
	 * @param roots
	 * @param eigenvalue
	 */
	private static void buildEigenValueRoots(HashMap<String, ICalculator> roots, DynamicObject eigenvalue) {
		// Rows of the phm_eigenvalue record's entryentity; only rows whose valuetype equals
		// ValueTypeEnums.QUERY produce calculators, and others are ignored.
		DynamicObjectCollection collection = eigenvalue.getDynamicObjectCollection("entryentity");
		
		for (DynamicObject dynamicObject : collection) {
			String valueType = dynamicObject.getString("valuetype");
			if (ValueTypeEnums.QUERY.getValue().equals(valueType)) {
				// Builds the four properties the map-based parser reads; null is passed as the
				// change map.
				Map<String, String> properties = Maps.newHashMapWithExpectedSize(4);
				// The entry row's own primary key serves as component id, so here roots is keyed
				// by entry ids.
				String componentId = dynamicObject.getPkValue().toString();
				properties.put("componentid", componentId);
				properties.put("valuetype", valueType);
				properties.put("storevalue_tag", dynamicObject.getString("storevalue_tag"));
				properties.put("value_tag", dynamicObject.getString("value_tag"));
				ICalculator calc = PHMJsonNodeParser.parseFromFeatureQueryDefineByMap(properties, null);
				roots.put(componentId, calc);
			}
		}
	}
	
	private static void buildEigenRoots(HashMap<String, ICalculator> roots, DynamicObject bizModel) {
		Object bizModelId = bizModel.getPkValue();
		// Each eigenvalue component's data_tag JSON is parsed with no change parameters; the
		// component id is the map key.
		try (DataSet dataSet = DesignerUtils.queryComponent(bizModelId, ComponentType.EIGENVALUE)) {
			for (Row row : dataSet) {
				String componentId = row.getString("component");
				Map<String,Object> properties = SerializationUtils.fromJsonString(row.getString("data_tag"), HashMap.class);
				ICalculator calc = PHMJsonNodeParser.parseFromFeatureQueryDefine(componentId, properties, null);
				roots.put(componentId, calc);
			}
		}
	}
	
	private static void buildEigenRoots(HashMap<String, ICalculator> roots, DynamicObject bizModel, Map<String, Serializable> changeParam) {
		Object bizModelId = bizModel.getPkValue();
		// Identical to the two-argument overload except that changeParam is handed to the parser
		// for every component.
		try (DataSet dataSet = DesignerUtils.queryComponent(bizModelId, ComponentType.EIGENVALUE)) {
			for (Row row : dataSet) {
				String componentId = row.getString("component");
				Map<String,Object> properties = SerializationUtils.fromJsonString(row.getString("data_tag"), HashMap.class);
				ICalculator calc = PHMJsonNodeParser.parseFromFeatureQueryDefine(componentId, properties, changeParam);
				roots.put(componentId, calc);
			}
		}
	}
	
	private static void oldBuildEigenRoots(HashMap<String, ICalculator> roots, DynamicObject bizmodel) {
		// Fields loaded from phm_bizmodel_eigen; the parser receives the whole record rather than
		// a property map.
		String selects = "id,storevalue,valuetype,storevalue_tag,value,value_tag,componentid";
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("bizmodelid","=", bizmodel.getPkValue());
		DynamicObject[] storeeigenvalues  = BusinessDataServiceHelper.load("phm_bizmodel_eigen", selects, filters);
		for(DynamicObject storeeigenvalue : storeeigenvalues) {
			String componentid = storeeigenvalue.getString("componentid");
			
			ICalculator calc = PHMJsonNodeParser.parseFromFeatureQueryDefine(storeeigenvalue);
			roots.put(componentid, calc);
		}
	}
	
	/**
	 * Query filters are built first and keyed by component id; drill filters follow and are keyed
	 * by "drilling-<componentId>\0<RELATION>", so the two groups do not share keys.
	 */
	public static HashMap<String, IFilterNode> buildFilters(DynamicObject model, String type) {
		HashMap<String, IFilterNode> queryFilters = new HashMap<String, IFilterNode>();
		Object pkValue = model.getPkValue();
		// Same designer-versus-old-table switch as buildNodes uses for phm_bizmodel.
		if(DesignerUtils.exists(pkValue)) {
			buildQueryFilters(queryFilters, pkValue);
			buildDetailFilter(queryFilters, pkValue);
		} else {
			oldBuildQueryFilters(queryFilters, pkValue);
			oldBuildDetailFilter(queryFilters, pkValue);
		}
		return queryFilters;
	}
	
	/* 构建明细数据下钻值筛选条件*/
	private static void buildDetailFilter(HashMap<String, IFilterNode> queryFilters, Object bizModelId) {
		// Reads each detail component's field set from its data_tag and hands any non-blank one to
		// addDetailFilter.
		try (DataSet dataSet = DesignerUtils.queryComponent(bizModelId, ComponentType.DETAIL)) {
			for (Row row : dataSet) {
				String componentId = row.getString("component");
				Map<String,Object> properties = SerializationUtils.fromJsonString(row.getString("data_tag"), HashMap.class);
				String dataJson = (String) properties.get("field_set_data_tag");
				if (StringUtils.isBlank(dataJson)) {
					continue;
				}
				addDetailFilter(queryFilters, componentId, dataJson);
			}
		}
	}
	
	/**
	 * 构建明细数据下钻值筛选条件（老方法-做兼容处理）.
	 *
	 * @param queryFilters
	 * @param bizModelId
	 */
	private static void oldBuildDetailFilter(HashMap<String, IFilterNode> queryFilters, Object bizModelId) {
		QFilter[] dFilters = new QFilter[1];
		dFilters[0] = new QFilter("bizmodelid", "=", bizModelId);
		String properties = "field_set_data_tag,componentid";
		// Loads only the field set and component id of each phm_bizmodel_detail record belonging
		// to the model.
		DynamicObject detailDyObjs[] = BusinessDataServiceHelper.load("phm_bizmodel_detail", properties, dFilters);
		
		for (DynamicObject detailDyObj : detailDyObjs) {
			// 构建筛选条件
			String componentId = detailDyObj.getString("componentid");
			String dataJson = detailDyObj.getString("field_set_data_tag");
			if (StringUtils.isBlank(dataJson)) {
				continue;
			}
			addDetailFilter(queryFilters, componentId, dataJson);
		}
	}
	
	/**
	 * Builds one TextFilterNode per drilling relation. E.g. component c1 with alias "Order No" and
	 * relation "BillNo" gives filterMap {"OrderNo" -> "billno"}, node id "drilling-c1\0BILLNO",
	 * and EQUAL on field "OrderNo" against node "drilling-c1".
	 */
	private static void addDetailFilter(HashMap<String, IFilterNode> queryFilters, String componentId, String dataJson) {
		Object[] fieldSets = DynamicObjectSerializeUtil.deserialize(dataJson,
				EntityMetadataCache.getDataEntityType("phm_field_set"));
		DynamicObject fieldSetData = (DynamicObject) fieldSets[0];
		
		DynamicObjectCollection drillingEntryentity = fieldSetData.getDynamicObjectCollection("drilling_entryentity");
		// Keys are drilling_alias with all whitespace removed, values are drilling_relation
		// lowercased; an alias that repeats keeps the relation put last.
		Map<String, String> filterMap = new HashMap<>(16);
		for (DynamicObject drillingObj : drillingEntryentity) {
			String relationField = drillingObj.getString("drilling_relation");
			// Entries without a relation field produce no filter.
			if (StringUtils.isNotBlank(relationField)) {
				String filterFiled = drillingObj.getString("drilling_alias");
				filterMap.put(filterFiled.replaceAll("\\s*", ""), relationField.toLowerCase());
			}
		}

		// 下钻数据根据字段设置作为筛选条件
		for (Map.Entry<String, String> entry : filterMap.entrySet()) {
			String drillingId = "drilling-" + componentId;
			// The relation is uppercased again for the id, and the NUL character separates it from
			// the drill id.
			String drillingIdFilterId = drillingId + "\0" + entry.getValue().toUpperCase();
			AbstractFilterNode node = new TextFilterNode(drillingIdFilterId);

			// The alias is the field compared, and the drill calculator id is the target node.
			CompareSetting compareSetting = new CompareSetting(CompareOperator.EQUAL, entry.getKey(), drillingId);
			CompareSetting[] compareSettings = new CompareSetting[] { compareSetting };
			node.setApplySettings(compareSettings);

			queryFilters.put(drillingIdFilterId, node);

		}
	}
	
	/** 构建查询算子筛选值.*/
	private static void buildQueryFilters(HashMap<String, IFilterNode> queryFilters, Object bizModelId) {
		try (DataSet dataSet = DesignerUtils.queryComponent(bizModelId, ComponentType.QUERY)) {
			// Reused across rows; cleared before each component and copied out by toArray, so each
			// node receives its own array.
			List<CompareSetting> compareSettings = new ArrayList<>();
			for (Row row : dataSet) {
				String componentId = row.getString("component");
				Map<String,Object> properties = SerializationUtils.fromJsonString(row.getString("data_tag"), HashMap.class);
				String compareData = (String) properties.get("comparison_data_tag");
				// Components with no comparison data, or an empty comparison map, get no filter
				// node.
				if (StringUtils.isBlank(compareData)) {
					continue;
				}
				Map<String, String> compareDataMap = SerializationUtils.fromJsonString(compareData, HashMap.class);
				if (compareDataMap.isEmpty()) {
					continue;
				}
				String valueType = (String) properties.get("value_type");
				
				AbstractFilterNode filterNode;
				
				// value_type chooses the node class: number gives decimal, date gives date,
				// datetime gives date-time, and character or anything else gives text.
				switch (valueType) {
				case "number":
					filterNode = new DecimalFilterNode(componentId);
					break;
				case "date":
					filterNode = new DateFilterNode(componentId);
					break;
				case "datetime":
					filterNode = new DateTimeFilterNode(componentId);
					break;
				case "character":
				default:
					filterNode = new TextFilterNode(componentId);
					break;
				}

				compareSettings.clear();
				for (Map.Entry<String, String> entry : compareDataMap.entrySet()) {
					String key = entry.getKey();
					String filterField = "";
					String type = "";
					String targeNodeId = "";

					// Each map value is a serialized phm_comparison_set; only the first
					// deserialized object is read.
					Object[] comparisonSets = DynamicObjectSerializeUtil.deserialize(entry.getValue(),
							EntityMetadataCache.getDataEntityType("phm_comparison_set"));
					DynamicObject comparisonSet = (DynamicObject) comparisonSets[0];

					DynamicObjectCollection entryentity = comparisonSet.getDynamicObjectCollection("entryentity");

					// 获取筛选字段
					if (StringUtils.contains(key, "detail")) {
						targeNodeId = key;// 明细数据筛选字段为数据下钻所获取字段（子表字段）
						for (DynamicObject entryData : entryentity) {
							type = entryData.getString("type");
							if (StringUtils.isNotBlank(type)) {
								filterField = entryData.getString("name");
								break;
							}
						}

					} else if (StringUtils.contains(key, "param")) {
						// For a param key, the first typed entry supplies the field (alias, or
						// name when alias is empty, uppercased) and the target node from its
						// nodeid.
						for (DynamicObject entryData : entryentity) {
							type = entryData.getString("type");
							if (StringUtils.isNotBlank(type)) {
								filterField = entryData.getString("alias");
								if(StringUtils.isEmpty(filterField)) {
									filterField = entryData.getString("name");
								}
								filterField = filterField.toUpperCase();
								targeNodeId = entryData.getString("nodeid");
								break;
							}
						}
					}

					// 构造比较关系
					CompareSetting compareSetting;
					// Operator mapping: large_than to GREATER, less_than to LESS, large_equals to
					// FLOOR, less_equals to CEILING, like to LIKE. An empty type, as left when the
					// key matches neither branch, falls to EQUAL with an empty field and target.
					switch (type) {
					case "large_than":
						compareSetting = new CompareSetting(CompareOperator.GREATER, filterField, targeNodeId);
						break;
					case "less_than":
						compareSetting = new CompareSetting(CompareOperator.LESS, filterField, targeNodeId);
						break;
					case "large_equals":
						compareSetting = new CompareSetting(CompareOperator.FLOOR, filterField, targeNodeId);
						break;
					case "less_equals":
						compareSetting = new CompareSetting(CompareOperator.CEILING, filterField, targeNodeId);
						break;
					case "like":
						compareSetting = new CompareSetting(CompareOperator.LIKE, filterField, targeNodeId);
						break;
					case "equals":
					default:
						compareSetting = new CompareSetting(CompareOperator.EQUAL, filterField, targeNodeId);
						break;
					}
					compareSettings.add(compareSetting);
				}

				filterNode.setApplySettings(compareSettings.toArray(new CompareSetting[0]));
				// A later row with the same component id would replace the node stored earlier.
				queryFilters.put(componentId, filterNode);
			}
		}
	}
	
	private static void oldBuildQueryFilters(HashMap<String, IFilterNode> queryFilters, Object bizModelId) {
		QFilter[] filters = new QFilter[1];
		// 构造（查询）过滤条件
		filters[0] = new QFilter("bizmodelid", "=", bizModelId);
		// The old path reads plain query rows of phm_bizmodel_query matched on bizmodelid.
		String selectFields = "id, componentid, value_type, comparison_type, comparison_data_tag";
		DynamicObjectCollection queryDyObjs = QueryServiceHelper.query("phm_bizmodel_query", selectFields, filters);
		List<CompareSetting> compareSettings = new ArrayList<>();

		for (DynamicObject queryDyObj : queryDyObjs) {
			String componentId = queryDyObj.getString("componentid");

			String compareData = queryDyObj.getString("comparison_data_tag");
			if (StringUtils.isBlank(compareData)) {
				continue;
			}
			Map<String, String> compareDataMap = SerializationUtils.fromJsonString(compareData, HashMap.class);
			if (compareDataMap.isEmpty()) {
				continue;
			}
			// 根据不同的值类型，创建不同的计算过滤节点

			String valueType = queryDyObj.getString("value_type");
			// Same value_type to node-class choice as buildQueryFilters.
			AbstractFilterNode filterNode;
			switch (valueType) {
			case "number":
				filterNode = new DecimalFilterNode(componentId);
				break;
			case "date":
				filterNode = new DateFilterNode(componentId);
				break;
			case "datetime":
				filterNode = new DateTimeFilterNode(componentId);
				break;
			case "character":
			default:
				filterNode = new TextFilterNode(componentId);
				break;
			}

			compareSettings.clear();
			for (Map.Entry<String, String> entry : compareDataMap.entrySet()) {
				String key = entry.getKey();

				Object[] comparisonSets = DynamicObjectSerializeUtil.deserialize(entry.getValue(),
						EntityMetadataCache.getDataEntityType("phm_comparison_set"));
				DynamicObject comparisonSet = (DynamicObject) comparisonSets[0];
				DynamicObjectCollection entryentity = comparisonSet.getDynamicObjectCollection("entryentity");

				// Detail keys: the first entry with a non-blank type gives the field name, and the
				// key itself is the target node.
				if (StringUtils.contains(key, "detail")) {
					String filterFiled = "";
					String type = "";
					for (DynamicObject entryData : entryentity) {
						type = entryData.getString("type");
						if (!StringUtils.isNotBlank(type)) {
							continue;
						}
						// 明细数据筛选字段为数据下钻所获取字段（子表字段）
						filterFiled = entryData.getString("name");
						break;
					}
					CompareSetting compareSetting;
					// Same operator mapping as the designer path; an entryentity with no typed
					// entry leaves the field empty.
					switch (type) {
					case "large_than":
						compareSetting = new CompareSetting(CompareOperator.GREATER, filterFiled, key);
						break;
					case "less_than":
						compareSetting = new CompareSetting(CompareOperator.LESS, filterFiled, key);
						break;
					case "large_equals":
						compareSetting = new CompareSetting(CompareOperator.FLOOR, filterFiled, key);
						break;
					case "less_equals":
						compareSetting = new CompareSetting(CompareOperator.CEILING, filterFiled, key);
						break;
					case "like":
						compareSetting = new CompareSetting(CompareOperator.LIKE, filterFiled, key);
						break;
					case "equals":
					default:
						compareSetting = new CompareSetting(CompareOperator.EQUAL, filterFiled, key);
						break;
					}
					compareSettings.add(compareSetting);
				} else if (StringUtils.contains(key, "param")) {
					String filterField = "";
					String type = "";
					String targeNodeId = "";
					for (DynamicObject entryData : entryentity) {
						type = entryData.getString("type");
						if (!StringUtils.isNotBlank(type)) {
							continue;
						}
						filterField = entryData.getString("alias");
						if(StringUtils.isEmpty(filterField)) {
							filterField = entryData.getString("name");
						}
						
						filterField = filterField.toUpperCase();
						targeNodeId = entryData.getString("nodeid");
						break;
					}
					CompareSetting compareSetting;
					switch (type) {
					case "large_than":
						compareSetting = new CompareSetting(CompareOperator.GREATER, filterField, targeNodeId);
						break;
					case "less_than":
						compareSetting = new CompareSetting(CompareOperator.LESS, filterField, targeNodeId);
						break;
					case "large_equals":
						compareSetting = new CompareSetting(CompareOperator.FLOOR, filterField, targeNodeId);
						break;
					case "less_equals":
						compareSetting = new CompareSetting(CompareOperator.CEILING, filterField, targeNodeId);
						break;
					case "like":
						compareSetting = new CompareSetting(CompareOperator.LIKE, filterField, targeNodeId);
						break;
					case "equals":
					default:
						compareSetting = new CompareSetting(CompareOperator.EQUAL, filterField, targeNodeId);
						break;
					}
					compareSettings.add(compareSetting);
				}
			}
			// Unlike buildQueryFilters, keys matching neither detail nor param add no setting
			// here, so a node can be stored with an empty settings array.
			filterNode.setApplySettings(compareSettings.toArray(new CompareSetting[0]));
			queryFilters.put(componentId, filterNode);
		}
	}

}

/*
 * Holds the names the calculation service uses: its service name and database route, the physical
 * column names of the resource registration table and its entry rows, and entity and field keys
 * grouped by form in nested classes. It also has helpers that build dot-joined string keys. Every
 * member is static and the nested classes hold no state, so callers read the constants directly.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import kd.bos.db.DBRoute;

public class KDCloudMetaConsts {
	public final static String INIT_SERVICE_NAME= "mmc-phm-calc-service";
	/**
	 * DB_ROUTE and DB_ROUTE_KEY both carry "scm"; if only one is changed, code using the route
	 * object and code using the plain key will target different databases.
	 */
	public final static DBRoute DB_ROUTE = new DBRoute("scm");
	public final static String CALC_PLAN="phm_plan";
	
	public final static String DB_ROUTE_KEY = "scm";
	
	/**
	 * The column names are kept as an ordered array, and any use that matches values to columns by
	 * index depends on this order.
	 */
	public final static String[] RES_REGIST_TABLE_COLS = new String[] {
			"FID",
			"FINSTID",
			"FINSTIP",
			"FINSTINFO",
			"FLASTACCTIME"
	};
	
	/**
	 * Entry-row column names, ordered in the same positional way as the header array above.
	 */
	public final static String[] RES_REGIST_TABLE_ENTRY_COLS = new String[] {
			"FMODELID",
			"FMODELNAME",
			"FCREATETIME"
	};
	
	public static class Metas{
		// 服务注册
		public final static String RES_REGIST_META = "phm_calc_resregist";
		// 模型
		public final static String PHM_BIZ_MODEL = "phm_bizmodel";
		// 模型组件
		public final static String PHM_COMP_MODEL = "phm_componentlibrary";
		// 模型特征
		public final static String PHM_FEATURE_MODEL = "phm_eigenvalue";
		public final static String PHM_CALCULATOR = "phm_calculationmodel";
		// 模型运行记录
		public final static String PHM_CALC_LOG = "phm_bizmodel_calclog";
		// 模型计算快照
		public final static String PHM_SNAPSHOT = "bizmodelsnapshot";
	}
	
	public static class ResRegistMetas{
		public final static String ENTRYS = "calc_res_regist_entry";
		
		// 算法中心ID
		public final static String INSTID = "instid";
		public final static String INSTIP = "instip";
		public final static String INSTINFO = "instinfo";
		public final static String LASTACCTIME = "lastacctime";
		public final static String MQTAG = "mqtag";
		
		// 模型ID
		public final static String Entry_MODELID = "resmodelid";
		// 模型名称
		public final static String Entry_MODELNAME = "resmodelname";
		// 模型注册时间
		public final static String Entry_CREATETIME = "createtime";
	}

	public static class BizModelMetas {
		public final static String ID = "id";
		public final static String NAME = "name";
		public final static String CONTENT = "content";
	}

	/**
	 * Four fields come in pairs whose second key is the first plus "_tag" (modelcontent,
	 * filtercontent, snapshot, datas). Each pair is written out literally and not derived, so both
	 * spellings must be kept in step.
	 */
	public static class SnapshotMetas{
		public final static String ID = "id";
		public final static String RESID = "resourceid";
		public final static String USERID = "userid";
		public final static String RESVERSION = "version";
		public final static String SAVETIME = "savetime";
		public final static String MODELCONTENT = "modelcontent";
		public final static String MODELCONTENT_TAG = "modelcontent_tag";
		public final static String FILTERCONTENT = "filtercontent";
		public final static String FILTERCONTENT_TAG = "filtercontent_tag";
		public final static String ENTRYS = "dataentry";
		public final static String SNAPSHOTCONTENT = "snapshot";
		public final static String SNAPSHOTCONTENT_TAG = "snapshot_tag";

		public final static String Entry_NODEID = "nodeid";
		public final static String Entry_SQL = "sql";
		public final static String Entry_DATAS = "datas";
		public final static String Entry_DATAS_TAG = "datas_tag";
	}

    public static class BizModelCalcLogMetas {
        public final static String ENTRYS = "entryentity";

        public final static String BIZMODEL = "bizmodel";
        public final static String CALCID = "calcid";
        public final static String STARTTIME = "start_time";
        public final static String FINISHTIME = "end_time";
        public final static String TIMECOST = "count_time";
        public final static String CALCSTATUS = "status";
        public final static String PREOGRESS = "progress";
        /**
         * INITDETAIL is the "_tag" key and INITDETAIL_SHORT the bare one; ENTRY_DETAIL and
         * ENTRY_DETAIL_SHORT below split the same way.
         */
        public final static String INITDETAIL_SHORT = "initdetail";
        public final static String INITDETAIL = "initdetail_tag";
        
        public final static String ENTRY_NODENAME = "nodename";
        public final static String ENTRY_STARTTIME = "entry_starttime";
        public final static String ENTRY_FINISHTIME = "entry_endtime";
        public final static String ENTRY_TIMECOST = "entry_counttime";
        public final static String ENTRY_CALCSTATUS = "entry_status";
        public final static String ENTRY_DETAIL_SHORT = "detail";
        public final static String ENTRY_DETAIL = "detail_tag";
        public final static String ENTRY_STEPSEQ = "stepseq";
    }

	/**
	 * Short keys are reused across object kinds: "cn", "id" and "vt" serve both filters and nodes,
	 * and "v" serves filter and compare-setting values. A key is therefore unique only within one
	 * kind of object.
	 */
	public static class RuntimeDataMetas{
		public final static String SNAPSHOTCREATEPROGRESS = "sscp";
		public final static String SNAPSHOTCREATEFAILEDMSG = "sscf";
		public final static String ISEXISTSNAPSHOT = "ies";

		public final static String FILTER_CLASSNAME = "cn";
		public final static String FILTER_ID = "id";
		public final static String FILTER_VALUE = "v";
		public final static String FILTER_VALUETYPE = "vt";
		public final static String FILTER_COMPARESETTINGS = "cs";

		public final static String COMPARESETTING_COLUMN = "tc";
		public final static String COMPARESETTING_OPERATOR = "op";
		public final static String COMPARESETTING_TARGETNODEID = "tn";
		public final static String COMPARESETTING_VALUE = "v";

		public final static String NODE_CLASSNAME = "cn";
		public final static String NODE_ID = "id";
		public final static String NODE_VALUETYPE = "vt";
		public final static String NODE_PARAMS = "ps";
	}

	/**
	 * Appends a dot and a fixed suffix to the snapshot id, so id "42" gives "42.snapshotcreation".
	 * A null id becomes "null.snapshotcreation" through string concatenation.
	 */
	public static String createSnapshotStatusKey(String snapshotId){
		return snapshotId + "." + "snapshotcreation";
	}

	/**
	 * Has the same shape as the status key but a different suffix, so id "42" gives
	 * "42.snapshotfailed" and the two keys for one snapshot never coincide.
	 */
	public static String createSnapshotFailedKey(String snapshotId){
		return snapshotId + "." + "snapshotfailed";
	}

	/**
	 * Joins the user id and resource id with a dot: user "7" and resource "r1" give "7.r1".
	 */
	public static String createResUserKey(String userId,String resId){
		return userId+ "." + resId;
	}

	/**
	 * Uses the same format as createResUserKey with the node id first: node "n3" and resource "r1"
	 * give "n3.r1".
	 */
	public static String createResCalcId(String nodeId,String resId){
		return nodeId+ "." + resId;
	}
}

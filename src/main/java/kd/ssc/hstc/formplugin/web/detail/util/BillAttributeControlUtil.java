/*
 * Works out which toolbar buttons to show for a given bill type and task type, keyed by button
 * number. getNeedShowButtonAps runs three steps in order. First it finds the child record id
 * linking the two types, then it reads that child's stored JSON configuration, then it parses the
 * JSON into the result map. If a step finds nothing, it logs and returns the empty map, so callers
 * always get a non-null map.
 */
package kd.ssc.hstc.formplugin.web.detail.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 单据修改权限工具类
 *
 */
public class BillAttributeControlUtil {
    
	 private static final Log log = LogFactory.getLog(BillAttributeControlUtil.class);
	 
	 /**
	  * Only entries whose control type is in this set, the two bar-item types, go into the result.
	  * Entries of any other control type are ignored.
	  */
	 private static Set<String> ctrlApTypes;
	 
	 static {
	     ctrlApTypes = new HashSet<String>(2) ;
	     ctrlApTypes.add("BarItemAp");
	     ctrlApTypes.add("MBarItemAp");
	 }
	 
	 //查询任务类型对应的的单据配置
	 public static Map<String,Map<String,Object>> getNeedShowButtonAps(long billTpeId, long taskTypeId) {
	     // Starts with capacity 8. The same instance is filled by parseBillAttriConfJson and then
	     // returned, so the map is never null.
	     Map<String,Map<String,Object>> buttonAps = new HashMap<String,Map<String,Object>>(8);
	     // Ids of zero or below cannot match a record, so no query is made.
	     if(billTpeId <= 0 || taskTypeId <= 0) {
	         return buttonAps;
	     }
	     
	     // step1:查出任务类型和单据类型对应的childpkid
	     long childpkid = queryChildPKId(billTpeId, taskTypeId);
	     // queryChildPKId returns 0 when no row matches the bill type and task type pair, so 0
	     // here means the link is missing.
	     if(childpkid == 0L) {
	         log.error(String.format("BillAttributeControlUtil.queryChildPKId() Exception：billTpeId=%s, taskTypeId=%s, childpkid=%s", billTpeId, taskTypeId, childpkid));
	         return buttonAps;
	     }
	     
	     // step2:根据childpkid，从单据配置表中查出单据配置json
	     String billAttriConfJson = getBillAttriConfigJson(childpkid);
	     if(StringUtils.isEmpty(billAttriConfJson)) {
	         log.info(String.format("未配置单据修改权限 billTpeId=%s, taskTypeId=%s, childpkid=%s, billAttriconfJson=%s", billTpeId, taskTypeId, childpkid, billAttriConfJson));
	         return buttonAps;
	     }
	     
	     parseBillAttriConfJson(buttonAps, billAttriConfJson);
	     return buttonAps;
	 }
	
	 /**
	  * Queries task_taskbill by bill id and entry task type, with a row limit of 1. It reads
	  * childpkid from the first row, or returns 0 when there are no rows.
	  */
	 private static long queryChildPKId(long billTpeId, long taskTypeId) {
	     long childpkid = 0L;
	     QFilter billIdFil = new QFilter("id", "=", billTpeId);
	     QFilter taskTypeIdFil = new QFilter("entryentity.tasktype", "=", taskTypeId);
	     StringBuilder algoKey = new StringBuilder().append(BillAttributeControlUtil.class).append("queryChildPKId()");
	     try(DataSet taskBillSet = QueryServiceHelper.queryDataSet(algoKey.toString(), "task_taskbill", 
	                                                     "id,entryentity.childpkid childpkid", new QFilter[] {billIdFil, taskTypeIdFil}, null, 1)){
	         Iterator<Row> it = taskBillSet.iterator();
	         if(it.hasNext()) {
	             Row row = it.next();
	             childpkid = row.getLong("childpkid");
	         }
	     }
	     return childpkid;
	 }
	 
	 /**
	  * Returns null when no task_taskbill_child row has this id. The caller's isEmpty check then
	  * treats it the same as a blank configuration.
	  */
	 private static String getBillAttriConfigJson(long childpkid) {
	     String billAttriConfJson = null;
	     QFilter childIdFil = new QFilter("id", "=", childpkid);
	     StringBuilder algoKey = new StringBuilder().append(BillAttributeControlUtil.class).append("getNeedShowButtonAps()");
	     try(DataSet childBillSet = QueryServiceHelper.queryDataSet(algoKey.toString(), "task_taskbill_child", 
                 "billattriconfigjson_tag", new QFilter[] {childIdFil}, null, 1)){
	         Iterator<Row> it = childBillSet.iterator();
	         if(it.hasNext()) {
	             Row row = it.next();
	             billAttriConfJson = row.getString("billattriconfigjson_tag");
	         }
	     }
	     return billAttriConfJson;
	 }
	 
	 private static void parseBillAttriConfJson(Map<String,Map<String,Object>> buttonAps, String billAttriConfJson) {
	     // The JSON must be an array of objects. Each object becomes one map and is handled
	     // independently.
	     List<Map<String,Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttriConfJson, Map.class);
	     for(Map<String,Object> ctrlApInfo : selectedValue) {
	         String ctrlApType = (String)ctrlApInfo.get("ctrlaptype");
	         // An entry whose hide flag is true is left out. The flag is cast straight to Boolean,
	         // so each entry is expected to carry it.
	         boolean hide = (Boolean)ctrlApInfo.get("hide");
	         if(!hide && ctrlApTypes.contains(ctrlApType)) {
	             String ctrlApNum = (String)ctrlApInfo.get("ctrlapnumber");
	             // Only the text after the last dot is kept as the key. For example, "bar.btnsave"
	             // becomes "btnsave", while a name with no dot is kept unchanged.
	             if(ctrlApNum.indexOf('.') >= 0) {
	                 int pointIndex = ctrlApNum.lastIndexOf('.');
	                 ctrlApNum =  ctrlApNum.substring(pointIndex + 1);
	             }
	             // If two entries reduce to the same key, the later one replaces the earlier one.
	             buttonAps.put(ctrlApNum, ctrlApInfo);
	         }
	     }
	 }
}

/*
 * Fills a countdown text column in a business data bill list, only for rows whose bill type is
 * "1". Before a page is packaged, beforePackageData gathers each row's business item group and pay
 * period and loads both in two batch queries. It builds one parameter map per qualifying row and
 * asks the HPDI share service for a map from row id to countdown text, kept as a custom parameter
 * on the form show parameter. packageData then reads that map for each countdown cell, so it
 * relies on beforePackageData having already run for the same page.
 */
package kd.ssc.hstc.formplugin.web.salary.bizdata;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.servicehelper.SWCServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BizdataBillList extends AbstractListPlugin {

    /**
     * Row field keys are prefixed with the bill entity name, as they appear in the list's row
     * data.
     */
    public static final String KEY_BILL_TYPE = "hpdi_bizdatabill.billtype";
    public static final String KEY_COUNTDOWN = "countdown";
    /**
     * Bill type value whose rows get a countdown; rows of any other type are left blank.
     */
    public static final String STR_ONE = "1";
    public static final String ID = "id";
    /**
     * Custom parameter key that carries the id-to-countdown map from beforePackageData to
     * packageData within one page.
     */
    private static final String PAGE_CACHE_KEY = "countDownMap";

    //业务项目组
    public static final String KEY_BIZITEM_GROUP = "hpdi_bizdatabill.bizitemgroup.number";
    //计薪周期
    public static final String KEY_CALPERIOD = "hpdi_bizdatabill.calperiod.number";
    //编号
    public static final String NUMBER = "hpdi_bizdatabill.number";

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);

        // 清空缓存数据
        this.getView().getFormShowParameter().setCustomParam(PAGE_CACHE_KEY, null);
        // 获取数据
        List<Map<String, Object>> params = getParamsOfQueryPayNodeTimes(dataEvent);
        // Covers both an empty list and the null returned when the bill type field is missing; in
        // either case the service is not called.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("paramsList", params);
        // The returned map is keyed by row id as a string, matching the lookup by
        // String.valueOf(id) in packageData.
        Map<String, String> idAndCountDownMap = (Map<String, String>) SWCServiceHelper.invokeHPDIService("IShareService",
                "queryCountDownMap", new Object[]{result});
        this.getView().getFormShowParameter().setCustomParam(PAGE_CACHE_KEY, idAndCountDownMap);
    }

    /**
     * 获取参数列表
     */
    private List<Map<String, Object>> getParamsOfQueryPayNodeTimes(BeforePackageDataEvent dataEvent) {
        // 1.获取当前数据
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // The page is walked twice: first to gather the numbers for one batch load of groups and
        // periods, then to build each row's parameters from those loads.
        int pageDataSize = pageData.size();
        List<Map<String, Object>> params = new ArrayList<>(pageDataSize);

        //记录一页上的所有业务项目组
        List<String> bizItemGroupNumberList = new ArrayList<>(pageDataSize);
        //记录一页上的所有计薪周期
        List<String> calPeriodNumberList = new ArrayList<>(pageDataSize);
        for (int i = 0; i < pageDataSize; i++) {
            DynamicObject rowData = pageData.get(i);

            String bizItemGroupNumber = rowData.getString(KEY_BIZITEM_GROUP);
            // Empty numbers are skipped; duplicates stay in the list but only widen the "in"
            // filter, which matches the same records.
            if (!StringUtils.isEmpty(bizItemGroupNumber)) {
                //汇总业务项目组到列表中
                bizItemGroupNumberList.add(bizItemGroupNumber);
            }
            String calPeriodNumber = rowData.getString(KEY_CALPERIOD);
            if (!StringUtils.isEmpty(calPeriodNumber)) {
                //汇总计薪周期到列表中
                calPeriodNumberList.add(calPeriodNumber);
            }
        }

        //根据业务项目组编码查询到所有的业务项目组
        QFilter bizItemGroupQFilter = new QFilter("number", "in", bizItemGroupNumberList);
        //查询出所有的业务项目组
        DynamicObject[] bizItemGroups = BusinessDataServiceHelper.load("hsbs_bizitemgroup", "id,number,calperiodtype.id,createorg.id",
                new QFilter[]{bizItemGroupQFilter});

        //将业务项目组按照编号分类，后续调用需要使用项目组的id
        Map<String, DynamicObject> bizItemGroupsMap = Maps.newHashMapWithExpectedSize(16);
        if (bizItemGroups != null && bizItemGroups.length > 0) {
            // Keyed by number; if two loaded groups share a number, the later one wins. Starting
            // from an empty map keeps lookups valid when nothing is loaded.
            bizItemGroupsMap = Arrays.stream(bizItemGroups).collect(Collectors.toMap(group -> group.getString("number"), group -> group, (v1, v2) -> v2));
        }
        //根据计薪周期编码获取到所有的计薪周期
        QFilter calPeriodNumberQFilter = new QFilter("number", "in", calPeriodNumberList);
        //查询出所有的计薪周期
        DynamicObject[] calPeriods = BusinessDataServiceHelper.load("hsbs_calperiod", "id,number",
                new QFilter[]{calPeriodNumberQFilter});
        //将计薪周期按照编号分类，后续调用需要使用计薪周期的编号
        Map<String, DynamicObject> calPeriodsMap = Maps.newHashMapWithExpectedSize(16);
        if (calPeriods != null && calPeriods.length > 0) {
            calPeriodsMap = Arrays.stream(calPeriods).collect(Collectors.toMap(period -> period.getString("number"), period -> period, (v1, v2) -> v2));
        }
        // 2.遍历每条数据组装参数
        for (int i = 0; i < pageDataSize; i++) {
            DynamicObject rowData = pageData.get(i);

            // 排除一个异常
            String billType;
            // If the list does not carry the bill type field, reading it throws; the whole method
            // then returns null, so no row on the page gets a countdown.
            try {
                billType = rowData.getString(KEY_BILL_TYPE);
            } catch (Exception exception) {
                // 当前字段不存在
                return null;
            }

            if (StringUtils.equals(billType, STR_ONE)) {
                String bizItemGroupNumber = rowData.getString(KEY_BIZITEM_GROUP);
                if (!StringUtils.isEmpty(bizItemGroupNumber)) {
                    DynamicObject bizItemGroup = bizItemGroupsMap.get(bizItemGroupNumber);

                    String calPeriodNumber = rowData.getString(KEY_CALPERIOD);
                    if (!StringUtils.isEmpty(calPeriodNumber)) {
                        DynamicObject calPeriod = calPeriodsMap.get(calPeriodNumber);

                        long calPeriodTypeId = bizItemGroup.getLong("calperiodtype.id");
                        // A period type id of 0 means the group has no pay period type, and the
                        // row is skipped.
                        if (calPeriodTypeId != 0) {
                            long bizItemGroupId = bizItemGroup.getLong("id");
                            // The period number is read from the loaded period record found by the
                            // row's period number.
                            String periodNumber = calPeriod.getString("number");
                            long id = rowData.getLong(ID);

                            // Example entry: a row with id 1001 whose group has id 5, period type
                            // 7 and creating org 100, in period "P01", gives {calperiodtype=7,
                            // bizitemgroupid=5, periodnumber="P01", id=1001, orgId=100}.
                            Map<String, Object> paramMap = new HashMap<>(7);
                            paramMap.put("calperiodtype", calPeriodTypeId);
                            paramMap.put("bizitemgroupid", bizItemGroupId);
                            paramMap.put("periodnumber", periodNumber);
                            paramMap.put(ID, id);
                            paramMap.put("orgId", bizItemGroup.getLong("createorg.id"));
                            params.add(paramMap);
                        }
                    }
                }
            }
        }

        return params;
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);

        // 获取文本字段
        Object sourceObj = packageDataEvent.getSource();
        // The key defaults to empty, so sources that are not dynamic text columns never match the
        // countdown column.
        String fieldKey = "";
        if (sourceObj instanceof DynamicTextColumnDesc) {
            fieldKey = ((DynamicTextColumnDesc) packageDataEvent.getSource()).getKey();
        }
        DynamicObject rowData = packageDataEvent.getRowData();

        // The same missing-field guard as when building parameters; such rows keep their default
        // display.
        String billType;
        try {
            billType = rowData.getString(KEY_BILL_TYPE);
        } catch (Exception exception) {
            // 当前字段不存在
            return;
        }

        if (KEY_COUNTDOWN.equals(fieldKey) && StringUtils.equals(billType, STR_ONE)) {
            long id = rowData.getLong(ID);
            // Reads the map stored by beforePackageData for this page; a null or empty map leaves
            // the cell unformatted.
            Map<String, String> idAndCountDownMap = this.getView().getFormShowParameter().getCustomParam(PAGE_CACHE_KEY);
            if (idAndCountDownMap == null || idAndCountDownMap.isEmpty()) {
                return;
            }
            // Example: row id 1001 is looked up as "1001"; a row with no entry keeps its default
            // display.
            String countDownByTime = idAndCountDownMap.get(String.valueOf(id));
            if (StringUtils.isEmpty(countDownByTime)) {
                return;
            }
            packageDataEvent.setFormatValue(countDownByTime);
        }
    }
}

package kd.ssc.hstc.business.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The duties of the shared-service centres (ssc_dutymanage: ssccenter, centertype).
 */
public class SscDutymanageService {

    private static final SscDutymanageService INSTANCE = new SscDutymanageService();

    public static SscDutymanageService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the centre serves one of those centre types ("3": HR).
     */
    public boolean matchSscCenter(long sscId, List<String> centerTypes) {
        return QueryServiceHelper.queryOne("ssc_dutymanage", "id", new QFilter[]{new QFilter("ssccenter", "=", sscId),
                new QFilter("centertype", "in", centerTypes)}) != null;
    }
}

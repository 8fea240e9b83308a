package kd.ssc.hstc.business.task;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The HR shared service centres a user may work in.
 */
public class ShareAuthService {

    private static final ShareAuthService INSTANCE = new ShareAuthService();

    public static ShareAuthService getInstance() {
        return INSTANCE;
    }

    /**
     * The HR shared service centres (bos_org rows with hrshare) in which the current user holds a
     * right on the entity of the app, in the order of the rights.
     */
    public Set<Long> getHRShare(String entityNumber, String appNumber) {
        List<Long> orgIds = PermService.getAllPermSSC(RequestContext.get().getCurrUserId(), appNumber, entityNumber);
        Set<Long> shared = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                new QFilter("id", "in", orgIds), new QFilter("hrshare", "=", Boolean.TRUE)})) {
            shared.add(org.getLong("id"));
        }
        Set<Long> result = new LinkedHashSet<>(orgIds);
        result.retainAll(shared);
        return result;
    }
}

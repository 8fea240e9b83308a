/*
 * List plugin for registration bill lists that sends clicks on the person-name link of the base or
 * self-help registration entities to the detail page.
 */
package kd.ssc.hstc.formplugin.web.hdm.reg;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.ssc.hstc.formplugin.web.common.BizTaskCommonList;

public class RegBaseBillList extends BizTaskCommonList {

    private static final String HDM_REGBASEBILL = "hdm_regbasebill";
    private static final String HDM_REGSELFHELPBILL = "hdm_regselfhelpbill";
    private static final String HDM_BATCHREGBILL = "hdm_batchregbill";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Field names are the entity key plus "_person_name", such as
        // "hdm_regbasebill_person_name"; any other link keeps only the parent's handling.
        if ((HDM_REGBASEBILL + "_person_name").equals(fieldName)
                || (HDM_REGSELFHELPBILL + "_person_name").equals(fieldName)) {
            // Cancelling after super has run stops the default link behaviour, so only
            // openDetailPage opens a page.
            args.setCancel(true);
            openDetailPage(args);
        }
    }

}

/*
 * Provides column freezing and click permission checks to the contract list plugins, through a
 * lazily created singleton. A click on an act_ item in a list view is mapped from the list's bill
 * form id to a page number through ENTITYREFMAP. getPerInfo then turns that page number and the
 * item key into an entity name and a permission id. checkPer asks SSCPermissionServiceHelper, and
 * a failed check cancels the click.
 */
package kd.ssc.hstc.formplugin.web.contract.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.ssc.hstc.business.service.SSCPermissionServiceHelper;

public class ContractService {

    private static final Log LOGGER = LogFactory.getLog(ContractService.class);

    /**
     * 使用内部类实现单例
     *
     */
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call, when InstanceHolder is initialized; JVM class
         * initialization makes that happen once, even with concurrent callers.
         */
        private static final ContractService INSTANCE = new ContractService();
    }

    public static ContractService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    //页面编码 实体 字典
    private static final Map<String,String> ENTITYREFMAP=new HashMap<>();
    static {
        // Maps a list's bill form id to a page number that getPerInfo recognizes. It is filled
        // once at class load and only read afterwards; several form ids may share one page number.
        ENTITYREFMAP.put("hstc_paperbegin_ql","hlcm_paper_beginlist");
        ENTITYREFMAP.put("hstc_papercom_ql","hlcm_paper_complist");
        ENTITYREFMAP.put("hstc_papercheck_ql","hlcm_paper_checklist");
        ENTITYREFMAP.put("hstc_electricbegin_ql","hlcm_electric_beginlist");
        ENTITYREFMAP.put("hstc_electriccsign_ql","hlcm_electric_csignlist");
        ENTITYREFMAP.put("hstc_electriccheck_ql","hlcm_electric_checklist");
        ENTITYREFMAP.put("hstc_electricbegin_qhl","hlcm_electric_checklist");

    }


    /**
     *
     * @param args
     * @param fixedSet 需要冻结的列
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args,Set<String> fixedSet){
        // Only columns whose list field key is in fixedSet are set fixed. Other columns are not
        // touched, and an empty set changes nothing.
        List<IListColumn> columns = args.getListColumns();
        columns.forEach(item -> {
            if(fixedSet.contains(item.getListFieldKey())){
                item.setFixed(true);
            }
        });
    }

    /**
     *
     *
     * @param evt 点击事件
     * @param view 界面
     *
     */
    public void checkPerOfList(BeforeItemClickEvent evt, IFormView view){
        String itemKey=evt.getItemKey();

        // Only item keys beginning with act_ are gated; any other click passes untouched.
        if(!itemKey.startsWith("act_")){
            return;
        }
        // The instanceof test guards the cast below. An event that is already cancelled is left as
        // it is.
        if(!(view instanceof ListView) || evt.isCancel()){
            return;
        }
        String billFormId = ((ListView) view).getBillFormId();

        // A bill form id missing from ENTITYREFMAP gives null here. getPerInfo then returns two
        // nulls, and checkPer allows the click.
        String pageNumber = ENTITYREFMAP.get(billFormId);

        //查看对应权限
        if(
                !ContractService.getInstance().checkPer(view,pageNumber,itemKey,false)
            ){
            evt.setCancel(true);
        }
    }


    /**
     * 权限校验 合同相关，作废，新签，续签，解除
     *
     * @param view           视图
     * @param pageNumber 页面编码
     * @return
     */
    public boolean checkPer(IFormView view, String pageNumber,String itemKey,Boolean isDetail) {

        // Example: page hlcm_electric_csignlist with act_companysign yields both values, and the
        // helper decides. The same page with act_archive yields a null permission id, so true is
        // returned without any check.
        Tuple<String,String > perInfo=getPerInfo(pageNumber,itemKey,isDetail);
        String entityName=perInfo.item1;
        String perId=perInfo.item2;

        LOGGER.info("ContractService.checkPer entityName={}，perId={}", entityName,perId);
        if (entityName==null || perId==null) {
            return true;
        } else {
            return SSCPermissionServiceHelper.checkPer(view, entityName, perId);

        }

    }

    /**
     * entityName equals pageNumber for the six recognized pages and stays null otherwise. perId is
     * set only for the item keys listed under that page. act_stopsign maps to one shared id on
     * four pages, and act_beginsign and act_archive each share one id between their paper and
     * electric pages.
     */
    private Tuple<String, String> getPerInfo(String pageNumber,String itemKey,Boolean isDetail){

        String entityName = null;
        String perId = null;
        if ("hlcm_paper_beginlist".equals(pageNumber)) { //纸质-签订合同
            entityName = "hlcm_paper_beginlist";
            if ("act_beginsign".equals(itemKey)) {//开始签署
                perId = "2BEGOC9WTO6A";
            } else if ("act_stopsign".equals(itemKey)) {//停止签署
                perId =  "2BEGMIB+UGLX";
            }
        } else if ("hlcm_paper_complist".equals(pageNumber)) { //纸质-公司用章
            entityName = "hlcm_paper_complist";
            if ("act_compsign".equals(itemKey)) {//公司用章
                perId = "2BEGPA0K7+N/";
            } else if ("act_stopsign".equals(itemKey)) {//停止签署
                perId = "2BEGMIB+UGLX";
            }
        } else if ("hlcm_paper_checklist".equals(pageNumber)) { //纸质-归档
            entityName = "hlcm_paper_checklist";
            if ("act_archive".equals(itemKey)) {//纸质归档
                perId = "2BEGNF7Y+24F";
            }
        } else if ("hlcm_electric_beginlist".equals(pageNumber)) { //电子-签订合同
            entityName = "hlcm_electric_beginlist";
            if ("act_beginsign".equals(itemKey)) {
                perId = "2BEGOC9WTO6A";//开始签署
            } else if ("act_stopsign".equals(itemKey)) {//停止签署
                perId = "2BEGMIB+UGLX";
            }
        } else if ("hlcm_electric_csignlist".equals(pageNumber)) { //电子-公司用章
            entityName = "hlcm_electric_csignlist";
            if ("act_companysign".equals(itemKey)) {
                perId = "2BEGQLHRN9JX";//公司用章
            } else if ("act_stopsign".equals(itemKey)) {//停止签署
                perId = "2BEGMIB+UGLX";
            }
        } else if ("hlcm_electric_checklist".equals(pageNumber)) { //电子-归档
            entityName = "hlcm_electric_checklist";
            if ("act_archive".equals(itemKey)) {
                perId = "2BEGNF7Y+24F";//归档
            }
        }
        return new Tuple<>(entityName,perId);
    }


}

/*
 * Every open of the certificate task detail page is cancelled in preOpenForm, and a localized
 * not-supported message is shown instead.
 */
package kd.ssc.hstc.formplugin.web.htm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;

/**
 * 离职证明开具，详情插件
 */
public class QuitCertifyDetailEdit extends AbstractHRTaskDetailPlugin {

    private static final Log LOG = LogFactory.getLog(QuitCertifyDetailEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The cancel is set after the base handler runs, so whatever the base handler does still
        // happens first.
        args.setCancel(true);
        LOG.info("htm.QuitCertifyDetailEdit.preOpenForm");
        String msg = ResManager.loadKDString("当前任务暂不支持查看详情。", "QuitCertifyDetailEdit_0", "ssc-hstc-formplugin", new Object[0]);
        args.setCancelMessage(msg);
    }
}

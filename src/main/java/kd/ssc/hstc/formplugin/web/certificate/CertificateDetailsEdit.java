/*
 * Hides the view-flowchart control whenever the platform asks this task detail form for its custom
 * buttons, then returns the base class's button list unchanged.
 */
package kd.ssc.hstc.formplugin.web.certificate;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;

public class CertificateDetailsEdit extends AbstractHRTaskDetailPlugin{

    @Override

    public List<Map<String, Object>> getCustomBtnInfos(IFormView formView, List<Map<String, Object>> buttonInfos) {
        // 隐藏查看流程图按钮
        this.getView().setVisible(false, new String[]{"viewflowchart"});
        return super.getCustomBtnInfos(formView, buttonInfos);
    }
}

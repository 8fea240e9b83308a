// Stand-in for the certificate application's certificate service (app soefam), answering from the
// store's certificates (soefam_certificate): the box forms in which certificates are lent, their
// lending ended or returned.
package kd.stub.soefam;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CertificateMgService {

    /**
     * The box form for the certificates of the bills that exist (custom param "certificateids").
     */
    public FormShowParameter showCertHandleBox(String boxFormId, List<Long> billIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(boxFormId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("certificateids", QueryServiceHelper.queryPrimaryKeys("soefam_certificate",
                new QFilter[]{new QFilter("id", "in", billIds)}, null, -1));
        return parameter;
    }
}

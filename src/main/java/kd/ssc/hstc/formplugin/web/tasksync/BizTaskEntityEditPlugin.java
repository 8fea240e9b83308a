/*
 * Keeps the task table and history table fields in step with the entity pickers on the form. When
 * either picker changes, propertyChanged passes it to a shared helper. The helper reads the chosen
 * entity's number, looks up its metadata and writes the entity type's alias into the matching
 * table field. Clearing the picker clears the field. When the form opens in EDIT status, the app
 * picker and both entity pickers are hidden.
 */
package kd.ssc.hstc.formplugin.web.tasksync;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BizTaskEntityEditPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(BizTaskEntityEditPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus.equals(OperationStatus.EDIT)){
            this.getView().setVisible(Boolean.FALSE, "bizappchoose", "taskentitychoose", "taskhistoryentitychoose");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        doPropertyChangedAndSetTableName("taskentitychoose", name, e.getChangeSet(), "tasktable");
        doPropertyChangedAndSetTableName("taskhistoryentitychoose", name, e.getChangeSet(), "taskhistorytable");
    }

    private void doPropertyChangedAndSetTableName(String changeFieldName, String nowFieldName,ChangeData[] changeSet,String tableFieldName) {
        if (StringUtils.equals(changeFieldName, nowFieldName)) {
            // Only the first change row is read. A null new value, as when the picker is cleared,
            // gives a null table name.
            DynamicObject dy = (DynamicObject) changeSet[0].getNewValue();
            String entityNumber = dy == null ? null : dy.getString("number");

            String tableName = entityNumber == null ? null : getTableName(entityNumber);

            // Wrapping the write in beginInit and endInit keeps it from raising a property change
            // of its own, so updateView is called to show the new value.
            getModel().beginInit();
            getModel().setValue(tableFieldName, tableName);
            getModel().endInit();
            getView().updateView(tableFieldName);
        }
    }

    private String getTableName(String entityNumber) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        return dataEntityType.getAlias();
    }
}

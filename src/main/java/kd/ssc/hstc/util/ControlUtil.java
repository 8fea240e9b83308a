package kd.ssc.hstc.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * Builds, reads and changes controls and fields of the task pages.
 */
public class ControlUtil {

    private ControlUtil() {
    }

    /**
     * A toolbar item with that key and caption, running that operation ("" none), hidden or not.
     */
    public static BarItemAp genBarItemAp(String key, LocaleString name, String operationKey, boolean hidden) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(key);
        barItemAp.setName(name);
        barItemAp.setOperationKey(operationKey);
        barItemAp.setHidden(hidden);
        return barItemAp;
    }

    /**
     * Shows the text in the label with that key.
     */
    public static void setLabelText(IFormView view, String labelKey, String text) {
        Label label = view.getControl(labelKey);
        label.setText(text);
    }

    /**
     * The text of the item whose value is the key in the entity's combo field; null when the
     * field or the item is missing.
     */
    public static String getComboPropValueByKey(String entityNumber, String comboKey, String key) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(comboKey);
        if (!(property instanceof ComboProp)) {
            return null;
        }
        for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
            if (StringUtils.equals(item.getValue(), key)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }

    /**
     * Sets the field without firing propertyChanged, then shows the new value.
     */
    public static void setValueNoChangedEvent(IFormView view, String fieldKey, Object value) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(fieldKey, value);
        model.endInit();
        view.updateView(fieldKey);
    }
}

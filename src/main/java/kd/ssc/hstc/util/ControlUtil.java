package kd.ssc.hstc.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;

/**
 * Reads and sets page controls and fields.
 */
public class ControlUtil {

    private ControlUtil() {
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

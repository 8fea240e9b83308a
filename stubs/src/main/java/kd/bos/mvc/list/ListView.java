// Stand-in for the host platform: an open list page of a bill entity. Its plug-ins are the ones
// forms.properties names under "<bill form id>.list"; so are its columns ("<bill>.list.columns")
// and filter fields ("<bill>.list.filters"), whose choices are "field.<field>.items" or the ids of
// the rows of "field.<field>.ref". Its rows are the store's rows of the bill under the plug-ins'
// filters and order and the serialized filter of its custom param "qfilter". A test selects rows
// and clicks links as a person would.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private List<DynamicObject> rows = Collections.emptyList();
    private final List<ListColumn> listColumns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final Map<String, List<ValueMapItem>> compareItems = new LinkedHashMap<>();
    private final Map<String, Object> cells = new LinkedHashMap<>();

    protected ListView(ListShowParameter parameter) {
        super(parameter);
    }

    public static ListView open(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        return view.start(parameter.getBillFormId() + ".list") ? view : null;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    private List<String> keys(String suffix) {
        String keys = FORMS.getProperty(getBillFormId() + ".list." + suffix, "");
        return keys.isEmpty() ? Collections.emptyList() : Arrays.asList(keys.split(","));
    }

    /**
     * The choices of a field: its listed items, or the ids of its reference's rows under the
     * filters that the plug-ins set for the field.
     */
    private List<String> items(String field) {
        String items = FORMS.getProperty("field." + field + ".items");
        if (items != null) {
            return new ArrayList<>(Arrays.asList(items.split(",")));
        }
        String ref = FORMS.getProperty("field." + field + ".ref");
        if (ref == null) {
            return null;
        }
        SetFilterEvent e = new SetFilterEvent(this, field, null);
        fireList(plugin -> plugin.filterColumnSetFilter(e));
        return DataStore.select(ref, e.getQFilters().toArray(new QFilter[0]), null, -1).stream()
                .map(row -> String.valueOf(row.getPkValue())).collect(Collectors.toList());
    }

    @Override
    protected void beforeBind() {
        keys("columns").forEach(key -> listColumns.add(new ListColumn(key)));
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(new ArrayList<>(listColumns));
        fireList(plugin -> plugin.beforeCreateListColumns(columnsArgs));
        for (String field : keys("filters")) {
            List<String> items = items(field);
            if (items != null) {
                commonFilterColumns.add(new CommonFilterColumn(field, toCombo(items)));
                schemeFilterColumns.add(new SchemeFilterColumn(field, toCombo(items)));
            }
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(commonFilterColumns, schemeFilterColumns);
        fireList(plugin -> plugin.filterContainerInit(filterArgs));
        for (ListColumn column : listColumns) {
            List<String> items = items(column.key);
            if (items != null) {
                List<ValueMapItem> valueItems = items.stream().map(ValueMapItem::new).collect(Collectors.toList());
                ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(column.key, valueItems);
                fireList(plugin -> plugin.listColumnCompareTypesSet(e));
                compareItems.put(column.key, valueItems);
            }
        }
        refresh();
    }

    private static List<ComboItem> toCombo(List<String> items) {
        return items.stream().map(ComboItem::new).collect(Collectors.toList());
    }

    /**
     * Loads the rows again under the filters the list was opened with and the filters and order
     * that the plug-ins set.
     */
    @Override
    protected void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, null, null);
        fireList(plugin -> plugin.setFilter(e));
        e.getQFilters().addAll(joinFilters());
        QFilter opened = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter();
        if (opened != null) {
            e.getQFilters().add(opened);
        }
        String serialized = (String) getFormShowParameter().getCustomParam("qfilter");
        if (serialized != null) {
            e.getQFilters().add(QFilter.fromSerializedString(serialized));
        }
        // A list form opened without a bill (a selection form of its own) lists no store rows.
        rows = getBillFormId() == null ? Collections.emptyList()
                : DataStore.select(getBillFormId(), e.getQFilters().toArray(new QFilter[0]), e.getOrderBy(), -1);
        packageData();
    }

    /**
     * The join conditions that the plug-ins put under the custom param
     * "MultEntity_JoinOnRelationMap" (entity -> filters on its fields), for the entities whose
     * fields the list's columns show: a row whose joined row does not match drops out.
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> joinFilters() {
        List<QFilter> filters = new ArrayList<>();
        Object joins = getFormShowParameter().getCustomParam("MultEntity_JoinOnRelationMap");
        if (joins instanceof Map) {
            ((Map<String, List<QFilter>>) joins).forEach((entity, conditions) -> {
                if (listColumns.stream().anyMatch(column -> column.key.startsWith(entity + "."))) {
                    filters.addAll(conditions);
                }
            });
        }
        return filters;
    }

    /**
     * Formats the cells of the rows; the columns in "<bill>.list.textcolumns" are filled by the
     * plug-ins.
     */
    private void packageData() {
        cells.clear();
        BeforePackageDataEvent before = new BeforePackageDataEvent(new DynamicObjectCollection(rows));
        fireList(plugin -> plugin.beforePackageData(before));
        List<String> textColumns = keys("textcolumns");
        for (DynamicObject row : rows) {
            for (ListColumn column : listColumns) {
                Object source = textColumns.contains(column.key) ? new DynamicTextColumnDesc(column.key) : column;
                PackageDataEvent e = new PackageDataEvent(source, row, row.get(column.key));
                fireList(plugin -> plugin.packageData(e));
                cells.put(row.getPkValue() + "." + column.key, e.getFormatValue());
            }
        }
    }

    /**
     * Stand-in only: the text a cell of the row shows.
     */
    public Object getCellValue(Object pkId, String listFieldKey) {
        return cells.get(pkId + "." + listFieldKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (!"billlistap".equals(key)) {
            return super.getControl(key);
        }
        return (T) new BillList() {
            @Override
            public void clearSelection() {
                select();
            }

            @Override
            public void refresh() {
                ListView.this.refresh();
            }
        };
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /**
     * Stand-in only: ticks these rows; the last one ticked has the focus.
     */
    public void select(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            selectedRows.add(new ListSelectedRow(pkId));
            focusRowPkId = pkId;
        }
    }

    /**
     * Stand-in only: a person clicks the link of a field in the row; true when the host's own
     * handling (opening the bill) is left to run.
     */
    public boolean clickHyperLink(String fieldName, Object pkId) {
        focusRowPkId = pkId;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(fieldName));
        fireList(plugin -> plugin.billListHyperLinkClick(args));
        return !args.isCancel();
    }

    /**
     * Stand-in only: a person opens the F7 of a filter field; the filters the F7 lists under.
     */
    public List<QFilter> openFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        fireList(plugin -> plugin.filterContainerBeforeF7Select(e));
        return e.getQfilters();
    }

    /**
     * Stand-in only: a person opens the F7 of a filter field; the F7 as the plug-ins set it up (its
     * filters, custom params and the entity it lists, first "field.<field>.ref").
     */
    public BeforeFilterF7SelectEvent showFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName, FORMS.getProperty("field." + fieldName + ".ref"));
        fireList(plugin -> plugin.filterContainerBeforeF7Select(e));
        return e;
    }

    /**
     * Stand-in only: the rows the list shows.
     */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /**
     * Stand-in only: the filter panel's common (true) or scheme (false) columns.
     */
    public List<FilterColumn> getFilterColumns(boolean common) {
        return common ? commonFilterColumns : schemeFilterColumns;
    }

    /**
     * Stand-in only: the choices of a list column's compare combo.
     */
    public List<String> getCompareItems(String listFieldKey) {
        return compareItems.getOrDefault(listFieldKey, Collections.emptyList()).stream()
                .map(ValueMapItem::getValue).collect(Collectors.toList());
    }

    /**
     * Stand-in only: whether a column is frozen.
     */
    public boolean isFixed(String listFieldKey) {
        return listColumns.stream().anyMatch(c -> c.key.equals(listFieldKey) && c.fixed);
    }

    private static final class ListColumn implements IListColumn {

        private final String key;
        private boolean fixed;

        private ListColumn(String key) {
            this.key = key;
        }

        @Override
        public String getListFieldKey() {
            return key;
        }

        @Override
        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }
    }
}

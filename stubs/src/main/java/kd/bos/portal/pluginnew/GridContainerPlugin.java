// Stand-in for the host platform: the portal plug-in of a home page that lays out cards. A scheme
// (portal_scheme row) lists in "layout" the form ids of its cards, comma-separated; refreshing
// opens each card as a child page (page id "<home page id>_<card form id>") and keeps the
// scheme's id in the page cache under "pgCache_currentScheme".
package kd.bos.portal.pluginnew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GridContainerPlugin extends AbstractFormPlugin {

    private static final String CURRENT_SCHEME = "pgCache_currentScheme";

    /**
     * Lays the page out by the scheme and opens its cards.
     */
    public void refreshGridContainer(DynamicObject scheme) {
        getPageCache().put(CURRENT_SCHEME, String.valueOf(scheme.getPkValue()));
        clickFreshGridContainer();
    }

    /**
     * Opens the cards of the current scheme again, so that they read the page's state anew.
     */
    public void clickFreshGridContainer() {
        String schemeId = getPageCache().get(CURRENT_SCHEME);
        DynamicObject scheme = schemeId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "portal_scheme");
        closeCards(scheme);
        if (scheme == null) {
            return;
        }
        for (String card : scheme.getString("layout").split(",")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(card.trim());
            parameter.setPageId(getView().getPageId() + "_" + card.trim());
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(parameter);
        }
    }

    /**
     * Back to the default layout: no cards.
     */
    public void resetGridContainerLayout(Object layout) {
        String schemeId = getPageCache().get(CURRENT_SCHEME);
        closeCards(schemeId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "portal_scheme"));
    }

    /**
     * Shows only the portal's modify item; the stand-in has no portal toolbar.
     */
    public void showItemOnlyModify() {
    }

    private void closeCards(DynamicObject scheme) {
        if (scheme == null) {
            return;
        }
        for (String card : scheme.getString("layout").split(",")) {
            IFormView view = getView().getView(getView().getPageId() + "_" + card.trim());
            if (view != null) {
                view.close();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("refresh".equals(evt.getItemKey())) {
            clickFreshGridContainer();
        }
    }
}

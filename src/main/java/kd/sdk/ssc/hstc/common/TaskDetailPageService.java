package kd.sdk.ssc.hstc.common;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * The life cycle of a task detail page: refreshing or closing it after its embedded business page
 * (page cache "childPageId") closes.
 */
public class TaskDetailPageService {

    private static final String IF_UPDATE = "ifupdate_currentview";

    private static final TaskDetailPageService INSTANCE = new TaskDetailPageService();

    public static TaskDetailPageService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the page asked to be refreshed rather than closed when its child closed.
     */
    public boolean ifUpdateCurrentView(IFormView detailView) {
        return Boolean.parseBoolean(detailView.getPageCache().get(IF_UPDATE));
    }

    public void closeCurrentView(IFormView detailView) {
        detailView.close();
    }

    public void updateCurrentView(IFormView detailView) {
        detailView.getPageCache().put(IF_UPDATE, String.valueOf(Boolean.FALSE));
        detailView.invokeOperation("refresh");
    }

    /**
     * Closes the embedded business page with the task page.
     */
    public void beforeClosed(IFormView detailView, BeforeClosedEvent beforeClosedEvent) {
        IFormView childView = detailView.getViewNoPlugin(detailView.getPageCache().get("childPageId"));
        if (childView != null) {
            childView.close();
        }
    }
}

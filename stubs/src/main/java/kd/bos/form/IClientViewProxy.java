// Stand-in for the host platform: the actions a page sends to the browser.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    List<Object> getActionResult();
}

// Stand-in for the host platform: service dispatch. services.properties maps "<app>.<service>" to
// the class that serves it; the method is called by name on one instance per class. The platform's
// own FormService replays actions on an open page.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.Registry;
import kd.bos.mvc.form.FormView;

public final class DispatchServiceHelper {

    private static final Properties SERVICES = Registry.load("services.properties");
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        String className = SERVICES.getProperty(appId + "." + serviceName);
        if (className == null) {
            throw new KDException("no service " + appId + "." + serviceName);
        }
        try {
            Object service = INSTANCES.computeIfAbsent(className, DispatchServiceHelper::create);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(service, paras);
                }
            }
            throw new KDException("no method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * FormService.batchInvokeAction(pageId, actions JSON): replays each "itemClick" action (args:
     * item key, operation key) on the open page, running the item's operation when it has one;
     * returns the page's client actions as JSON.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        if (!"FormService".equals(serviceName) || !"batchInvokeAction".equals(methodName)) {
            throw new KDException("no service " + appId + "." + serviceName + "." + methodName);
        }
        FormView page = FormView.page((String) paras[0]);
        if (page == null) {
            return null;
        }
        for (JSONObject action : JSON.parseArray((String) paras[1], JSONObject.class)) {
            List<Object> args = action.getJSONArray("args");
            if ("itemClick".equals(action.getString("methodName"))) {
                page.clickItem(String.valueOf(args.get(0)));
                if (args.size() > 1 && !String.valueOf(args.get(1)).isEmpty()) {
                    page.invokeOperation(String.valueOf(args.get(1)));
                }
            }
        }
        return JSON.toJSONString(page.getService(IClientViewProxy.class).getActionResult());
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + className, e);
        }
    }
}

// Stand-in for the host platform: service dispatch. services.properties maps "<app>.<service>" to
// the class that serves it; the method is called by name on one instance per class.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.mvc.Registry;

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

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + className, e);
        }
    }
}

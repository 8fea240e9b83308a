package kd.ssc.hstc.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.Registry;
import kd.sdk.ssc.hstc.AbstractHRTaskDetailPlugin;

/**
 * Which detail plug-ins the HR activity task page runs for an activity: the data file
 * detailplugins.properties maps an activity (or show form) entity number to plug-in class names.
 */
public class DetailPluginConfService {

    private static final Log LOGGER = LogFactory.getLog(DetailPluginConfService.class);

    private static final DetailPluginConfService INSTANCE = new DetailPluginConfService();

    private final Properties conf = Registry.load("detailplugins.properties");

    private DetailPluginConfService() {
    }

    public static DetailPluginConfService getInstance() {
        return INSTANCE;
    }

    /**
     * New instances of the entity's detail plug-ins, in the configured order; empty for none. A
     * configured class that cannot be loaded is left out.
     */
    public List<AbstractHRTaskDetailPlugin> getDetailPlugins(String entityNumber) {
        List<AbstractHRTaskDetailPlugin> plugins = new ArrayList<>();
        String classNames = entityNumber == null ? null : conf.getProperty(entityNumber);
        if (classNames == null) {
            return plugins;
        }
        for (String className : classNames.split(",")) {
            try {
                plugins.add((AbstractHRTaskDetailPlugin) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                LOGGER.info("detail plug-in {} of {} not loaded: {}", className, entityNumber, e);
            }
        }
        return plugins;
    }
}

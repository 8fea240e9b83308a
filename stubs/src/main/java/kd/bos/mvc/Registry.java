// Stand-in for the host platform: reads one of the plain registry files on the class path
// (forms, entities, services and detail plug-ins) as UTF-8 properties.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Registry {

    private Registry() {
    }

    public static Properties load(String file) {
        Properties properties = new Properties();
        try (InputStream in = Registry.class.getResourceAsStream("/" + file)) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}

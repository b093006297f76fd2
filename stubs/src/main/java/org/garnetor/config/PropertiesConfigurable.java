// Stand-in for the web-services platform that loads this transport: its configuration, read
// from a .properties file. narrow(type) answers each getter of the interface from the key named
// after the getter less "get", decapitalized as java.beans.Introspector does (getServerID reads
// serverID); int and long getters parse their value, and a getter whose key is missing returns
// null, or throws where it returns a number. An array of nested configs is read from numbered
// keys (reductions.0.className, reductions.0.properties.0.key, ...); with none it is empty.
package org.garnetor.config;

import java.beans.Introspector;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

public class PropertiesConfigurable implements Configurable {

    private final Properties properties;

    public PropertiesConfigurable(Properties properties) {
        this.properties = properties;
    }

    public PropertiesConfigurable(String fileName) throws IOException {
        this(new Properties());
        try (InputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        }
    }

    public Object narrow(Class type) {
        return narrow(type, "");
    }

    private Object narrow(Class type, String prefix) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
                (proxy, method, args) -> get(method, prefix));
    }

    private Object get(Method method, String prefix) {
        if (!method.getName().startsWith("get") || method.getParameterCount() != 0) {
            throw new UnsupportedOperationException(method.getName() + " on a read-only configuration");
        }
        String key = prefix + Introspector.decapitalize(method.getName().substring(3));
        Class type = method.getReturnType();
        if (type.isArray()) {
            int count = 0;
            while (hasKeysUnder(key + "." + count + ".")) {
                count++;
            }
            Object array = Array.newInstance(type.getComponentType(), count);
            for (int i = 0; i < count; i++) {
                Array.set(array, i, narrow(type.getComponentType(), key + "." + i + "."));
            }
            return array;
        }
        String value = properties.getProperty(key);
        if (type == int.class || type == long.class) {
            if (value == null) {
                throw new IllegalStateException("No value for " + key);
            }
            return type == int.class ? (Object) Integer.valueOf(value.trim()) : (Object) Long.valueOf(value.trim());
        }
        return value;
    }

    private boolean hasKeysUnder(String prefix) {
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

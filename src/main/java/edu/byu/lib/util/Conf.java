package edu.byu.lib.util;

import ch.qos.logback.classic.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Main configuration for the application.
 */
@Deprecated
public class Conf {

    /**
     * Loaded YAML values are logged at info level as they are added, except Reference values,
     * which are masked.
     */
    static final Logger logger = LoggerFactory.getLogger(Conf.class);

    /**
     * System property/ENV paramter name for getting the currently running TIER
     * (i.e. development, staging, production, etc).
     */
    public static final String TIER_ENV_PARAM = "TIER";
    /**
     * System property/ENV paramter name for getting the currently running HOST.
     */
    public static final String HOST_ENV_PARAM = "HOST";

    private volatile ConcurrentHashMap<String,Object> map
            = new ConcurrentHashMap<String,Object>();
    private List<File> confFiles = new ArrayList<File>();
    private DefaultFileMonitor confFileMonitor
            = new DefaultFileMonitor(new ConfFileListener());

    /**
     * Prints only the value so a shell script can capture it. A missing key prints an empty line,
     * because get(key, "") falls back to "".
     */
    public static void main(String[] args) throws Exception {
        if ( args.length < 2 ) {
            System.err.println("Usage: Conf conf.yml key");
            return;
        }
        // Turn off logging.
        if ( logger instanceof ch.qos.logback.classic.Logger ) {
            ((ch.qos.logback.classic.Logger)logger).setLevel(Level.OFF);
        }
        // Load return veriable from conf file.
        File file = new File(args[0]);
        String key = args[1];
        Conf conf = new Conf();
        // Passing false means no files are watched, though the constructor has already started the
        // monitor thread.
        conf.loadYaml(file, false);
        String value = conf.get(key, "");
        System.out.println(value);
    }

    /**
     * Create a new configuration with initially no values.  Start the monitor
     * to automatically reload changes to the configuration file.
     */
    public Conf() {
        // The monitor thread starts here even if no file is ever watched. reloadConf stops this
        // thread on its own temporary instance.
        confFileMonitor.start();
    }

    /**
     * Add a new property to this.
     * @param path The path (i.e. "edu/byu/lib/db/conf/host") associated with
     * this property.
     * @param value The value to set for the given path (an existing value for
     * this path is kept and the new one is reported as overriden).
     */
    public void add(Object value, String path) {
        // Normalize the path to make sure it starts with a single slash.
        // This allows for consistent hash keys.
        path = normalizePath(path);
        // A null YAML value is stored as "" because a ConcurrentHashMap cannot hold null.
        value = (value == null) ? "" : value;
        // If the value is a map, recursively pull the sub values into this.
        if ( value instanceof Map ) {
            // Children are added before the map itself, so "/a/b" and "/a" both end up as keys. A
            // get on "/a" returns the whole nested map.
            Map<String,Object> map = (Map<String,Object>)value;
            add(map, path);
        } else if ( value instanceof List ) {
            List<Object> list = (List<Object>)value;
            add(list, path);
        }
        // Unwrap the value if it is a reference.
        Object putValue = (value instanceof Reference) ?
                ((Reference)value).value : value;
        // Put the value into the this.
        Object existingValue = map.putIfAbsent(path, putValue);
        // This is safe because normalizePath always adds a leading slash. The root path "/" prints
        // as "".
        String displayPath = path.substring(1); // Remove root path slash for printing.
        if ( !(value instanceof Map) && !(value instanceof List) ) {
            if ( existingValue != null ) {
                logger.warn("CONFIG: " + displayPath + " (overriden)");
            } else if ( value instanceof Reference ) {
                logger.info("CONFIG: " + displayPath + " = ******** <- " + ((Reference)value).reference);
            } else {
                logger.info("CONFIG: " + displayPath + " = " + value);
            }
        }
    }

    /**
     * Add a new map of values to this.
     * @param map A map of values.
     * @param path A path to prepend to the keys in the new map
     * (i.e. "edu/byu/lib/db/conf" path + map key "host" would yield a hash
     * path of "edu/byu/lib/db/conf/host").
     */
    public void add(Map<String,Object> map, String path) {
        // Normalize the path to make sure it starts with a single slash.
        // This allows for consistent hash keys.
        path = normalizePath(path);
        // If a map already exists at the path location, add the keys of the
        // new map that it doesn't contain yet to the existing map.
        Object existingValue = this.map.get(path);
        Map<String,Object> existingMap = null;
        if ( existingValue instanceof Map ) {
            existingMap = (Map<String,Object>)this.map.get(path);
        } 
        // Loop through all of the keys in the map, prepending the path and
        // adding them as values to this.
        for ( String key : map.keySet() ) {
            Object value = map.get(key);
            // Apply the path to the key.
            String subPath = normalizePath(path + "/" + key);
            // If a new value for the key doesn't already exist in this, add it.
            if ( existingMap != null && !existingMap.containsKey(key) ) {
                existingMap.put(key, value instanceof Reference ? ((Reference)value).value : value);
            }
            // Add the new k/v pair into this.
            add(value, subPath);
            // Unwrap the value if it is a reference.
            if ( value instanceof Reference ) {
                // This runs after add(), so the flat entry and the log see the Reference. The
                // nested map returned by a get on its parent holds only the resolved text.
                map.put(key, ((Reference)value).value);
            }
        }
    }

    /**
     * Add each element of the list to this under its indexed path
     * (i.e. "path[0]").
     * @param path The path to be applied to all the values in this list.
     */
    public void add(List<Object> list, String path) {
        path = normalizePath(path);
        for ( int i = 0 ; i < list.size() ; i++ ) {
            Object value = list.get(i);
            // Example: path "servers" with two elements gives "/servers[0]" and "/servers[1]".
            String subPath = path + "[" + i + "]";
            add(value, subPath);
            // Unwrap the value if it is a reference.
            if ( value instanceof Reference ) {
                list.set(i, ((Reference)value).value);
            }
        }
    }

    /**
     * Make sure that the path starts with a slash and collapse repeated
     * slashes.  This allows for consistent hash keys.
     */
    public String normalizePath(String path) {
        // Example: "a//b" becomes "/a/b", and "/" becomes "/" rather than "//". A leading slash is
        // always added, so keys given with or without one map to the same entry.
        path = "/" + path;
        path = path.replaceAll("//+", "/");
        return path;
    }

    /**
     * Recursively dereference the strings within maps and lists.
     */
    public Object dereference(Object value) {
        // Values are replaced in place inside the given map or list. Only strings are rewritten,
        // and other scalars pass through unchanged.
        if ( value == null ) {
            return null;
        }
        Object derefValue = value;
        if ( value instanceof Map ) {
            Map<String, Object> map = (Map<String, Object>)value;
            derefValue = dereference(map);
        } else if ( value instanceof List ) {
            List<Object> list = (List<Object>)value;
            derefValue = dereference(list);
        } else if ( value instanceof String ) {
            derefValue = dereference((String)value);
        }
        return derefValue;
    }

    public List<Object> dereference(List<Object> list) {
        if ( list == null ) return null;
        for ( int i = 0 ; i < list.size() ; i++ ) {
            Object value = list.get(i);
            Object derefValue = dereference(value);
            list.set(i, derefValue);
        }
        return list;
    }

    public Map<String, Object> dereference(Map<String, Object> map) {
        if ( map == null ) return null;
        for ( String key : map.keySet() ) {
            Object value = map.get(key);
            Object derefValue = dereference(value);
            // This replaces the value of an existing key, not the key set, so the iteration over
            // keySet() stays valid.
            map.put(key, derefValue);
        }
        return map;
    }

    /**
     * Looks for string of the format "${key}", replace the ${key} with the
     * {key} looked up from the system property by the same name.  Strings of
     * the format "<![URI[uri]]>" are replaced with the contents of the URI.
     */
    public Object dereference(String value) {
        if ( value == null ) {
            return null;
        }
        // The URI form must cover the whole string. If loading fails, the value falls through to
        // the ${...} check below.
        if ( value.matches("^<!\\[URI\\[.+\\]\\]>$") ) {
            String uriValue = value.replaceAll("^<!\\[URI\\[(.+)\\]\\]>$", "$1");
            try {
                URI uri = new URI(uriValue);
                String derefValue = IOUtils.toString(uri).trim();
                // The original text is kept as the reference so the log shows where the value came
                // from, not the loaded content.
                return new Reference(value, derefValue);
            } catch ( Exception e ) {
                logger.warn("Unable to load " + uriValue + " : " + e);
            }
        }
        if ( value.matches(".*\\$\\{([^\\}]+)\\}.*") ) {
            String derefValue = value;
            Pattern pattern = Pattern.compile("\\$\\{([^\\}]+)\\}");
            // A fresh matcher is needed after each replacement because derefValue has changed.
            // replace substitutes every copy of the same ${key} at once, as plain text; an unset
            // property gives "". Example: "${user.home}/x" becomes "/home/u/x" when user.home is
            // "/home/u".
            for (Matcher matcher = pattern.matcher(derefValue);
                    matcher.find();
                    matcher = pattern.matcher(derefValue)) {
                String key = matcher.group(1);
                String val = System.getProperty(key, "");
                derefValue = derefValue.replace("${" + key + "}", val);
            }
            return new Reference(value, derefValue);
        }
        return value;
    }

    /**
     * Get a boolean out of the configuration.
     */
    public Boolean get(String key, Boolean defaultValue) {
        Boolean value = defaultValue;
        try {
            // A missing key returns null here, and the NullPointerException is caught, so the
            // default is used. Any text other than "true" (ignoring case) yields false, not the
            // default.
            Object obj = get(key);
            if ( obj instanceof Boolean ) {
                value = (Boolean)obj;
            } else {
                value = Boolean.parseBoolean(obj.toString());
            }
        } catch ( Exception e ) {}
        return value;
    }

    /**
     * Get a double out of the configuration.
     */
    public Double get(String key, Double defaultValue) {
        Double value = defaultValue;
        try {
            // A missing key gives "", which fails parsing, so the default is returned. Parse
            // errors never reach the caller.
            String text = get(key,"");
            value = Double.parseDouble(text);
        } catch ( Exception e ) {}
        return value;
    }

    /**
     * Get a float out of the configuration.
     */
    public Float get(String key, Float defaultValue) {
        Float value = defaultValue;
        try {
            String text = get(key,"");
            value = Float.parseFloat(text);
        } catch ( Exception e ) {}
        return value;
    }

    /**
     * Get a integer out of the configuration.
     */
    public Integer get(String key, Integer defaultValue) {
        Integer value = defaultValue;
        try {
            String text = get(key,"");
            value = Integer.parseInt(text);
        } catch ( Exception e ) {}
        return value;
    }

    /**
     * Get a long out of the configuration.
     */
    public Long get(String key, Long defaultValue) {
        Long value = defaultValue;
        try {
            String text = get(key,"");
            value = Long.parseLong(text);
        } catch ( Exception e ) {}
        return value;
    }

    /**
     * Get a string out of the configuration.
     */
    public String get(String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = get(key).toString();
        } catch ( Exception e ) {}
        return value;
    }

    /**
     * Get an object of the same type as the given default value.  Return
     * the default value if no other value can be found.
     */
    public <T> T get(String key, T defaultValue) {
        T value = defaultValue;
        try {
            // The generic cast is erased and cannot fail here. A type mismatch only surfaces where
            // the caller uses the result.
            T pulledValue = (T)get(key);
            value = (pulledValue != null) ? pulledValue : value;
        } catch ( Exception e ) {}
        return value;
    }

    public <T> T get(String key, Class<T> type) {
        Object value = get(key);
        T valueCasted = (T)value;
        return valueCasted;
    }

    public Object get(String key) {
        if ( key == null ) {
            return null;
        }
        // Normalize the path (always starts with a single slash).
        key = normalizePath(key);
        // Returns null when the key is absent. The typed overloads rely on this to fall back to
        // their defaults.
        Object value = map.get(key);
        return value;
    }

    /**
     * Get a boolean out of the configuration.
     */
    public Boolean getBoolean(String key) {
        Boolean value = get(key, (Boolean)null);
        return value;
    }

    /**
     * Get a double out of the configuration.
     */
    public Double getDouble(String key) {
        Double value = get(key, (Double)null);
        return value;
    }

    /**
     * Get a float out of the configuration.
     */
    public Float getFloat(String key) {
        Float value = get(key, (Float)null);
        return value;
    }

    /**
     * Get a integer out of the configuration.
     */
    public Integer getInteger(String key) {
        Integer value = get(key, (Integer)null);
        return value;
    }

    /**
     * Get a long out of the configuration.
     */
    public Long getLong(String key) {
        Long value = get(key, (Long)null);
        return value;
    }

    /**
     * Get a string out of the configuration.
     */
    public String getString(String key) {
        String value = get(key, (String)null);
        return value;
    }

    /**
     * @param file The source of the configuration information.  Values from
     * this file are added to this, along with its host and tier specific
     * override files if they exist.
     * @param monitor If true, then the loaded config file will be monitored
     * for changes and automatically reloaded.  If false then this config
     * file will not be monitored.
     */
    public void loadYaml(File file, boolean monitor) throws IOException {
        if ( file == null ) {
            throw new NullPointerException("Config file cannot be null");
        }
        try {
            // The canonical path is preferred so the same file added twice has one form. If
            // resolving it fails, the absolute path is used instead.
            file = file.getCanonicalFile();
        } catch ( IOException e ) {
            file = file.getAbsoluteFile();
        }
        String filePath = file.getPath();
        if ( !file.canRead() ) {
            throw new IOException("Cannot read " + file);
        }
        // Add the new config file to the set of config files to reload.
        confFiles.add(file);
        List<File> configFiles = new ArrayList<File>();
        // A system property takes precedence over the environment variable of the same name.
        String tier = System.getProperty(TIER_ENV_PARAM, System.getenv(TIER_ENV_PARAM));
        String host = System.getProperty(HOST_ENV_PARAM, System.getenv(HOST_ENV_PARAM));
        // If the config file has an extension, look for environment override
        // versions of the file (i.e. conf.host.yml and conf.<env>.yml).
        if ( filePath.matches(".*\\..*") ) {
            // Host comes first, then tier, then the base file. Because the first value stored
            // wins, host overrides beat tier overrides, and both beat the base file.
            if ( host != null && !host.isEmpty() ) {
                configFiles.add(new File(filePath.replaceAll("\\.([^.]*)$", "." + host.toLowerCase() + ".$1")));
            }
            if ( tier != null && !tier.isEmpty() ) {
                configFiles.add(new File(filePath.replaceAll("\\.([^.]*)$", "." + tier.toLowerCase() + ".$1")));
            }
        }
        // Always include the specified config file last; values that were
        // already set by the env override files are kept.
        configFiles.add(file);

        // Load the config from java properties first.
        logger.info("----------------------------------------------------------------");
        logger.info("CONFIG: Environment Variables");
        // The TreeSet sorts the keys so they are logged in a stable order.
        for ( Object key : new TreeSet(System.getProperties().keySet()) ) {
            if ( key.toString().startsWith("edu.byu.lib") ) {
                String value = System.getProperty(key.toString());
                String dereferencedValue = String.valueOf(dereference(value));
                map.put(normalizePath(key.toString()), dereferencedValue);
                logger.info("CONFIG: " + key + " = " + (value.equals(dereferencedValue) ? "" : "(dereferenced) " ) + value);
            }
        }

        // Load the config files and their environment overrides
        FileSystemManager manager = VFS.getManager();
        for ( File configFile : configFiles ) {
            // Monitor the config file for changes.
            if ( monitor ) {
                // Files are watched even if they do not exist yet, so creating an override file
                // later triggers a reload.
                confFileMonitor.addFile(manager.toFileObject(configFile));
            }
            if ( configFile.exists() && configFile.canRead() ) {
                logger.info("----------------------------------------------------------------");
                logger.info("CONFIG: Loading \"" + configFile + "\"");
                // Load the config from YAML.
                Yaml yaml = new Yaml();
                // Each YAML file is added from the root "/", so its top-level keys become "/key".
                Object value;
                try ( BufferedReader reader = new BufferedReader(new FileReader(configFile)) ) {
                    value = yaml.load(reader);
                }
                // Load the new config keys into this.
                Object derefValue = dereference(value);
                // Add the derefenced values to this.
                add(derefValue, "/");
            }
        }
    }

    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * Reload the configuration from all of the known configuration files.
     */
    public void reloadConf() throws Exception {
        // A fresh instance is filled and then swapped in whole, so readers never see a half-loaded
        // map.
        Conf conf = new Conf();
        // Stop monitining the configuration files that will be read by conf.
        conf.confFileMonitor.stop();
        // Read all the configuration info from the configuration files (in the
        // order that they were read).
        for ( File file : confFiles ) {
            // Files load in their original order, so the precedence between them is unchanged.
            conf.loadYaml(file, false);
        }
        // Replace the current value of this with the new configuration info.
        this.map = conf.map;
    }

    private class ConfFileListener implements FileListener {
        /**
         * Any change, creation or deletion of a watched file rebuilds the whole configuration.
         */
        public void fileChanged(FileChangeEvent event) throws Exception {
            reloadConf();
        }
        public void fileCreated(FileChangeEvent event) throws Exception {
            reloadConf();
        }
        public void fileDeleted(FileChangeEvent event) throws Exception {
            reloadConf();
        }
    }

    /**
     * Holds resolved text next to the original expression. The expression is what gets logged, so
     * loaded secrets are never printed.
     */
    private class Reference {
        private String reference;
        private String value;
        public Reference(String reference, String value) {
            this.value = value;
            this.reference = reference;
        }
        @Override
        public String toString() {
            return value;
        }
    }

    public Object setProperties(Object subject, String key)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // A missing key yields an empty map, so no setters are called.
        Map<String,Object> properties = get(key, new HashMap<String,Object>());
        return setProperties(subject, properties);
    }

    public static Object setProperties(Object subject, Map<String,Object> properties)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // Loop through all of the public methods of the subject looking for 
        // setter methods.
        for ( Method method : subject.getClass().getMethods() ) {
            // Get the method name and see if it is prefixed with the word set.
            String methodName = method.getName();
            // Only public void setters with exactly one parameter are matched. Example: setHost is
            // matched, while setup and set are not.
            if ( methodName.startsWith("set") && methodName.length() > 3
                    && Character.isUpperCase(methodName.charAt(3))
                    && method.getReturnType().equals(void.class)
                    && Modifier.isPublic(method.getModifiers())
                    && method.getParameterTypes().length == 1 ) {
                // Get the name of the property that we're setting.
                String key = methodName.substring(3,4).toLowerCase() 
                        + methodName.substring(4);
                // If the properties configure this property, then call the
                // setter on the subject.
                Object property = properties.get(key);
                Class destClass = method.getParameterTypes()[0];
                // Absent properties are skipped, so a setter is never called with null.
                if ( property != null ) {
                    // Convert the propert into the required destination class.
                    Object propertyToSet = convert(property, destClass);
                    // Set the property on the subject.
                    method.invoke(subject, propertyToSet);
                }
            }
        }
        return subject;
    }

    public static <T> T convert(Object property, Class<T> destClass) {
        // Get the class of the source property.
        Class srcClass = property.getClass();
        // Return the property as the destination class type.
        if ( destClass.isAssignableFrom(srcClass) ) {
            return (T)property;
        }
        // Convert the property to the destination class type.
        String text = String.valueOf(property);
        // Checked before the numeric types, so a String parameter always gets the text form.
        // Number parse failures throw NumberFormatException, and Boolean.valueOf turns any text
        // other than "true" into false.
        if ( destClass.isAssignableFrom(String.class) ) {
            return (T)text;
        }
        else if ( destClass.isAssignableFrom(Integer.class)
                || destClass.isAssignableFrom(int.class) ) {
            return (T)Integer.valueOf(text);
        }
        else if ( destClass.isAssignableFrom(Boolean.class)
                || destClass.isAssignableFrom(boolean.class) ) {
            return (T)Boolean.valueOf(text);
        }
        else if ( destClass.isAssignableFrom(Long.class)
                || destClass.isAssignableFrom(long.class) ) {
            return (T)Long.valueOf(text);
        }
        else if ( destClass.isAssignableFrom(Double.class)
                || destClass.isAssignableFrom(double.class) ) {
            return (T)Double.valueOf(text);
        }
        else if ( destClass.isAssignableFrom(Float.class)
                || destClass.isAssignableFrom(float.class) ) {
            return (T)Float.valueOf(text);
        }
        throw new IllegalArgumentException("Unable to convert object of type "
                + srcClass + " to " + destClass);
    }
}

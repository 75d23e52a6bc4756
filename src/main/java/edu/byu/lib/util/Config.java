package edu.byu.lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Loads configuration from YAML and handles default values
 */
@Deprecated
public class Config {

    // Instance - Static Variables
    // =========================================================================

    static final Logger logger = LoggerFactory.getLogger(Config.class);

    public static final String TIERS_PROPERTY_NAME =
        "edu.byu.lib.util.config.tiers";

    // Instance - Nonstatic Variables
    // =========================================================================

    private volatile ConcurrentHashMap<String, Object> map =
        new ConcurrentHashMap<String, Object>();

    private List<File> confFiles = new ArrayList<File>();

    private Map<File, String[]> confTiers = new HashMap<File, String[]>();

    private DefaultFileMonitor confFileMonitor = new DefaultFileMonitor(
        new ConfFileListener());

    // Instance - Constructor
    // =========================================================================

    {
        // The monitor starts for every instance, even when no file is ever added to it.
        confFileMonitor.start();
    }

    // Instance - Helper Methods
    // =========================================================================

    /**
     * Adds the {@code List} to the configuration under the path provided.
     * 
     * @param list
     *            list to add
     * @param path
     *            path under which to add the list (not null)
     */
    public void add(List<Object> list, String path) {

        path = normalizePath(path);

        for (int i = 0; i < list.size(); i++) {

            Object value = list.get(i);
            // Each list element is stored under an indexed path: element 2 of "/servers" becomes
            // "/servers[2]".
            String subPath = path + "[" + i + "]";

            add(value, subPath);

            if (value instanceof Reference) {
                // This replaces the Reference with its resolved string in place, as is done for
                // maps.
                list.set(i, ((Reference) value).value);
            }
        }
    }

    /**
     * Adds the {@code Map} to the configuration under the path provided.
     *
     * @param map
     *            map to add
     * @param path
     *            path under which to add the map (not null)
     */
    public void add(Map<String, Object> map, String path) {

        path = normalizePath(path);

        Object existingValue = this.map.get(path);
        Map<String, Object> existingMap = null;
        if (existingValue instanceof Map) {
            existingMap = (Map<String, Object>) this.map.get(path);
        }

        for (String key : map.keySet()) {

            Object value = map.get(key);
            String subPath = normalizePath(path + "/" + key);

            // When a map already sits at this path, keys it lacks are merged into it. This keeps
            // get on the parent path in line with the child paths that came from lower-precedence
            // files. Keys it already has are left alone, so the higher-precedence value stays.
            if (existingMap != null && !existingMap.containsKey(key)) {
                existingMap.put(key, value instanceof Reference ? ((Reference) value).value
                    : value);
            }

            // Recursing first stores every nested child under its own path, such as "/a/b". After
            // that, the whole map is stored at the parent path.
            add(value, subPath);

            // After the child is recorded, the Reference is swapped for its resolved string. The
            // map stored at the parent path then holds plain values and not Reference wrappers.
            if (value instanceof Reference) {
                map.put(key, ((Reference) value).value);
            }
        }
    }

    /**
     * Add {@code value} and all nested {@code List}s and {@code Map}s to the
     * configuration under the path provided.
     *
     * @param value
     *            the value to add (null is added as an empty string)
     * @param path
     *            path under which to add the value
     */
    public void add(Object value, String path) {
        path = normalizePath(path);

        // A null, such as an empty YAML key, is stored as "". This matters because
        // ConcurrentHashMap rejects null values.
        value = value == null ? "" : value;

        // recursively process nested collections
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            add(map, path);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            add(list, path);
        }

        // The resolved string is stored and never the Reference itself. The Reference is kept only
        // so that the log can mask the value.
        Object putValue = value instanceof Reference ? ((Reference) value).value
            : value;

        // putIfAbsent keeps whatever value was stored first, so a later add at the same path never
        // replaces it and is only logged as overridden. The order of adds is therefore the order
        // of precedence.
        Object existingValue = map.putIfAbsent(path, putValue);

        // log the addition
        String displayPath = path.substring(1);
        if (!(value instanceof Map) && !(value instanceof List)) {
            if (existingValue != null) {
                logger.warn("CONFIG: " + displayPath + " (overriden)");
            } else if (value instanceof Reference) {
                // A referenced value is masked in the log, and only its source reference is shown.
                logger.info("CONFIG: " + displayPath + " = ******** <- "
                    + ((Reference) value).reference);
            } else {
                logger.info("CONFIG: " + displayPath + " = " + value);
            }
        }
    }

    /**
     * Dereferences the {@code List}. Any element that is itself a
     * {@code Map}, {@code List} or {@code String} that is a properly formatted
     * reference string will be dereferenced with the
     * {@link #dereference(Object)} method. Any kind of {@code List} can be
     * de-referenced, regardless.
     *
     * @param list
     *            the list to de-reference
     * @return the dereferenced {@code List} (i.e. the same list passed in with
     *         newly dereferenced values assigned to all items in it)
     */
    public List<Object> dereference(List<Object> list) {
        if (list == null) {
            return null;
        }

        for (int i = 0; i < list.size(); i++) {
            Object value = list.get(i);
            Object derefValue = dereference(value);
            list.set(i, derefValue);
        }

        return list;
    }

    /**
     * Dereferences the {@code Map}. Any value that is itself a {@code Map},
     * {@code List} or {@code String} that is a properly formatted reference
     * string will be dereferenced with the {@link #dereference(Object)} method.
     * Any kind of {@code Map} can be dereferenced, regardless.
     * 
     * @param map
     *            the Map to dereference
     * 
     * @return the dereferenced {@code Map} (i.e. the same map passed in with
     *         newly dereferenced values assigned to all items in it)
     */
    public Map<String, Object> dereference(Map<String, Object> map) {

        if (map == null) {
            return null;
        }

        for (String key : map.keySet()) {
            Object value = map.get(key);
            Object derefValue = dereference(value);
            // Values are replaced while iterating keySet. This is allowed because put on an
            // existing key does not change the key set's structure.
            map.put(key, derefValue);
        }

        return map;
    }

    /**
     * Dereferences the value, recursing into {@code Map}s and {@code List}s
     * and resolving reference strings. Any other value is returned as is.
     *
     * @param value
     *            the object to dereference (null returns null).
     *
     * @return the dereferenced value
     */
    public Object dereference(Object value) {

        if (value == null) {
            return null;
        }

        Object derefValue = value;
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            derefValue = dereference(map);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            derefValue = dereference(list);
        } else if (value instanceof String) {
            derefValue = dereference((String) value);
        }

        return derefValue;
    }

    /**
     * Dereferences URI references and system property references in strings
     *
     * @param value
     *            the value to dereference
     *
     * @return the dereferenced value
     */
    public Object dereference(String value) {

        if (value == null) {
            return null;
        }

        // dereference <![URI[uri]]>
        if (value.matches("^<!\\[URI\\[.+\\]\\]>$")) {

            String uriValue = value.replaceAll("^<!\\[URI\\[(.+)\\]\\]>$", "$1");

            try {

                URI uri = new URI(uriValue);
                String derefValue = IOUtils.toString(uri).trim();

                // remember the dereferencing information by returning
                // a properly packaged reference to it
                return new Reference(value, derefValue);

            } catch (Exception e) {
                logger.warn("Unable to load " + uriValue + " : " + e);
            }
        }

        // dereference ${key} from system properties
        if (value.matches(".*\\$\\{([^\\}]+)\\}.*")) {

            String derefValue = value;
            Pattern pattern = Pattern.compile("\\$\\{([^\\}]+)\\}");

            // The matcher is rebuilt after each replacement, so each pass resolves the first
            // remaining ${key}. replace also replaces every other occurrence of that same key.
            for (Matcher matcher = pattern.matcher(derefValue); matcher.find(); matcher =
                pattern.matcher(derefValue)) {

                String key = matcher.group(1);
                // The key and the property value are replaced as plain text. A missing property
                // gives "".
                String val = System.getProperty(key, "");
                derefValue = derefValue.replace("${" + key + "}",
                    val);
            }

            // remember the dereferencing information by returning
            // a properly packaged reference to it
            return new Reference(value, derefValue);
        }

        return value;
    }

    /**
     * Calls {@link #get(String)} for each path in {@code paths}, returning a
     * value for the first that returns non-null. If none return non-null, then
     * null is returned.
     * 
     * @param paths
     *            the paths to {@link #get(String)}
     * 
     * @return the value or null
     */
    public Object get(Collection<String> paths) {

        for (String path : paths) {

            Object value = get(path);

            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Gets the nearest value of the specified type at the {@code paths}
     * specified. May return null.
     *
     * @param paths
     *            the paths to search
     * @param type
     *            the type class for the value
     * 
     * @return the value or null
     */
    public <T> T get(Collection<String> paths, Class<T> type) {

        Object value = get(paths);

        // unchecked; a type mismatch surfaces at the caller
        T valueCasted = (T) value;

        return valueCasted;
    }

    /**
     * Gets the nearest value at the {@code paths} specified. The value returned
     * is of the type of {@code defaultValue}. The {@code defaultValue} is
     * returned if no value is found.
     *
     * @param paths
     *            the paths to search
     * @param defaultValue
     *            the value to return if nothing is found
     *
     * @return the value for the nearest key or the default value.
     */
    public <T> T get(Collection<String> paths, T defaultValue) {

        T value = defaultValue;

        try {

            T pulledValue = (T) get(paths);

            value = pulledValue != null ? pulledValue : value;

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the raw value at the {@code path} specified. May return null.
     *
     * @param path
     *            the path to retrieve
     * 
     * @return the value or null
     */
    public Object get(String path) {

        if (path == null) {
            return null;
        }

        path = normalizePath(path);

        // values are stored under their normalized path
        Object value = map.get(path);

        return value;
    }

    /**
     * Gets the value at the {@code key} specified and returns it as a boolean.
     * The {@code defaultValue} is returned if no value is found. A value that
     * is not a boolean is parsed from its string form.
     *
     * @param key
     *            the key to retrieve
     * @param defaultValue
     *            the value to return in case of any Exception
     *
     * @return the value or default
     */
    public Boolean get(String key, Boolean defaultValue) {

        Boolean value = defaultValue;

        try {

            Object obj = get(key);

            if (obj instanceof Boolean) {
                value = (Boolean) obj;
            } else {
                // A missing key makes obj null. The resulting NullPointerException is caught, and
                // the default is returned.
                value = Boolean.parseBoolean(obj.toString());
            }

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the value at the {@code key} specified, cast to the type given. May
     * return null.
     * 
     * @param key
     *            the key to retrieve
     * @param type
     *            the {@code Class} of the return type
     * 
     * @return the value or null
     */
    public <T> T get(String key, Class<T> type) {

        Object value = get(key);

        // unchecked; a type mismatch surfaces at the caller
        T valueCasted = (T) value;

        return valueCasted;
    }

    /**
     * Gets the value at the {@code key} specified and returns it as a double.
     * The {@code defaultValue} is returned for any exception or if no value is
     * found.
     *
     * @param key
     *            the key to retrieve
     * @param defaultValue
     *            the value to return in case of any Exception
     *
     * @return the value or default
     */
    public Double get(String key, Double defaultValue) {

        Double value = defaultValue;

        try {

            // The value goes through its string form so that both YAML numbers and numeric strings
            // parse. The default "" makes a missing key fail the parse and fall back to the
            // default.
            String text = get(key, "");

            value = Double.parseDouble(text);

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the value at the {@code key} specified and returns it as a float.
     * The {@code defaultValue} is returned for any exception or if no value is
     * found.
     *
     * @param key
     *            the key to retrieve
     * @param defaultValue
     *            the value to return in case of any Exception
     *
     * @return the value or default
     */
    public Float get(String key, Float defaultValue) {

        Float value = defaultValue;

        try {

            String text = get(key, "");

            value = Float.parseFloat(text);

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the value at the {@code key} specified and returns it as an
     * integer. The {@code defaultValue} is returned for any exception or if no
     * value is found.
     *
     * @param key
     *            the key to retrieve
     * @param defaultValue
     *            the value to return in case of any Exception
     *
     * @return the value or default
     */
    public Integer get(String key, Integer defaultValue) {

        Integer value = defaultValue;

        try {

            String text = get(key, "");

            value = Integer.parseInt(text);

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the value at the {@code key} specified and returns it as a long.
     * The {@code defaultValue} is returned for any exception or if no value is
     * found.
     *
     * @param key
     *            the key to retrieve
     * @param defaultValue
     *            the value to return in case of any Exception
     *
     * @return the value or default
     */
    public Long get(String key, Long defaultValue) {

        Long value = defaultValue;

        try {

            String text = get(key, "");

            value = Long.parseLong(text);

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the value at the {@code key} specified and returns it as a string.
     * The {@code defaultValue} is returned for any exception or if no value is
     * found.
     *
     * @param key
     *            the key to retrieve
     * @param defaultValue
     *            the value to return in case of any Exception
     *
     * @return the value or default
     */
    public String get(String key, String defaultValue) {

        String value = defaultValue;

        try {

            // A missing key throws NullPointerException here, which returns the default.
            value = get(key).toString();

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the value at the {@code key} specified. The value returned is of
     * the type of {@code defaultValue}. The {@code defaultValue} is returned if
     * no value is found.
     *
     * @param key
     *            the key to retrieve
     * @param defaultValue
     *            the value to return if nothing is found
     * 
     * @return the value or default
     */
    public <T> T get(String key, T defaultValue) {

        T value = defaultValue;

        try {

            // The cast is unchecked, so a stored value of another type is returned as is. A
            // mismatch shows up as a ClassCastException at the caller, not here.
            T pulledValue = (T) get(key);

            value = pulledValue != null ? pulledValue : value;

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gets the boolean for key specified. If {@code key} is not found then
     * this method returns null. This method is identical to calling
     * {@code get(key, (Boolean) null)}.
     *
     * @param key
     *            the key to retrieve
     *
     * @return the boolean value or null
     */
    public Boolean getBoolean(String key) {
        Boolean value = get(key, (Boolean) null);
        return value;
    }

    /**
     * Gets the double for key specified. If {@code key} not found or cannot be
     * parsed as a double then this method returns null. This method is
     * identical to calling {@code get(key, (Double) null)}.
     *
     * @param key
     *            the key to retrieve
     *
     * @return the double value or null
     */
    public Double getDouble(String key) {
        Double value = get(key, (Double) null);
        return value;
    }

    /**
     * Gets the float for key specified. If {@code key} not found or cannot be
     * parsed as a float then this method returns null. This method is
     * identical to calling {@code get(key, (Float) null)}.
     *
     * @param key
     *            the key to retrieve
     *
     * @return the float value or null
     */
    public Float getFloat(String key) {
        Float value = get(key, (Float) null);
        return value;
    }

    /**
     * Gets the integer for key specified. If {@code key} not found or cannot be
     * parsed as an integer then this method returns null. This method is
     * identical to calling {@code get(key, (Integer) null)}.
     *
     * @param key
     *            the key to retrieve
     *
     * @return the integer value or null
     */
    public Integer getInteger(String key) {
        Integer value = get(key, (Integer) null);
        return value;
    }

    /**
     * Gets the long for key specified. If {@code key} not found or cannot be
     * parsed as an long then this method returns null. This method is
     * identical to calling {@code get(key, (Long) null)}.
     *
     * @param key
     *            the key to retrieve
     *
     * @return the long value or null
     */
    public Long getLong(String key) {
        Long value = get(key, (Long) null);
        return value;
    }

    /**
     * Gets the string for key specified. If {@code key} is not found then this
     * method returns null. This method is identical to calling
     * {@code get(key, (String) null)}.
     *
     * @param key
     *            the key to retrieve
     *
     * @return the String value or null
     */
    public String getString(String key) {
        String value = get(key, (String) null);
        return value;
    }

    /**
     * Loads the YAML file specified and optionally monitors the file for
     * updates. The {@code tiers} will be loaded from the property referenced by
     * {@link #TIERS_PROPERTY_NAME}.
     * 
     * @see #loadYaml(File, String[], boolean)
     * 
     * @param file
     *            the file
     * @param monitor
     *            whether or not to monitor the file for changes
     * 
     * @throws IOException
     *             if the file does not exist or cannot be read
     */
    public void loadYaml(File file, boolean monitor) throws IOException {

        // With the property unset, "".split gives one empty string. The loop below skips it after
        // trim, so only the base file is loaded.
        String[] tiers =
            System.getProperty(TIERS_PROPERTY_NAME, "").split("\\s+");

        loadYaml(file, tiers, monitor);
    }

    /**
     * Loads the YAML file specified and optionally monitors the file for
     * updates. The {@code tiersProperty} provided is used to get the list of
     * {@code tiers} to load, the same as in {@link #loadYaml(File, boolean)}.
     *
     * @see #loadYaml(File, String[], boolean)
     * 
     * @param file
     *            the file
     * @param tiersProperty
     *            the property pointing to the list of tier names
     * @param monitor
     *            whether or not to monitor the file for changes
     * 
     * @throws IOException
     *             if the file does not exist or cannot be read
     */
    public void loadYaml(File file, String tiersProperty, boolean monitor)
        throws IOException {

        String[] tiers =
            System.getProperty(tiersProperty, "").split("\\s+");

        loadYaml(file, tiers, monitor);
    }

    /**
     * Loads the YAML file specified and optionally monitors the file for
     * updates. The {@code file} is added to the list of files to reload, and
     * each loaded file is monitored for changes if applicable. The
     * {@code tiers} is an String array of tiers to load. A tier file has the
     * name of the file passed in with the tier inserted before the extension,
     * and is located within the same directory. If the file name is
     * "config.yml" and the {@code tier} is "prod" then the file with the name
     * "config.prod.yml" will be loaded first, and its settings take precedence
     * over those in "config.yml". System properties starting with
     * "edu.byu.lib" are loaded as well.
     * 
     * @param file
     *            the file
     * @param tiers
     *            an array of tier names
     * @param monitor
     *            whether or not to monitor the files for changes
     * 
     * @throws IOException
     *             if the file does not exist or cannot be read
     */
    public void loadYaml(File file, String[] tiers, boolean monitor)
        throws IOException {

        // verify file
        if (file == null) {
            throw new NullPointerException("Config file cannot be null");
        }

        if (!file.canRead()) {
            throw new IOException("Cannot read " + file);
        }

        // remember the conf file and its tiers (for auto-update)
        confFiles.add(file);
        confTiers.put(file, tiers);

        // get the YAML configuration file for each tier
        List<File> confFiles = new ArrayList<File>();
        confFiles.add(file);
        for (String tier : tiers) {
            tier = tier.trim();
            if (!tier.isEmpty()) {
                // The tier is inserted before the last extension: "config.yml" with tier "prod"
                // becomes "config.prod.yml". A name without a dot matches nothing, so the result
                // is the base name itself.
                confFiles.add(new File(file.getParentFile(), file.getName()
                    .replaceAll("\\.([^.]*)$", "." + tier + ".$1")));
            }
        }

        // start from last tier and work back to first
        Collections.reverse(confFiles);

        // load all system properties with "edu.byu.lib" as the prefix
        logger.info("----------------------------------------------------------------");
        logger.info("CONFIG: Environment Variables");

        // System properties are stored before any file is read, so with putIfAbsent they take
        // precedence over every YAML value at the same key. Iterating a TreeSet logs them in
        // sorted key order.
        for (Object key : new TreeSet<Object>(System.getProperties().keySet())) {

            if (key.toString().startsWith("edu.byu.lib")) {

                String value = System.getProperty(key.toString());

                String dereferencedValue = dereference(value).toString();

                // Stored under the normalized path, as get looks it up: "/edu.byu.lib.x".
                map.put(normalizePath(key.toString()), dereferencedValue);

                logger.info("CONFIG: "
                    + key
                    + " = "
                    + (value.equals(dereferencedValue) ? ""
                        : "(dereferenced) ") + value);
            }
        }

        // setup VFS file system manager
        FileSystemManager manager = VFS.getManager();

        // load configuration files in order from tier files then file
        for (File configFile : confFiles) {

            // monitor if specified
            if (monitor) {
                // Tier files are registered with the monitor even when they do not exist yet. This
                // lets a later creation trigger fileCreated and a reload.
                confFileMonitor.addFile(manager.toFileObject(configFile));
            }

            // skip if no read or does not exist
            if (!(configFile.exists() && configFile.canRead())) {
                // A missing or unreadable tier file is skipped quietly. Only the base file is
                // checked, and it throws above.
                continue;
            }

            logger.info("----------------------------------------------------------------");
            logger.info("CONFIG: Loading \"" + configFile + "\"");

            Yaml yaml = new Yaml();
            Object value;
            try (BufferedReader reader = new BufferedReader(
                new FileReader(configFile))) {
                value = yaml.load(reader);
            }

            // de-reference
            Object derefValue = dereference(value);

            // add all values
            add(derefValue, "/");
        }
    }

    /**
     * Silly little method for ensuring paths are delimited properly and start
     * with a leading slash.
     *
     * @param path
     *            the path to normalize
     * 
     * @return the normalized path
     */
    public String normalizePath(String path) {

        // "a//b" becomes "/a/b", and "/" becomes "/". The leading slash is added and then
        // collapsed, so every stored path starts with exactly one slash.
        path = "/" + path;

        path = path.replaceAll("//+", "/");

        return path;
    }

    /**
     * Reloads the configuration file
     *
     * @throws Exception
     *             if anything goes wrong during reloading
     */
    public void reloadConf() throws Exception {
        // The reload is built in a separate instance whose monitor is stopped. The loads from that
        // instance are then swapped in with a single field assignment, so readers see either the
        // old map or the complete new one.
        Config conf = new Config();
        // The instance initializer already started this monitor. Stopping it keeps the throwaway
        // instance from running its own watch thread.
        conf.confFileMonitor.stop();
        for (File file : confFiles) {
            // Each file is reloaded with the tiers it was first loaded with.
            conf.loadYaml(file, confTiers.get(file), false);
        }
        // The map built by the new instance replaces this one.
        this.map = conf.map;
    }

    /**
     * Set's the object's properties with properties from under {@code key} in
     * this {@code Conf}. Property names are determined by removing the
     * first three chars from the name of the method (all "set" methods) and
     * downcasing the new first char. For example, the property "apple" in the
     * configuration would map to the method "setApple" of any class.
     *
     * @param obj
     *            the object to set the properties on
     * @param key
     *            the key to the map containing the properties
     *
     * @return this method returns the object back after the properties have
     *         been set.
     *
     * @throws IllegalAccessException
     *             if there is a logic error in implementation
     * @throws IllegalArgumentException
     *             if the property fails to be "converted" to the appropriate
     *             type
     * @throws InvocationTargetException
     *             if an exception is thrown from one of the set methods on the
     *             object
     */
    public Object setProperties(Object obj, String key)
        throws IllegalAccessException, IllegalArgumentException,
        InvocationTargetException {

        // This returns the merged map stored at the key path. A missing key gives an empty map,
        // and no setter is called.
        Map<String, Object> properties = get(key, new HashMap<String, Object>());
        return setProperties(obj, properties);
    }

    /**
     * So you can print out the configuration and see what it looks like.
     *
     * @return a {@link String} representation of the configuration
     */
    @Override
    public String toString() {
        return map.toString();
    }

    // Private - Inner / Nested Classes
    // =========================================================================

    /**
     * Contains information about replaced references so that the replaced value
     * can be safely written out as the reference rather than the resolved
     * value.
     *
     * @param reference
     *            the URL or variable reference string
     * @param value
     *            the resolved value
     */
    private class Reference {

        private String reference;
        private String value;

        public Reference(String reference, String value) {
            // value is the resolved text, and toString returns it. The raw reference is only used
            // for log output.
            this.value = value;
            this.reference = reference;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Listens to changes to the configuration file(s).
     */
    private class ConfFileListener implements FileListener {

        /**
         * Any change, creation or deletion of a watched file rebuilds the whole configuration from
         * every remembered file.
         */
        @Override
        public void fileChanged(FileChangeEvent event) throws Exception {
            reloadConf();
        }

        @Override
        public void fileCreated(FileChangeEvent event) throws Exception {
            reloadConf();
        }

        @Override
        public void fileDeleted(FileChangeEvent event) throws Exception {
            reloadConf();
        }
    }

    /**
     * Makes a best-effort to convert the property to the type specified by
     * {@code destClass}. If the property is already of the destination type
     * then the same object is returned. Otherwise the property is converted
     * to a String, then that string is parsed into the destination type.
     *
     * @param property
     *            the property to convert (not null)
     * @param destClass
     *            the class to convert the property to
     *
     * @param <T>
     *            object type
     *
     * @return the object appropriately cast as type {@code T}
     */
    public static <T> T convert(Object property, Class<T> destClass) {

        // short-circuit if the types match, no conversion necessary
        Class<?> srcClass = property.getClass();
        // For a primitive destClass, a boxed value is not assignable, so a boxed Integer for an
        // int setter goes on to the parse branch.
        if (destClass.isAssignableFrom(srcClass)) {
            return (T) property;
        }

        // only convert from simple String representation
        String text = String.valueOf(property);

        // convert to String
        if (destClass.isAssignableFrom(String.class)) {
            return (T) text;
        }

        // convert to Integer / int
        if (destClass.isAssignableFrom(Integer.class) // Integer
            || destClass.isAssignableFrom(int.class)) { // int

            // This throws NumberFormatException on non-numeric text. That exception is an
            // IllegalArgumentException and propagates to setProperties callers.
            return (T) Integer.valueOf(text);
        }

        // convert to Boolean / boolean
        if (destClass.isAssignableFrom(Boolean.class) // Boolean
            || destClass.isAssignableFrom(boolean.class)) { // boolean

            // Any text other than "true", ignoring case, gives false, never an error.
            return (T) Boolean.valueOf(text);

        }

        // convert to Long / long
        if (destClass.isAssignableFrom(Long.class) // Long
            || destClass.isAssignableFrom(long.class)) { // long

            return (T) Long.valueOf(text);
        }

        // convert to Double / double
        if (destClass.isAssignableFrom(Double.class) // Double
            || destClass.isAssignableFrom(double.class)) { // double

            return (T) Double.valueOf(text);
        }

        // convert to Float / float
        if (destClass.isAssignableFrom(Float.class) // Float
            || destClass.isAssignableFrom(float.class)) { // float

            return (T) Float.valueOf(text);
        }

        // Types other than String and the listed numeric and boolean types are rejected unless the
        // value is already assignable.
        throw new IllegalArgumentException(
            "Unable to convert object of type "
                + srcClass
                + " to " + destClass);
    }

    /**
     * Used to test the configuration class on the command prompt
     *
     * @param args
     *            the arguments given at the command prompt
     *
     * @throws Exception
     *             if anything goes wrong
     * 
     * @see #loadYaml(File, String[], boolean)
     */
    static public void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Conf conf.yml key");
            return;
        }
        File file = new File(args[0]);
        String key = args[1];
        Config conf = new Config();
        conf.loadYaml(file, false);
        String value = conf.get(key, "");
        System.out.println(value);
    }

    /**
     * Sets the properties on {@code obj} from the {@code properties} map
     * provided. Explanation see {@link #setProperties(Object, String)}.
     * 
     * @param obj
     *            the object to set the properties on.
     * @param properties
     *            the properties collection
     *            
     * @return the object with its properties set
     * 
     * @throws IllegalAccessException
     *             if the runtime environment disables the logic necessary
     * @throws IllegalArgumentException
     *             if any object at run-time fails to convert
     * @throws InvocationTargetException 
     *             if any of the properties throw an exception at run-time
     */
    static public Object setProperties(
        Object obj,
        Map<String, Object> properties) throws IllegalAccessException,
        IllegalArgumentException, InvocationTargetException {

        for (Method method : obj.getClass().getMethods()) {

            // checks whether this is a set method
            String methodName = method.getName();

            // map "setProp" => "prop"
            if (methodName.startsWith("set") && methodName.length() > 3
                && Character.isUpperCase(methodName.charAt(3))
                && method.getReturnType().equals(void.class)
                && Modifier.isPublic(method.getModifiers())
                && method.getParameterTypes().length == 1) {

                // convert method name to property name
                String key =
                    methodName.substring(3, 4).toLowerCase()
                        + methodName.substring(4);

                // get property from configuration
                Object property = properties.get(key);

                // get the destClass
                Class<?> destClass = method.getParameterTypes()[0];

                // set property
                if (property != null) {
                    Object propertyToSet = convert(property, destClass);
                    method.invoke(obj, new Object[] { propertyToSet });
                }
            }
        }

        return obj;
    }
}

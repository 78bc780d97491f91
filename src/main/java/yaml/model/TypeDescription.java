/*
 * Describes one Java type with its YAML tag and an optional implementation class, and works out
 * which of its properties take part, using a PropertyUtils that must first be set through
 * setPropertyUtils. Without it, single lookups return null and getProperties returns null.
 * Membership draws on declared MutableProperty entries in the properties map, an include list, and
 * an exclude set applied to both. getProperties caches its first non-null result and returns that
 * set on later calls, so fields changed afterwards are not reflected. Declared properties are
 * resolved lazily, once, by loadAllProperties.
 */
package yaml.model;

import errors.YAMLException;
import beans.BeanAccess;
import beans.MutableProperty;
import beans.Property;
import beans.PropertyUtils;
import nodes.Tag;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Describes the properties and the tag of a type.
 */
public class TypeDescription {

    private static final Logger logger = Logger.getLogger(TypeDescription.class.getPackage()
            .getName());
    private final Class<? extends Object> type;
    private Tag tag;
    private Class<?> impl;
    private Map<String, MutableProperty> properties = Collections.emptyMap();
    protected Set<String> excludedProperties = Collections.emptySet();
    protected String[] includedProperties = null;
    private transient Set<Property> cachedProperties;
    protected BeanAccess beanAccess;
    private transient PropertyUtils propertyUtils;
    private transient boolean propertiesLoaded;

    public TypeDescription(Class<? extends Object> clazz, Tag tag, Class<?> implementation) {
        this.type = clazz;
        this.tag = tag;
        this.impl = implementation;
        beanAccess = null;
    }

    public TypeDescription(Class<? extends Object> clazz) {
        this(clazz, null, null);
    }

    /**
     * Uses the beanAccess-specific lookup only when beanAccess is set; the constructors leave it
     * null.
     */
    private Property findProperty(String name) {
        if (propertyUtils != null) {
            if (beanAccess == null) {
                return propertyUtils.getProperty(type, name);
            } else {
                return propertyUtils.getProperty(type, name, beanAccess);
            }
        } else {
            return null;
        }
    }

    /**
     * Load all the properties
     */
    private void loadAllProperties() {
        // Each declared property receives the looked-up Property for its name; a YAMLException for
        // one name skips setValue for that entry and moves on, and the flag is set even if every
        // lookup failed.
        for (MutableProperty mp : properties.values()) {
            try {
                mp.setValue(findProperty(mp.getName()));
            } catch (YAMLException e) {
                // failures are ignored
            }
        }
        propertiesLoaded = true;
    }

    public void setPropertyUtils(PropertyUtils propertyUtils) {
        this.propertyUtils = propertyUtils;
    }

    public Property getProperty(String name) {
        if (!propertiesLoaded) {
            loadAllProperties();
        }
        // A declared property takes precedence over a fresh lookup of the same name.
        if (properties.containsKey(name)) {
            return properties.get(name);
        } else {
            return findProperty(name);
        }
    }

    /**
     * Get the whole collection of properties for the model
     *
     * @return Set of {@link Property} instances to handle or null if no
     *         {@link PropertyUtils} is set
     */
    public Set<Property> getProperties() {
        if (cachedProperties != null) {
            return cachedProperties;
        } else {
            if (propertyUtils != null) {
                Set<Property> preset;
                // An include list alone decides membership and order: ["a","b","c"] with "b"
                // excluded yields a then c, each obtained through getProperty.
                if (includedProperties != null) {
                    cachedProperties = new LinkedHashSet<Property>();
                    for (String name : includedProperties) {
                        if (!excludedProperties.contains(name)) {
                            cachedProperties.add(getProperty(name));
                        }
                    }
                    return cachedProperties;
                } else {
                    if (beanAccess == null) {
                        preset = propertyUtils.getProperties(type);
                    } else {
                        preset = propertyUtils.getProperties(type, beanAccess);
                    }
                    // With no declared properties and nothing excluded, the set from PropertyUtils
                    // is cached and returned as it is, without a copy.
                    if (properties.isEmpty()) {
                        if (excludedProperties.isEmpty()) {
                            cachedProperties = preset;
                            return cachedProperties;
                        } else {
                            cachedProperties = new LinkedHashSet<Property>();
                            for (Property property : preset) {
                                if (!excludedProperties.contains(property.getName())) {
                                    cachedProperties.add(property);
                                }
                            }
                            return cachedProperties;
                        }
                    } else {
                        // properties.size() > 0
                        if (!propertiesLoaded) {
                            loadAllProperties();
                        }
                        // Declared writable properties are added before the PropertyUtils ones, so
                        // the LinkedHashSet iterates them first; declared ones that are not
                        // writable are left out.
                        cachedProperties = new LinkedHashSet<Property>();
                        for (MutableProperty property : properties.values()) {
                            if (!excludedProperties.contains(property.getName())) {
                                if (property.isWritable()) {
                                    cachedProperties.add(property);
                                }
                            }
                        }
                        for (Property property : preset) {
                            if (!excludedProperties.contains(property.getName())) {
                                cachedProperties.add(property);
                            }
                        }
                        return cachedProperties;
                    }
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Get tag
     */
    public Tag getTag() {
        return tag;
    }

    /**
     * Get Java class
     */
    public Class<? extends Object> getType() {
        return type;
    }

    @Override
    public String toString() {
        // Builds for example TypeDescription for class x.Foo (tag='null') when no tag was given,
        // since StringBuilder appends null as the text null.
        StringBuilder buf = new StringBuilder();
        buf.append("TypeDescription for ");
        buf.append(getType());
        buf.append(" (tag='");
        buf.append(getTag());
        buf.append("'");
        buf.append(")");
        return buf.toString();
    }

}

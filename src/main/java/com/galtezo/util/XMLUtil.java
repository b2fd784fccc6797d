/*
 * Turns an XMLTag tree into nested HashMap, ArrayList, Properties and String values. tagToHashMap
 * walks a tag's children and asks valueOf for each child's value. valueOf calls back into
 * tagToHashMap for children that contain tags or have a _LIST name, so the recursion follows the
 * tree.
 */
package com.galtezo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Converts XML tags into the settings maps the services read.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * Maps each tag contained in the given one by its name to its value:
     * <ul>
     * <li>a tag whose name ends in "_PROPERTIES" gives a {@link Properties} of its contained tags'
     * texts;</li>
     * <li>any other tag with contained tags, or whose name ends in "_LIST", gives a HashMap made
     * by this same rule;</li>
     * <li>any other tag gives its text;</li>
     * <li>in a tag whose name ends in "_LIST", and for any name that occurs more than once, the name
     * maps to an ArrayList of the values in document order.</li>
     * </ul>
     * For example, {@code <SERVICE_LIST><SERVICE><NAME>A</NAME></SERVICE></SERVICE_LIST>} gives
     * {SERVICE_LIST={SERVICE=[{NAME=A}]}}.
     */
    public static HashMap tagToHashMap(XMLTag tag) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The tag's own name decides list mode; a tag with a null name is treated as an ordinary
        // tag.
        boolean isList = tag.getName() != null && tag.getName().endsWith("_LIST");
        for (XMLTag child : tag.getContainedTags()) {
            Object value = valueOf(child);
            Object existing = map.get(child.getName());
            // A third or later occurrence of a name is appended to the list made at the second;
            // valueOf never returns an ArrayList itself.
            if (existing instanceof ArrayList) {
                ((ArrayList<Object>) existing).add(value);
            } else if (existing != null) {
                // The second occurrence turns the single value into a list: <A>1</A><A>2</A> gives
                // A=[1, 2].
                ArrayList<Object> list = new ArrayList<Object>();
                list.add(existing);
                list.add(value);
                map.put(child.getName(), list);
            } else if (isList) {
                ArrayList<Object> list = new ArrayList<Object>();
                list.add(value);
                map.put(child.getName(), list);
            } else {
                map.put(child.getName(), value);
            }
        }
        return map;
    }

    private static Object valueOf(XMLTag tag) {
        // Properties keep only each child's text; grandchildren are dropped, and a repeated name
        // keeps its last text.
        if (tag.getName().endsWith("_PROPERTIES")) {
            Properties properties = new Properties();
            for (XMLTag child : tag.getContainedTags()) {
                properties.setProperty(child.getName(), child.getValue());
            }
            return properties;
        }
        // A _LIST tag with no children gives an empty HashMap, not an empty string.
        if (tag.getContainedTags().isEmpty() && !tag.getName().endsWith("_LIST")) {
            return tag.getValue();
        }
        return tagToHashMap(tag);
    }
}

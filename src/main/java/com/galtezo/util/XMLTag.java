/*
 * Parses an XML string with the JDK DOM parser and copies the root element into a tree of XMLTag
 * objects. Each holds a tag name, the joined text directly inside it and its child tags in
 * document order. build must run before the getters mean anything, as name stays null until then.
 * getContainedTag searches this tree depth first, and XMLUtil reads it through the package-private
 * getters.
 */
package com.galtezo.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML element as a tree of tags: its name, its text and its contained tags. A tag built from an
 * XML string stands for the document's root element.
 */
public class XMLTag {

    private final boolean trimValues;
    private String name;
    private String value = "";
    /**
     * fill appends to this list, and getContainedTags returns the same live list.
     */
    private final List<XMLTag> containedTags = new ArrayList<XMLTag>();

    /**
     * @param trimValues whether surrounding white space is dropped from the text of the tags
     */
    public XMLTag(boolean trimValues) {
        this.trimValues = trimValues;
    }

    /**
     * Parses the XML document and makes this tag its root element.
     */
    public void build(String xml) throws IOException, SAXException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A default factory is not namespace-aware, so tag names come back as written, prefix
            // included.
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        // Drops earlier children so build can run again on the same tag; fill replaces name and
        // value.
        containedTags.clear();
        fill(root);
    }

    /**
     * Recurses once per nesting level of the document.
     */
    private void fill(Element element) {
        name = element.getTagName();
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Each child element gets a new tag with the same trim setting.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                XMLTag child = new XMLTag(trimValues);
                child.fill((Element) node);
                containedTags.add(child);
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        // Trimming applies once to the joined text, not to each piece.
        value = trimValues ? text.toString().trim() : text.toString();
    }

    /**
     * The first tag of the given name among the tags this one contains, at any depth (depth
     * first), or null.
     */
    public XMLTag getContainedTag(String tagName) {
        for (XMLTag child : containedTags) {
            // A child is checked before its own subtree, and that whole subtree before the next
            // child, so the first match in document order wins; this tag itself is never matched.
            if (child.name.equals(tagName)) {
                return child;
            }
            XMLTag found = child.getContainedTag(tagName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }

    List<XMLTag> getContainedTags() {
        // Returns the internal list, so changes made through it change the tree.
        return containedTags;
    }
}

/*
 * Walks the pull parser's events once, keeping two stacks in step: the open elements and, for
 * each, the prefix-to-namespace map in force. A start tag attaches a new element to the element on
 * top (the first start tag fills the document's root), reads its xmlns declarations before naming
 * it, then pushes. An end tag pops both stacks and keeps the collected text only if the element
 * has no children. Any exception ends the walk with null.
 */
package app.util;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.promobile.zero.common.models.XmlDocument;
import jp.co.draratro.promobile.zero.common.models.XmlDocument.XmlElement;
import jp.co.draratro.promobile.zero.common.models.XmlDocument.XmlNamespace;

import org.xmlpull.v1.XmlPullParser;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Reads an XML file into an XmlDocument, the form XmlDocument writes: namespace declarations
 * become XmlNamespace objects on their element (and on the document), prefixed names are split
 * into namespace and local name, and a leaf element keeps its text.
 */
public final class XmlModelParser {

    private static final Logger2 LOG = LoggerFactory.getLogger(XmlModelParser.class);

    private XmlModelParser() {
    }

    /**
     * The document in file, or null when it cannot be read or parsed.
     */
    public static XmlDocument parseFile(File file) {
        // The stream is closed on every exit; a missing file throws here and is caught below,
        // giving null.
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the input; namespace processing stays
            // off by default, so xmlns declarations arrive as plain attributes and names keep
            // their prefixes.
            parser.setInput(in, null);
            XmlDocument document = new XmlDocument();
            // Elements whose end tag has not come yet; the top is the parent of the next start
            // tag.
            Deque<XmlElement> open = new ArrayDeque<>();
            // One map per open element; the default namespace sits under the null key.
            Deque<Map<String, XmlNamespace>> scopes = new ArrayDeque<>();
            StringBuilder text = new StringBuilder();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    XmlElement element = open.isEmpty() ? document.getRoot() : document.new XmlElement();
                    if (!open.isEmpty()) {
                        open.peek().addChild(element);
                    }
                    // A copy of the parent's map lets a child redeclare a prefix without changing
                    // the parent's binding, and popping the copy restores it.
                    Map<String, XmlNamespace> scope = scopes.isEmpty() ? new HashMap<>() : new HashMap<>(scopes.peek());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String name = parser.getAttributeName(i);
                        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                            // "xmlns" declares the default namespace (null prefix); for "xmlns:a"
                            // the six characters "xmlns:" are cut off, leaving "a".
                            String prefix = name.equals("xmlns") ? null : name.substring(6);
                            XmlNamespace namespace = document.new XmlNamespace(prefix, parser.getAttributeValue(i));
                            element.addNamespace(namespace);
                            document.addNamespace(namespace);
                            scope.put(prefix, namespace);
                        }
                    }
                    // Declarations were read in the first loop, so in <a:x xmlns:a="u"> the prefix
                    // a already resolves on its own tag.
                    element.setNamespace(namespaceOf(parser.getName(), scope, document));
                    element.setName(localName(parser.getName()));
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String name = parser.getAttributeName(i);
                        if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                            // Unprefixed attributes get no namespace, while an unprefixed element
                            // takes the default one from scope.
                            XmlNamespace namespace = name.indexOf(':') < 0 ? null : namespaceOf(name, scope, document);
                            element.addAttribute(element.new XmlAttribute(namespace, localName(name), parser.getAttributeValue(i)));
                        }
                    }
                    open.push(element);
                    scopes.push(scope);
                    // Text seen before this start tag belonged to the parent's layout and is
                    // dropped.
                    text.setLength(0);
                } else if (event == XmlPullParser.TEXT) {
                    // Appended, so text split over several TEXT events is joined.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    XmlElement element = open.pop();
                    scopes.pop();
                    // Text between child elements is only the layout's white space.
                    if (element.getChildren().isEmpty() && text.length() > 0) {
                        // <a>hi</a> keeps "hi"; in <a> <b/> </a> the element a has a child and
                        // gets no text.
                        element.setText(text.toString());
                    }
                    text.setLength(0);
                }
            }
            return document;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    private static String localName(String qualifiedName) {
        // With no colon, indexOf gives -1 and the whole name is kept; "a:b" gives "b".
        return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    }

    /**
     * The namespace of a qualified name: its prefix's declaration in scope, the reserved "xml"
     * namespace, or the default namespace for an unprefixed name.
     */
    private static XmlNamespace namespaceOf(String qualifiedName, Map<String, XmlNamespace> scope, XmlDocument document) {
        int colon = qualifiedName.indexOf(':');
        // An unprefixed name yields the null prefix, the key of the default namespace.
        String prefix = colon < 0 ? null : qualifiedName.substring(0, colon);
        if ("xml".equals(prefix)) {
            // The "xml" prefix is bound without any declaration, so it is looked up on the
            // document by its fixed URI.
            return document.getNamespace("http://www.w3.org/XML/1998/namespace");
        }
        // An undeclared prefix gives null.
        return scope.get(prefix);
    }
}

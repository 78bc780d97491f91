/*
 * Holds an in-memory XML tree of nested elements, attributes, namespace declarations and text, and
 * serializes it to a UTF-8 string or byte array through Android's XmlSerializer. Callers build the
 * tree from getRoot() by adding children and attributes. They resolve namespaces by URI through
 * getNamespace, which searches namespaces registered with addNamespace and then the reserved "xml"
 * namespace. Text is unescaped when stored, and writeElement recursively writes each element on
 * its own tab-indented line.
 */
package jp.co.draratro.promobile.zero.common.models;

import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * This class is a wrapper class of XML document.
 */
public class XmlDocument implements Serializable {

    private static final long serialVersionUID = 1;
    private static final Logger2 logger = LoggerFactory.getLogger(XmlDocument.class);

    /**
     * Filled by addNamespace and read only by getNamespace; namespace declarations in the output
     * come from each element's own namespace list instead.
     */
    private final List<XmlNamespace> namespaces;
    /**
     * Fallback for getNamespace, holding the predefined "xml" prefix bound to its W3C namespace
     * URI.
     */
    private final List<XmlNamespace> reservedNamespaces;
    private XmlElement root;
    private String encoding = null;


    /**
     * A non-static inner class, so instances need an enclosing document and are created as
     * document.new XmlNamespace(prefix, uri).
     */
    public final class XmlNamespace implements Serializable {

        private static final long serialVersionUID = 1;

        private final String prefix;
        private final String uri;

        public XmlNamespace(String prefix, String uri) {
            this.prefix = prefix;
            this.uri = uri;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getUri() {
            return uri;
        }


        /**
         * Two namespaces are equal when both prefix and URI are equal, and two null values count
         * as equal.
         */
        @Override
        public boolean equals(Object another) {
            if (another == this) return true;
            if (!(another instanceof XmlNamespace)) return false;

            XmlNamespace comparison = (XmlNamespace) another;
            Object prefix = comparison.getPrefix();
            Object thisPrefix = this.getPrefix();
            if (thisPrefix == null ? prefix != null : !thisPrefix.equals(prefix)) return false;
            Object uri = this.getUri();
            Object comparisonUri = comparison.getUri();
            return uri == null ? comparisonUri == null : uri.equals(comparisonUri);
        }

        /**
         * Matches equals by hashing the same two fields, with 43 for a null. For example, a null
         * prefix and a null URI give (1*59+43)*59+43 = 6061.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;

            Object prefix = this.getPrefix();
            result = result * PRIME + (prefix == null ? 43 : prefix.hashCode());

            Object uri = this.getUri();
            result = result * PRIME + (uri == null ? 43 : uri.hashCode());

            return result;
        }

        @Override
        public String toString() {
            return "XmlData.Namespace(mPrefix=" + this.getPrefix() + ", mUri=" + this.getUri() + ")";
        }
    }


    /**
     * A non-static inner class bound to its document, whose unescapeXml setText calls through
     * XmlDocument.this. A null namespace or a namespace with a null prefix means the element is
     * unprefixed.
     */
    public class XmlElement implements Serializable {

        private static final long serialVersionUID = 1;

        private final List<XmlElement.XmlAttribute> attributes;
        private final List<XmlElement> children;
        private final List<XmlNamespace> namespaces;
        private XmlNamespace namespace;
        private String name;
        private String text;


        /**
         * Bound to an enclosing XmlElement instance. Its fields are set only by the constructor.
         */
        public class XmlAttribute implements Serializable {

            private static final long serialVersionUID = 1;

            private XmlNamespace namespace;
            private String name;
            private String value;

            public XmlAttribute(XmlNamespace namespace, String name, String value) {
                this.namespace = namespace;
                this.name = name;
                this.value = value;
            }

            public String getName() {
                return this.name;
            }
            public XmlNamespace getNamespace() {
                return this.namespace;
            }
            public String getValue() {
                return this.value;
            }
        }


        public XmlElement() {
            this.namespace = null;
            this.name = null;
            this.text = null;
            this.namespaces = new ArrayList<>();
            this.attributes = new ArrayList<>();
            this.children   = new ArrayList<>();
        }


        public void addAttribute(XmlAttribute attribute) {
            this.attributes.add(attribute);
        }

        public void addChild(XmlElement element) {
            this.children.add(element);
        }

        public void addNamespace(XmlNamespace namespace) {
            this.namespaces.add(namespace);
        }

        public List<XmlElement.XmlAttribute> getAttributes() {
            return this.attributes;
        }

        /**
         * Finds only attributes with no namespace or with a null prefix.
         */
        public String getAttribute(String name) {
            return this.getAttributeValue(null, name);
        }

        /**
         * Get the value of attribute that has the specified name.
         *
         * @param namespacePrefix The namespace prefix of attribute.
         * @param name The name of attribute.
         * @return The attribute value, or null if it does not exist.
         */
        public String getAttributeValue(String namespacePrefix, String name) {
            // Scans every attribute without breaking, so when several match, the last one wins.
            // With a null prefix, an attribute matches only if it has no namespace or a null
            // prefix. Otherwise its namespace prefix must equal the one given. Every attribute
            // must have a non-null name, since its name is dereferenced in the comparison.
            String retval = null;
            for (XmlElement.XmlAttribute attribute : this.getAttributes()) {
                if (attribute.getName().equals(name)) {
                    if (namespacePrefix == null) {
                        if ((attribute.getNamespace() != null) && (attribute.getNamespace().getPrefix() != null)) {
                            continue;
                        }
                        retval = attribute.getValue();
                    } else if ((attribute.getNamespace() != null) && (attribute.getNamespace().getPrefix() != null)
                            && attribute.getNamespace().getPrefix().equals(namespacePrefix)) {
                        retval = attribute.getValue();
                    }
                }
            }
            return retval;
        }

        public List<XmlElement> getChildren() {
            return this.children;
        }
        public List<XmlNamespace> getNamespaces() {
            return this.namespaces;
        }

        public XmlElement getChild(String name) {
            return this.getChild(null, name);
        }

        /**
         *
         * @param namespacePrefix The namespace prefix of child element.
         * @param name The name of child element.
         * @return null or XmlElement object.
         */
        public XmlElement getChild(String namespacePrefix, String name) {

            // Returns the first matching child in insertion order. The null-prefix case matches
            // only children with no namespace or a null prefix, the same rule getAttributeValue
            // uses.
            XmlElement retval = null;
            for (XmlElement child : this.getChildren()) {
                if (child.getName().equals(name)) {
                    if (namespacePrefix == null) {
                        if ((child.namespace ==  null) || (child.getNamespace().getPrefix() == null)) {
                            retval = child;
                            break;
                        }
                    } else if (   (child.getNamespace() != null)
                               && (child.getNamespace().getPrefix() != null)
                               && (child.getNamespace().getPrefix().equals(namespacePrefix))) {
                        retval = child;
                        break;
                    }
                }
            }
            return retval;
        }


        public List<XmlElement> getChildren(String name) {
            return this.getChildren(null, name);
        }

        /**
         * Uses the same matching rule as getChild but collects every match in order into a new
         * list, which is empty when nothing matches.
         */
        public List<XmlElement> getChildren(String namespacePrefix, String name) {
            List<XmlElement> retval = new ArrayList<>();
            for (XmlElement child : this.getChildren()) {
                if (child.getName().equals(name)) {
                    if (namespacePrefix == null) {
                        if ((child.namespace ==  null) || (child.getNamespace().getPrefix() == null)) {
                            retval.add(child);
                        }
                    } else if (   (child.getNamespace() != null)
                            && (child.getNamespace().getPrefix() != null)
                            && (child.getNamespace().getPrefix().equals(namespacePrefix))) {
                        retval.add(child);
                    }
                }
            }
            return retval;
        }

        public String getName() {
            return this.name;
        }
        public XmlNamespace getNamespace() {
            return this.namespace;
        }
        public String getText() {
            return this.text;
        }

        public void setName(String name) {
            this.name = name;
        }
        public void setNamespace(XmlNamespace namespace) {
            this.namespace = namespace;
        }
        /**
         * The value is stored unescaped, and null becomes "", so getText is non-null after any
         * setText. The serializer escapes it again on output, so "&lt;" is stored as "<" and
         * written back as "&lt;".
         */
        public void setText(String value) {
            this.text = XmlDocument.this.unescapeXml(value);
        }
    }


    /**
     * The root starts with a null name, namespace and text; callers name it through
     * getRoot().setName before serializing.
     */
    public XmlDocument() {
        this.namespaces = new ArrayList<>();
        this.root = new XmlElement();
        this.reservedNamespaces = new ArrayList<>();
        this.reservedNamespaces.add(new XmlNamespace("xml", "http://www.w3.org/XML/1998/namespace"));
    }



    /**
     * replace XML escape character.
     *
     * @param value The target string.
     * @return The unescaped string, or a blank string if the value is null.
     */
    private String unescapeXml(String value) {
        // A null input yields an empty string rather than null.
        if (value == null) {
            return "";
        }
        // Only these five named entities are replaced; numeric character references such as
        // "&#38;" are left unchanged.
        value = value.replace("&apos;", "\'");
        value = value.replace("&quot;", "\"");
        value = value.replace("&gt;", ">");
        value = value.replace("&lt;", "<");
        // "&amp;" must be replaced last so that an escaped entity stays literal: "&amp;lt;"
        // becomes "&lt;", not "<".
        value = value.replace("&amp;", "&");
        return value;
    }


    /**
     * Writes one element and then recurses into its children, so nesting depth follows the tree.
     * The indentation newlines and tabs go out as text nodes, so they become part of the
     * document's content.
     */
    private void writeElement(XmlSerializer serializer, XmlDocument.XmlElement element) throws IOException {
        serializer.text("\n");

        // getDepth() counts the tags open before this one, so the root gets no tab and its direct
        // children get one.
        for (int i = 0; i < serializer.getDepth(); i++) {
            serializer.text("\t");
        }

        String tagName = null;
        // A null namespace throws on getPrefix(), and the catch falls back to the bare name, as it
        // does for a null or empty prefix.
        try {
            String prefix = element.getNamespace().getPrefix();
            if ((prefix != null) && (prefix.length() >= 1)) {
                tagName = prefix + ":" + element.getName();
            } else {
                tagName = element.getName();
            }
        } catch (Exception e) {
            tagName = element.getName();
        }

        // The prefixed name is passed with a null namespace, so the serializer does no namespace
        // handling of its own and the xmlns attributes below supply the declarations.
        serializer.startTag(null, tagName);

        // A null prefix declares the default namespace as "xmlns"; any other prefix declares
        // "xmlns:prefix". These declarations are written before the ordinary attributes.
        for (XmlDocument.XmlNamespace namespace : element.getNamespaces()) {
            String prefix = (namespace.getPrefix() == null)
                          ? "xmlns"
                          : "xmlns:" + namespace.getPrefix();
            serializer.attribute(null, prefix, namespace.getUri());
        }

        for (XmlDocument.XmlElement.XmlAttribute attribute : element.getAttributes()) {
            String attributeName = null;

            try {
                String prefix = attribute.getNamespace().getPrefix();
                if ((prefix != null) && (prefix.length() >= 1)) {
                    attributeName = prefix + ":" + attribute.getName();
                } else {
                    attributeName = attribute.getName();
                }
            } catch (Exception e) {
                attributeName = attribute.getName();
            }
            serializer.attribute(null, attributeName, attribute.getValue());
        }


        boolean hasChildren = false;
        for (XmlDocument.XmlElement child : element.getChildren()) {
            this.writeElement(serializer, child);
            hasChildren = true;
        }
        // After startTag the depth is one more than when the indent was written, so getDepth() - 1
        // tabs line the closing tag up with its opening tag. For example, a root with children
        // closes at column 0.
        if (hasChildren) {
            serializer.text("\n");
            for (int i = 0; i < serializer.getDepth() - 1; i++) {
                serializer.text("\t");
            }
        }

        // Text is written after any children and their closing indentation, so mixed content ends
        // up just before the end tag.
        if (element.getText() != null) {
            serializer.text(element.getText());
        }

        serializer.endTag(null, tagName);
    }


    public void addNamespace(XmlDocument.XmlNamespace namespace) {
        this.namespaces.add(namespace);
    }

    /**
     * Converts the null that toXmlString returns on failure into an IllegalStateException.
     */
    public byte[] toBytes() {
        String xml = this.toXmlString();
        if (xml == null) {
            throw new IllegalStateException("toXmlString failed");
        }
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Registered namespaces are searched before the reserved one, so one registered with the "xml"
     * URI takes precedence. The result is null when no URI matches, and uri must not be null.
     */
    public XmlDocument.XmlNamespace getNamespace(String uri) {
        XmlDocument.XmlNamespace retval = null;

        for (XmlDocument.XmlNamespace target : this.namespaces) {
            if (uri.equals(target.getUri())) {
                retval = target;
                break;
            }
        }

        if (retval == null) {
            for (XmlDocument.XmlNamespace target : this.reservedNamespaces) {
                if (uri.equals(target.getUri())) {
                    retval = target;
                    break;
                }
            }
        }
        return retval;
    }

    public XmlDocument.XmlElement getRoot() {
        return this.root;
    }

    public String toXmlString() {

        String result = null;
        try {
            // Each call creates a fresh serializer and writer, so repeated calls produce
            // independent output.
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            xmlSerializer.startDocument(StandardCharsets.UTF_8.name(), null);

            this.writeElement(xmlSerializer, this.getRoot());
            xmlSerializer.endDocument();

            // Force the output encoding to "UTF-8"
            result = writer.toString().replaceFirst("^<\\?xml[^\\?]*\\?>", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        } catch (Exception e) {
            // Any failure is logged and the method returns null instead of throwing.
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }


}

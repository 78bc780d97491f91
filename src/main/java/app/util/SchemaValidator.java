package app.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import jp.co.draratro.promobile.zero.common.models.XmlDocument;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Validates documents against an XML Schema read from the app's assets. One validator is kept
 * per schema file.
 */
public final class SchemaValidator {

    private static final Logger2 LOG = LoggerFactory.getLogger(SchemaValidator.class);

    private static final Map<String, SchemaValidator> instances = new HashMap<>();

    private final Schema schema;

    private SchemaValidator(Schema schema) {
        this.schema = schema;
    }

    /**
     * The validator for the asset xsdName, or null when the schema cannot be read or compiled
     * (the platform may lack a W3C XML Schema factory).
     */
    public static synchronized SchemaValidator getInstance(Context context, String xsdName) {
        SchemaValidator validator = instances.get(xsdName);
        if (validator == null) {
            try (InputStream in = context.getAssets().open(xsdName)) {
                SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                validator = new SchemaValidator(factory.newSchema(new StreamSource(in)));
                instances.put(xsdName, validator);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return validator;
    }

    /**
     * True when the document, as written out, is valid against the schema.
     */
    public boolean validateXml(XmlDocument document) {
        try {
            schema.newValidator().validate(new StreamSource(new ByteArrayInputStream(document.toBytes())));
            return true;
        } catch (Exception e) {
            LOG.warn("validateXml: " + e.getMessage());
            return false;
        }
    }
}

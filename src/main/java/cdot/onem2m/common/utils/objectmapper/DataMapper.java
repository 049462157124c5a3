/*
 * Converts oneM2M primitives to and from JSON or XML text using one of two shared Jackson mappers,
 * which getMapper picks by MediaType name. Writing wraps a RequestPrimitive in m2m:rqp and any
 * other object in m2m:rsp. Reading first finds the payload's root name and then binds the body to
 * the class that name selects. Both mappers skip unknown members on reading.
 */
package cdot.onem2m.common.utils.objectmapper;

import cdot.onem2m.common.enums.MediaType;
import cdot.onem2m.resource.xsd.RequestPrimitive;
import cdot.onem2m.resource.xsd.ResponsePrimitive;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Collections;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads and writes oneM2M primitives as JSON or XML, under their root m2m:rqp or m2m:rsp.
 */
public class DataMapper {

    static final String NAMESPACE = "http://www.onem2m.org/xml/protocols";

    private static final DataMapper JSON = new DataMapper(new ObjectMapper());
    private static final DataMapper XML = new DataMapper(new XmlMapper());
    private static final XMLInputFactory XML_INPUT = XMLInputFactory.newFactory();

    private final ObjectMapper mapper;

    private DataMapper(ObjectMapper mapper) {
        this.mapper = mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /** The mapper of a MediaType's toString(); JSON unless it names XML. */
    public static DataMapper getMapper(String mediaType) {
        // isXML compares case-sensitively with "XML": only "XML" picks the XmlMapper, while "xml",
        // "JSON", null and every other string get JSON.
        return MediaType.isXML(mediaType) ? XML : JSON;
    }

    public String serialize(Object primitive) {
        String root = primitive instanceof RequestPrimitive ? "m2m:rqp" : "m2m:rsp";
        try {
            if (this == JSON) {
                return mapper.writeValueAsString(Collections.singletonMap(root, primitive));
            }
            String xml = mapper.writer().withRootName(root).writeValueAsString(primitive);
            // Adds the namespace declaration to the first occurrence of the root tag; replaceFirst
            // takes a regex, and the two roots contain no regex metacharacters.
            return xml.replaceFirst("<" + root, "<" + root + " xmlns:m2m=\"" + NAMESPACE + "\"");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A RequestPrimitive or a ResponsePrimitive, as the payload's root names. */
    public Object deserialize(String payload) {
        try {
            if (this == JSON) {
                JsonNode tree = mapper.readTree(payload);
                // Takes the first key as the root; an empty object such as {} makes next() throw
                // NoSuchElementException.
                String root = tree.fieldNames().next();
                return mapper.treeToValue(tree.get(root), primitiveClass(root));
            }
            XMLStreamReader reader = XML_INPUT.createXMLStreamReader(new StringReader(payload));
            // Moves to the first start element, whose local name without its prefix (for example
            // rqp) picks the class; readValue then parses the whole payload again.
            reader.nextTag();
            return mapper.readValue(payload, primitiveClass(reader.getLocalName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Class<?> primitiveClass(String root) {
        return root.endsWith("rqp") ? RequestPrimitive.class : ResponsePrimitive.class;
    }
}

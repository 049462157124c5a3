/*
 * Names the payload formats; isJSON and isXML match case-sensitively against the constant names,
 * so null matches neither.
 */
package cdot.onem2m.common.enums;

/**
 * Serialization formats of a oneM2M payload.
 */
public enum MediaType {
    JSON, XML, UN_DEFINED;

    public static boolean isJSON(String mediaType) {
        return JSON.toString().equals(mediaType);
    }

    public static boolean isXML(String mediaType) {
        return XML.toString().equals(mediaType);
    }
}

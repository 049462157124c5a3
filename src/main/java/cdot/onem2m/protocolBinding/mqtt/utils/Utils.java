/*
 * Converts oneM2M request and response primitives to and from MQTT payload strings, and maps CSE
 * and target IDs between their '/'-separated form and the ':'-separated form used in client IDs
 * and topic elements. The media type comes from the end of the topic ("json" or "xml"), and
 * getDataMapper turns it into the serializer used by all four serialize and deserialize methods.
 * deserializeRequest copies the decoded primitive into a OneM2MRequest, marks it as mqtt, and
 * rebuilds client and target IDs from topic elements with getSPRelativeId. The class keeps no
 * state between calls.
 */
package cdot.onem2m.protocolBinding.mqtt.utils;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.common.enums.MediaType;
import cdot.onem2m.common.utils.BeanFactory;
import cdot.onem2m.common.utils.objectmapper.DataMapper;
import cdot.onem2m.platform.receiverActions.resourceProcedures.interfaces.ResourceProceduresDao;
import cdot.onem2m.platform.receiverActions.resourceProcedures.jpa.ResourceCsebase;
import cdot.onem2m.resource.xsd.RequestPrimitive;
import cdot.onem2m.resource.xsd.ResponsePrimitive;

import java.io.IOException;
import java.util.UUID;

public class Utils {

    /**
     * getting the own CSE_ID, without the leading '/' and with '/' replaced by ':'
     */
    public String getClientID() throws IOException {

        ResourceProceduresDao<?> dao;
        // The DAO is looked up by its JNDI name on every call of this method; nothing is cached.
        dao = (ResourceProceduresDao) BeanFactory.lookup("java:global/ResourceProceduresDaoImpl");
        ResourceCsebase resourceCsebase = dao.getSelfCseBaseInfo();
        String CSE_ID = resourceCsebase.getCse_id();

        // A CSE_ID without a leading '/' is rejected with an IOException rather than returned in a
        // half-converted form.
        if (!CSE_ID.startsWith("/")) {
            throw new IOException("CSE_ID must be start with '/'");
        }

        // Example: "/cse-1/in" loses its first character to become "cse-1/in", then each remaining
        // '/' becomes ':', giving "cse-1:in".
        CSE_ID = CSE_ID.substring(1).replace("/", ":");
        return CSE_ID;
    }

    /**
     * getting the given ID, without the leading '/' and with '/' replaced by ':', to use as a clientID
     */
    public String getClientID(String targetID) throws IOException {

        // A null targetID fails here with a NullPointerException from startsWith, before any
        // conversion.
        if (!targetID.startsWith("/")) {
            throw new IOException("targetID must be start with '/'");
        }

        // Example: "/a/b" becomes "a:b", the same conversion as the no-argument version.
        targetID = targetID.substring(1).replace("/", ":");
        return targetID;
    }

    /**
     * getting SP-relative ID from a topic element: ':' becomes '/' and a leading '/' is added
     */
    public String getSPRelativeId(String targetID) throws IOException {

        // This reverses getClientID: "a:b" becomes "/a/b". The input is not checked, so an
        // element that already starts with ':' becomes "//...".
        targetID = targetID.replace(":", "/");
        // Example: the topic element "CSE:in" becomes "CSE/in" and then "/CSE/in".
        targetID = "/" + targetID;

        return targetID;
    }

    public String serializeRequest(String topic, RequestPrimitive reqprim) {
        String payload;

        // The identifier is written into the caller's primitive, so the caller can read the
        // generated ID afterwards; an existing identifier is kept.
        if (reqprim.getRequestIdentifier() == null) {
            // no request identifier given: use a random UUID
            UUID requestID = UUID.randomUUID();
            reqprim.setRequestIdentifier(String.valueOf(requestID));
        }

        // The mapper is chosen by the topic's suffix, so the same primitive serializes as JSON or
        // XML depending only on the topic.
        payload = getDataMapper(topic).serialize(reqprim);

        return payload;
    }

    public String serializeResponse(String topic, ResponsePrimitive resprim) {
        String payload;
        payload = getDataMapper(topic).serialize(resprim);

        return payload;
    }

    public OneM2MRequest deserializeRequest(String topic, String payload) throws IOException {

        // The cast assumes the mapper picked for this topic decodes the payload into a
        // RequestPrimitive.
        RequestPrimitive requestPrimitive = (RequestPrimitive) getDataMapper(topic).deserialize(payload);
        String delimiter = "/";
        // Example: "/oneM2M/req/C1/CSE:in/json" splits into "", "oneM2M", "req", "C1", "CSE:in",
        // "json", so index 3 is "C1" and index 4 is "CSE:in".
        String[] topicArray = topic.split(delimiter);

        OneM2MRequest oneM2MRequest = new OneM2MRequest();
        // Only the fields set below are carried over from the decoded primitive.
        oneM2MRequest.setAuthorRelIndicator(requestPrimitive.getAuthorRelIndicator());
        oneM2MRequest.setAuthorSignIndicator(requestPrimitive.getAuthorSignIndicator());
        oneM2MRequest.setAuthorSigns(requestPrimitive.getAuthorSigns());
        oneM2MRequest.setDeliveryAggregation(requestPrimitive.getDeliveryAggregation());
        oneM2MRequest.setDiscoveryResultType(requestPrimitive.getDiscoveryResultType());
        oneM2MRequest.setEventCategory(requestPrimitive.getEventCategory());
        oneM2MRequest.setFilterCriteria(requestPrimitive.getFilterCriteria());
        oneM2MRequest.setFrom(requestPrimitive.getFrom());
        oneM2MRequest.setGroupRequestIdentifier(requestPrimitive.getGroupRequestIdentifier());
        oneM2MRequest.setGroupRequestTargetMembers(requestPrimitive.getGroupRequestTargetMembers());
        oneM2MRequest.setLocalTokenIDs(requestPrimitive.getLocalTokenIDs());
        oneM2MRequest.setOperation(requestPrimitive.getOperation());
        oneM2MRequest.setOperationExecutionTime(requestPrimitive.getOperationExecutionTime());
        oneM2MRequest.setOriginatingTimestamp(requestPrimitive.getOriginatingTimestamp());
        oneM2MRequest.setPrimitiveContent(requestPrimitive.getPrimitiveContent());
        oneM2MRequest.setReleaseVersionIndicator(requestPrimitive.getReleaseVersionIndicator());
        oneM2MRequest.setRequestExpirationTimestamp(requestPrimitive.getRequestExpirationTimestamp());
        oneM2MRequest.setRequestIdentifier(requestPrimitive.getRequestIdentifier());
        oneM2MRequest.setResourceType(requestPrimitive.getResourceType());
        oneM2MRequest.setResponseType(requestPrimitive.getResponseType());
        oneM2MRequest.setResultContent(requestPrimitive.getResultContent());
        oneM2MRequest.setResultExpirationTimestamp(requestPrimitive.getResultExpirationTimestamp());
        oneM2MRequest.setResultPersistence(requestPrimitive.getResultPersistence());
        oneM2MRequest.setRoleIDs(requestPrimitive.getRoleIDs());
        oneM2MRequest.setSemanticQueryIndicator(requestPrimitive.getSemanticQueryIndicator());
        oneM2MRequest.setTo(requestPrimitive.getTo());
        oneM2MRequest.setTokenIDs(requestPrimitive.getTokenIDs());
        oneM2MRequest.setTokenRequestIndicator(requestPrimitive.getTokenRequestIndicator());
        oneM2MRequest.setTokens(requestPrimitive.getTokens());
        oneM2MRequest.setVendorInformation(requestPrimitive.getVendorInformation());

        //set ProtocolType, ContentType and acceptType
        oneM2MRequest.setProtocolType("mqtt");
        // Content type and accept type are both taken from the same topic suffix, so a request is
        // answered in the format it arrived in.
        oneM2MRequest.setContentType(getMediaType(topic));
        oneM2MRequest.setAcceptType(getMediaType(topic));

        //set clientId and targetId from the 4th and 5th topic elements
        oneM2MRequest.setClientId(getSPRelativeId(topicArray[3]));
        // A topic with fewer than five '/'-separated parts throws ArrayIndexOutOfBoundsException
        // at the clientId step, after the payload has already been decoded.
        oneM2MRequest.setTargetId(getSPRelativeId(topicArray[4]));
        return oneM2MRequest;
    }

    public OneM2MResponse deserializeResponse(String topic, String payload) {

        ResponsePrimitive responsePrimitive = (ResponsePrimitive) getDataMapper(topic).deserialize(payload);

        OneM2MResponse oneM2MResponse = new OneM2MResponse();
        // Only these five response fields are copied; any other decoded field is dropped.
        oneM2MResponse.setResponseStatusCode(responsePrimitive.getResponseStatusCode());
        oneM2MResponse.setRequestIdentifier(responsePrimitive.getRequestIdentifier());
        oneM2MResponse.setTo(responsePrimitive.getTo());
        oneM2MResponse.setFrom(responsePrimitive.getFrom());
        oneM2MResponse.setPrimitiveContent(responsePrimitive.getPrimitiveContent());
        return oneM2MResponse;
    }

    /**
     * * picks the data mapper for the topic's content type *
     */
    public DataMapper getDataMapper(String topic) {

        MediaType mediaType;
        mediaType = getMediaType(topic);

        // The mapper is looked up by the enum's string form; UN_DEFINED is passed on unchanged
        // when the topic ends in neither "json" nor "xml".
        return DataMapper.getMapper(mediaType.toString());
    }

    public MediaType getMediaType(String topic) {

        MediaType mediaType;

        // The match is a case-sensitive suffix check, so a topic ending in "JSON" falls through to
        // UN_DEFINED.
        if (topic.endsWith("json")) {
            mediaType = MediaType.JSON;
        } else if (topic.endsWith("xml")) {
            mediaType = MediaType.XML;
        } else {
            mediaType = MediaType.UN_DEFINED;
        }
        return mediaType;
    }

    public String getContentType(MediaType mediaType) {

        // The result stays null when the media type is neither JSON nor XML.
        String contentType = null;

        if (MediaType.isJSON(mediaType.toString())) {
            contentType = "json";
        } else if (MediaType.isXML(mediaType.toString())) {
            contentType = "xml";
        }

        return contentType;
    }

}

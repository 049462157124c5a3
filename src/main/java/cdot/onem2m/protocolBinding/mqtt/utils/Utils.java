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

/**
 * Converts between oneM2M request/response primitives and MQTT payloads, taking the serialization
 * format and the originator/receiver IDs from the topic.
 */
public class Utils {

    /**
     * getting the own CSE_ID, without the leading '/' and with '/' replaced by ':'
     */
    public String getClientID() throws IOException {

        ResourceProceduresDao<?> dao;
        // The DAO is looked up by JNDI name on every call, so each call reads the current CSEBase
        // record.
        dao = (ResourceProceduresDao) BeanFactory.lookup("java:global/ResourceProceduresDaoImpl");
        ResourceCsebase resourceCsebase = dao.getSelfCseBaseInfo();
        String CSE_ID = resourceCsebase.getCse_id();

        // Only absolute IDs are accepted. A null CSE_ID fails here with a NullPointerException
        // rather than an IOException.
        if (!CSE_ID.startsWith("/")) {
            throw new IOException("CSE_ID must be start with '/'");
        }

        // For example, "/in-cse/abc" becomes "in-cse:abc". A topic element cannot hold '/', since
        // that separates topic levels.
        CSE_ID = CSE_ID.substring(1).replace("/", ":");
        return CSE_ID;
    }

    /**
     * getting the given ID, without the leading '/' and with '/' replaced by ':', to use as a clientID
     */
    public String getClientID(String targetID) throws IOException {

        if (!targetID.startsWith("/")) {
            throw new IOException("targetID must be start with '/'");
        }

        // Same mapping as for the own CSE_ID: "/a/b" becomes "a:b".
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
        targetID = "/" + targetID;

        return targetID;
    }

    public String serializeRequest(String topic, RequestPrimitive reqprim) {
        String payload;
        reqprim.getResponseType();

        // The identifier is set on the caller's object before serializing. The payload and the
        // passed primitive then carry the same generated UUID string.
        if (reqprim.getRequestIdentifier() == null) {
            // no request identifier given: use a random UUID
            UUID resourceID = UUID.randomUUID();
            Object idObject = resourceID;
            reqprim.setRequestIdentifier(String.valueOf(idObject));
        }

        payload = getDataMapper(topic).serialize(reqprim);

        return payload;
    }

    public String serializeResponse(String topic, ResponsePrimitive resprim) {
        String payload;
        payload = getDataMapper(topic).serialize(resprim);

        return payload;
    }

    public OneM2MRequest deserializeRequest(String topic, String payload) throws IOException {

        RequestPrimitive requestPrimitive = (RequestPrimitive) getDataMapper(topic).deserialize(payload);
        String delimiter = "/";
        // The topic must have at least five '/'-separated elements, or the index reads below
        // throw. The split keeps a leading empty element, so "/x/y/A:B/C/json" gives ["", "x",
        // "y", "A:B", "C", "json"].
        String[] topicArray = topic.split(delimiter);

        OneM2MRequest oneMeMRequest = new OneM2MRequest();
        oneMeMRequest.setAuthorRelIndicator(requestPrimitive.getAuthorRelIndicator());
        oneMeMRequest.setAuthorSignIndicator(requestPrimitive.getAuthorSignIndicator());
        oneMeMRequest.setAuthorSigns(requestPrimitive.getAuthorSigns());
        oneMeMRequest.setDeliveryAggregation(requestPrimitive.getDeliveryAggregation());
        oneMeMRequest.setDiscoveryResultType(requestPrimitive.getDiscoveryResultType());
        oneMeMRequest.setEventCategory(requestPrimitive.getEventCategory());
        oneMeMRequest.setFilterCriteria(requestPrimitive.getFilterCriteria());
        oneMeMRequest.setFrom(requestPrimitive.getFrom());
        oneMeMRequest.setGroupRequestIdentifier(requestPrimitive.getGroupRequestIdentifier());
        oneMeMRequest.setGroupRequestTargetMembers(requestPrimitive.getGroupRequestTargetMembers());
        oneMeMRequest.setLocalTokenIDs(requestPrimitive.getLocalTokenIDs());
        oneMeMRequest.setOperation(requestPrimitive.getOperation());
        oneMeMRequest.setOperationExecutionTime(requestPrimitive.getOperationExecutionTime());
        oneMeMRequest.setOriginatingTimestamp(requestPrimitive.getOriginatingTimestamp());
        oneMeMRequest.setPrimitiveContent(requestPrimitive.getPrimitiveContent());
        oneMeMRequest.setReleaseVersionIndicator(requestPrimitive.getReleaseVersionIndicator());
        oneMeMRequest.setRequestExpirationTimestamp(requestPrimitive.getRequestExpirationTimestamp());
        oneMeMRequest.setRequestIdentifier(requestPrimitive.getRequestIdentifier());
        oneMeMRequest.setResourceType(requestPrimitive.getResourceType());
        oneMeMRequest.setResponseType(requestPrimitive.getResponseType());
        oneMeMRequest.setResultContent(requestPrimitive.getResultContent());
        oneMeMRequest.setResultExpirationTimestamp(requestPrimitive.getResultExpirationTimestamp());
        oneMeMRequest.setResultPersistence(requestPrimitive.getResultPersistence());
        oneMeMRequest.setRoleIDs(requestPrimitive.getRoleIDs());
        oneMeMRequest.setSemanticQueryIndicator(requestPrimitive.getSemanticQueryIndicator());
        oneMeMRequest.setTo(requestPrimitive.getTo());
        oneMeMRequest.setTokenIDs(requestPrimitive.getTokenIDs());
        oneMeMRequest.setTokenRequestIndicator(requestPrimitive.getTokenRequestIndicator());
        oneMeMRequest.setTokens(requestPrimitive.getTokens());
        oneMeMRequest.setVendorInformation(requestPrimitive.getVendorInformation());

        //set ProtocolType, ContentType and acceptType
        oneMeMRequest.setProtocolType("mqtt");
        // Content and accept type both come from the topic suffix, so a reply is expected in the
        // format the request arrived in.
        oneMeMRequest.setContentType(getMediaType(topic));
        oneMeMRequest.setAcceptType(getMediaType(topic));

        //set clientId and targetId from the 4th and 5th topic elements
        oneMeMRequest.setClientId(getSPRelativeId(topicArray[3]));
        // With the example above, the client is "/A/B" and the target is "/C".
        oneMeMRequest.setTargetId(getSPRelativeId(topicArray[4]));
        return oneMeMRequest;
    }

    public OneM2MResponse deserializeResponse(String topic, String payload) {

        ResponsePrimitive responsePrimitive = (ResponsePrimitive) getDataMapper(topic).deserialize(payload);

        OneM2MResponse oneM2MResponse = new OneM2MResponse();
        // Only these five fields are copied. Any other field of the response primitive is dropped.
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

        return DataMapper.getMapper(mediaType.toString());
    }

    public MediaType getMediaType(String topic) {

        MediaType mediaType;

        // This is a plain suffix match, so any topic ending in "json" counts, whether or not a '/'
        // comes before it.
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

        // The result stays null for a media type that is neither JSON nor XML.
        String contentType = null;

        if (MediaType.isJSON(mediaType.toString())) {
            contentType = "json";
        } else if (MediaType.isXML(mediaType.toString())) {
            contentType = "xml";
        }

        return contentType;
    }

}

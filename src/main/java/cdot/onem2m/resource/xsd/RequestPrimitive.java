/*
 * Holds a request's members as boxed or Object values, so any member missing from a payload stays
 * null and is left out when written. Jackson joins each field to its getter and setter by property
 * name, so a field's @JsonProperty gives the whole property its short key, such as operation under
 * op. Fields without one keep their Java names in payloads.
 */
package cdot.onem2m.resource.xsd;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * oneM2M request primitive (m2m:rqp). Members carry their oneM2M short names in a payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequestPrimitive {

    /**
     * Written and read as authorRelIndicator; the same holds for the other five unannotated
     * fields: authorSignIndicator, authorSigns, groupRequestTargetMembers, semanticQueryIndicator
     * and to.
     */
    private Boolean authorRelIndicator;
    private Boolean authorSignIndicator;
    /**
     * Object fields take whatever untyped value Jackson reads: a JSON object becomes a Map and an
     * array a List, with no oneM2M type attached.
     */
    private Object authorSigns;
    @JsonProperty("da")
    private Boolean deliveryAggregation;
    /**
     * Boolean rather than boolean, so an absent da stays null instead of being written as false.
     */
    @JsonProperty("drt")
    private Integer discoveryResultType;
    @JsonProperty("ec")
    private Integer eventCategory;
    @JsonProperty("fc")
    private Object filterCriteria;
    /**
     * Payload key fr; in the tests it holds the originator ID, such as C1, which the topics also
     * carry.
     */
    @JsonProperty("fr")
    private String from;
    @JsonProperty("gid")
    private String groupRequestIdentifier;
    private Object groupRequestTargetMembers;
    @JsonProperty("ltids")
    private Object localTokenIDs;
    /**
     * The raw code from op; any integer is accepted here. M2MOperation gives the five known codes,
     * for example 2 for RETRIEVE, which the tests' retrieve helper sets.
     */
    @JsonProperty("op")
    private Integer operation;
    @JsonProperty("oet")
    private String operationExecutionTime;
    /**
     * Timestamps are kept as the payload's text; nothing in this class parses them.
     */
    @JsonProperty("ot")
    private String originatingTimestamp;
    /**
     * Payload key pc; for an AE create it holds {"m2m:ae":{...}}, which arrives as a Map keyed by
     * m2m:ae when read from JSON.
     */
    @JsonProperty("pc")
    private Object primitiveContent;
    @JsonProperty("rvi")
    private String releaseVersionIndicator;
    @JsonProperty("rqet")
    private String requestExpirationTimestamp;
    /**
     * Payload key rqi; the tests expect the answer to a request to carry the same value.
     */
    @JsonProperty("rqi")
    private String requestIdentifier;
    /**
     * Payload key ty, the resource type of a create; M2MSimpleResources gives 2 for AE, so op 1
     * with ty 2 is an AE create.
     */
    @JsonProperty("ty")
    private Integer resourceType;
    @JsonProperty("rt")
    private String responseType;
    /**
     * Integer codes such as drt, ec and rcn are kept exactly as given; no range is applied here.
     */
    @JsonProperty("rcn")
    private Integer resultContent;
    @JsonProperty("rset")
    private String resultExpirationTimestamp;
    @JsonProperty("rp")
    private String resultPersistence;
    @JsonProperty("rids")
    private Object roleIDs;
    private Boolean semanticQueryIndicator;
    /**
     * Unannotated, so the key is plain to, as in "to":"/CSE001/app1" in the tests' payloads.
     */
    private String to;
    @JsonProperty("tids")
    private Object tokenIDs;
    @JsonProperty("tqi")
    private Boolean tokenRequestIndicator;
    @JsonProperty("ts")
    private Object tokens;
    @JsonProperty("vsi")
    private String vendorInformation;

    public Boolean getAuthorRelIndicator() {
        return authorRelIndicator;
    }

    public void setAuthorRelIndicator(Boolean authorRelIndicator) {
        this.authorRelIndicator = authorRelIndicator;
    }

    public Boolean getAuthorSignIndicator() {
        return authorSignIndicator;
    }

    public void setAuthorSignIndicator(Boolean authorSignIndicator) {
        this.authorSignIndicator = authorSignIndicator;
    }

    public Object getAuthorSigns() {
        return authorSigns;
    }

    public void setAuthorSigns(Object authorSigns) {
        this.authorSigns = authorSigns;
    }

    public Boolean getDeliveryAggregation() {
        return deliveryAggregation;
    }

    public void setDeliveryAggregation(Boolean deliveryAggregation) {
        this.deliveryAggregation = deliveryAggregation;
    }

    public Integer getDiscoveryResultType() {
        return discoveryResultType;
    }

    public void setDiscoveryResultType(Integer discoveryResultType) {
        this.discoveryResultType = discoveryResultType;
    }

    public Integer getEventCategory() {
        return eventCategory;
    }

    public void setEventCategory(Integer eventCategory) {
        this.eventCategory = eventCategory;
    }

    public Object getFilterCriteria() {
        return filterCriteria;
    }

    public void setFilterCriteria(Object filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    /**
     * Jackson ties this getter to the fr-annotated field through the name from; renaming the
     * getter alone would expose a second property named after the new getter.
     */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getGroupRequestIdentifier() {
        return groupRequestIdentifier;
    }

    public void setGroupRequestIdentifier(String groupRequestIdentifier) {
        this.groupRequestIdentifier = groupRequestIdentifier;
    }

    public Object getGroupRequestTargetMembers() {
        return groupRequestTargetMembers;
    }

    public void setGroupRequestTargetMembers(Object groupRequestTargetMembers) {
        this.groupRequestTargetMembers = groupRequestTargetMembers;
    }

    public Object getLocalTokenIDs() {
        return localTokenIDs;
    }

    public void setLocalTokenIDs(Object localTokenIDs) {
        this.localTokenIDs = localTokenIDs;
    }

    /**
     * Null when the payload had no op; unboxing it to int then throws NullPointerException.
     */
    public Integer getOperation() {
        return operation;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    public String getOperationExecutionTime() {
        return operationExecutionTime;
    }

    public void setOperationExecutionTime(String operationExecutionTime) {
        this.operationExecutionTime = operationExecutionTime;
    }

    public String getOriginatingTimestamp() {
        return originatingTimestamp;
    }

    public void setOriginatingTimestamp(String originatingTimestamp) {
        this.originatingTimestamp = originatingTimestamp;
    }

    /**
     * Returns the bound content as it is, typically a Map, List, String or number from an untyped
     * read.
     */
    public Object getPrimitiveContent() {
        return primitiveContent;
    }

    public void setPrimitiveContent(Object primitiveContent) {
        this.primitiveContent = primitiveContent;
    }

    public String getReleaseVersionIndicator() {
        return releaseVersionIndicator;
    }

    public void setReleaseVersionIndicator(String releaseVersionIndicator) {
        this.releaseVersionIndicator = releaseVersionIndicator;
    }

    public String getRequestExpirationTimestamp() {
        return requestExpirationTimestamp;
    }

    public void setRequestExpirationTimestamp(String requestExpirationTimestamp) {
        this.requestExpirationTimestamp = requestExpirationTimestamp;
    }

    public String getRequestIdentifier() {
        return requestIdentifier;
    }

    public void setRequestIdentifier(String requestIdentifier) {
        this.requestIdentifier = requestIdentifier;
    }

    /**
     * Null for requests without ty, such as retrieves; in the tests only creates set it.
     */
    public Integer getResourceType() {
        return resourceType;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public Integer getResultContent() {
        return resultContent;
    }

    public void setResultContent(Integer resultContent) {
        this.resultContent = resultContent;
    }

    public String getResultExpirationTimestamp() {
        return resultExpirationTimestamp;
    }

    public void setResultExpirationTimestamp(String resultExpirationTimestamp) {
        this.resultExpirationTimestamp = resultExpirationTimestamp;
    }

    public String getResultPersistence() {
        return resultPersistence;
    }

    public void setResultPersistence(String resultPersistence) {
        this.resultPersistence = resultPersistence;
    }

    public Object getRoleIDs() {
        return roleIDs;
    }

    public void setRoleIDs(Object roleIDs) {
        this.roleIDs = roleIDs;
    }

    public Boolean getSemanticQueryIndicator() {
        return semanticQueryIndicator;
    }

    public void setSemanticQueryIndicator(Boolean semanticQueryIndicator) {
        this.semanticQueryIndicator = semanticQueryIndicator;
    }

    /**
     * Jackson reads this under the property name to, matching the unannotated field.
     */
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Object getTokenIDs() {
        return tokenIDs;
    }

    public void setTokenIDs(Object tokenIDs) {
        this.tokenIDs = tokenIDs;
    }

    public Boolean getTokenRequestIndicator() {
        return tokenRequestIndicator;
    }

    public void setTokenRequestIndicator(Boolean tokenRequestIndicator) {
        this.tokenRequestIndicator = tokenRequestIndicator;
    }

    public Object getTokens() {
        return tokens;
    }

    public void setTokens(Object tokens) {
        this.tokens = tokens;
    }

    public String getVendorInformation() {
        return vendorInformation;
    }

    public void setVendorInformation(String vendorInformation) {
        this.vendorInformation = vendorInformation;
    }
}

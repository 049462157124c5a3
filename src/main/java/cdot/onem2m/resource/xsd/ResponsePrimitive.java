/*
 * Holds a response's members under their short keys, except to, which keeps its Java name; null
 * members are dropped on output. With only rsc set, DataMapper writes {"m2m:rsp":{"rsc":2000}},
 * the exact string the MQTT tests compare against.
 */
package cdot.onem2m.resource.xsd;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

/**
 * oneM2M response primitive (m2m:rsp). Members carry their oneM2M short names in a payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponsePrimitive {

    /**
     * A BigInteger, so a number of any size binds; compare it with BigInteger.valueOf, because
     * equals against an Integer or Long is false.
     */
    @JsonProperty("rsc")
    private BigInteger responseStatusCode;
    @JsonProperty("rqi")
    private String requestIdentifier;
    private String to;
    @JsonProperty("fr")
    private String from;
    @JsonProperty("pc")
    private Object primitiveContent;

    public BigInteger getResponseStatusCode() {
        return responseStatusCode;
    }

    public void setResponseStatusCode(BigInteger responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    public String getRequestIdentifier() {
        return requestIdentifier;
    }

    public void setRequestIdentifier(String requestIdentifier) {
        this.requestIdentifier = requestIdentifier;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Object getPrimitiveContent() {
        return primitiveContent;
    }

    public void setPrimitiveContent(Object primitiveContent) {
        this.primitiveContent = primitiveContent;
    }
}

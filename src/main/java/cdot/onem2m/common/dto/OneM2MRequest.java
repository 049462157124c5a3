/*
 * Carries a request primitive through the CSE together with how it arrived: the binding's
 * protocol, the client and target IDs, and the content and accept formats. Jackson ignores these
 * five properties in both directions, so a payload key such as clientId never sets them and they
 * never reach output.
 */
package cdot.onem2m.common.dto;

import cdot.onem2m.common.enums.MediaType;
import cdot.onem2m.resource.xsd.RequestPrimitive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A request primitive plus the transport data of its binding, which is never written into a
 * payload.
 */
@JsonIgnoreProperties({"protocolType", "clientId", "targetId", "contentType", "acceptType"})
public class OneM2MRequest extends RequestPrimitive {

    // All five start null and change only through their setters; a MediaType left unset is null,
    // not UN_DEFINED.
    private String protocolType;
    private String clientId;
    private String targetId;
    private MediaType contentType;
    private MediaType acceptType;

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public MediaType getContentType() {
        return contentType;
    }

    public void setContentType(MediaType contentType) {
        this.contentType = contentType;
    }

    public MediaType getAcceptType() {
        return acceptType;
    }

    public void setAcceptType(MediaType acceptType) {
        this.acceptType = acceptType;
    }
}

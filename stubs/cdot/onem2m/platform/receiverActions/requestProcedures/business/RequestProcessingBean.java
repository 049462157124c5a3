/*
 * STAND-IN: the CSE's resource engine is not part of this binding. This bean keeps a plain
 * in-memory resource tree, so that requests arriving over MQTT get real answers.
 */
package cdot.onem2m.platform.receiverActions.requestProcedures.business;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.common.enums.M2MOperation;
import cdot.onem2m.platform.receiverActions.requestProcedures.business.interfaces.RequestProcessing;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Singleton;

/**
 * Answers requests from an in-memory map keyed by target path: create stores map content under the
 * target plus its "rn", retrieve, update and delete act on the exact target, notify just returns
 * 2000, and other operations or a create without "rn" get 4000.
 */
@Singleton
@EJB(name = "java:global/RequestProcessingBean", beanInterface = RequestProcessing.class)
public class RequestProcessingBean implements RequestProcessing {

    /** Resource content by its path, e.g. "/CSE001/app1" holds {"m2m:ae": {...}}; the singleton's lock guards it. */
    private final Map<String, Object> resources = new HashMap<>();

    @Override
    public OneM2MResponse processRequest(OneM2MRequest request) {
        OneM2MResponse response = new OneM2MResponse();
        response.setRequestIdentifier(request.getRequestIdentifier());
        response.setTo(request.getFrom());
        int operation = request.getOperation() == null ? 0 : request.getOperation();
        Object content = request.getPrimitiveContent();
        int status = 4000;
        if (operation == M2MOperation.CREATE.getOperationId()) {
            Object name = content instanceof Map ? resourceName((Map<?, ?>) content) : null;
            if (name != null) {
                resources.put(request.getTo() + "/" + name, content);
                response.setPrimitiveContent(content);
                status = 2001;
            }
        } else if (operation == M2MOperation.RETRIEVE.getOperationId()) {
            response.setPrimitiveContent(resources.get(request.getTo()));
            status = response.getPrimitiveContent() == null ? 4004 : 2000;
        } else if (operation == M2MOperation.UPDATE.getOperationId()) {
            resources.replace(request.getTo(), content);
            status = 2004;
        } else if (operation == M2MOperation.DELETE.getOperationId()) {
            status = resources.remove(request.getTo()) == null ? 4004 : 2002;
        } else if (operation == M2MOperation.NOTIFY.getOperationId()) {
            status = 2000;
        }
        response.setResponseStatusCode(BigInteger.valueOf(status));
        return response;
    }

    /** The "rn" of content such as {"m2m:ae": {"rn": "app1"}}. */
    private static Object resourceName(Map<?, ?> content) {
        for (Object resource : content.values()) {
            if (resource instanceof Map && ((Map<?, ?>) resource).get("rn") != null) {
                return ((Map<?, ?>) resource).get("rn");
            }
        }
        return null;
    }
}

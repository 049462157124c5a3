package cdot.onem2m.platform.receiverActions.requestProcedures.business.interfaces;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;

/**
 * The CSE's request processing: answers a oneM2M request.
 */
public interface RequestProcessing {

    OneM2MResponse processRequest(OneM2MRequest oneM2MRequest);
}

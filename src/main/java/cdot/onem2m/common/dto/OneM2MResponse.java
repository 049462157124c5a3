package cdot.onem2m.common.dto;

import cdot.onem2m.resource.xsd.ResponsePrimitive;

/**
 * A response primitive as the CSE handles it.
 */
public class OneM2MResponse extends ResponsePrimitive {
}

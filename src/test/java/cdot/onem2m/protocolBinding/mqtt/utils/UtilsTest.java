/*
 * Checks Utils both ways: reading request and response primitives from an MQTT topic and payload,
 * writing them as JSON or XML, and converting between slash-form and colon-form identifiers. The
 * topic's last segment picks the format, the originator and receiver segments give the client and
 * target ids, and the payload gives the primitive's own members such as op, fr and rqi. The XML
 * tests write with one call and read back with another, so a mismatch on either side shows up as a
 * failed round trip.
 */
package cdot.onem2m.protocolBinding.mqtt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.common.enums.MediaType;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * A JSON Create (op 1) of resource type 2, an AE, with the short names that oneM2M uses for
     * request members.
     */
    static final String AE_CREATE = "{\"m2m:rqp\":{\"op\":1,\"to\":\"/CSE001\",\"fr\":\"C1\",\"rqi\":\"r1\",\"ty\":2,"
            + "\"pc\":{\"m2m:ae\":{\"rn\":\"app1\",\"api\":\"Napp1\",\"rr\":false}}}}";

    final Utils utils = new Utils();

    @Test
    void requestTopicGivesFormatAndIdsAndPayloadGivesMembers() throws IOException {
        // The originator segment "in:C1" is expected to become client id "/in/C1", while fr stays
        // "C1" as written in the payload.
        OneM2MRequest request = utils.deserializeRequest("/oneM2M/req/in:C1/CSE001/json", AE_CREATE);
        assertEquals("/in/C1", request.getClientId());
        assertEquals("/CSE001", request.getTargetId());
        // Both content type and accept type come from the topic's trailing "json".
        assertEquals(MediaType.JSON, request.getContentType());
        assertEquals(MediaType.JSON, request.getAcceptType());
        assertEquals("mqtt", request.getProtocolType());
        assertEquals(1, request.getOperation());
        assertEquals(2, request.getResourceType());
        assertEquals("C1", request.getFrom());
        assertEquals("r1", request.getRequestIdentifier());
        assertEquals("app1", ((Map<?, ?>) ((Map<?, ?>) request.getPrimitiveContent()).get("m2m:ae")).get("rn"));
    }

    @Test
    void xmlRequestWrittenByOneSideReadsBackOnTheOther() throws IOException {
        OneM2MRequest request = utils.deserializeRequest("/oneM2M/req/C1/CSE001/json", AE_CREATE);
        // Clearing rqi shows that serializing fills in a new identifier on the request object
        // itself, as the assertNotNull afterwards expects.
        request.setRequestIdentifier(null);
        // The format follows the topic's "xml" even though the request was read as JSON.
        String payload = utils.serializeRequest("/oneM2M/req/C1/CSE001/xml", request);
        assertTrue(payload.startsWith("<m2m:rqp xmlns:m2m=\"http://www.onem2m.org/xml/protocols\">"), payload);
        assertTrue(payload.contains("<op>1</op>") && payload.contains("<fr>C1</fr>"), payload);
        assertNotNull(request.getRequestIdentifier());

        OneM2MRequest read = utils.deserializeRequest("/oneM2M/req/C1/CSE001/xml", payload);
        assertEquals(MediaType.XML, read.getContentType());
        assertEquals(request.getRequestIdentifier(), read.getRequestIdentifier());
        assertEquals(2, read.getResourceType());
        // to is read from the payload's <to> element, not from the topic.
        assertEquals("/CSE001", read.getTo());
    }

    @Test
    void responseIsWrittenInTheTopicsFormatWithShortNames() {
        OneM2MResponse response = new OneM2MResponse();
        response.setResponseStatusCode(BigInteger.valueOf(2001));
        response.setRequestIdentifier("r1");
        String json = utils.serializeResponse("/oneM2M/req/C1/CSE001/json", response);
        // Only members that are set are written: here rsc and then rqi, in that order.
        assertEquals("{\"m2m:rsp\":{\"rsc\":2001,\"rqi\":\"r1\"}}", json);
        String xml = utils.serializeResponse("/oneM2M/req/C1/CSE001/xml", response);
        assertEquals("<m2m:rsp xmlns:m2m=\"http://www.onem2m.org/xml/protocols\"><rsc>2001</rsc><rqi>r1</rqi></m2m:rsp>", xml);
        // Reading works from a response topic, with the format again taken from the last segment.
        assertEquals(BigInteger.valueOf(2001), utils.deserializeResponse("/oneM2M/resp/C1/CSE001/xml", xml).getResponseStatusCode());
        assertEquals("r1", utils.deserializeResponse("/oneM2M/resp/C1/CSE001/json", json).getRequestIdentifier());
    }

    @Test
    void idsMapBetweenSlashAndColon() throws IOException {
        // Slash form maps to colon form and back; an id without a slash, such as "in-cse", is
        // expected to throw.
        assertEquals("in-cse:abc", utils.getClientID("/in-cse/abc"));
        assertEquals("/in-cse/abc", utils.getSPRelativeId("in-cse:abc"));
        assertThrows(IOException.class, () -> utils.getClientID("in-cse"));
        // A topic with no format segment gives UN_DEFINED, and UN_DEFINED maps to no content type
        // name, giving null.
        assertEquals(MediaType.UN_DEFINED, utils.getMediaType("/oneM2M/req/C1/CSE001"));
        assertEquals("xml", utils.getContentType(MediaType.XML));
        assertNull(utils.getContentType(MediaType.UN_DEFINED));
    }
}

/*
 * Drives OneM2MMqttClient and OneM2MMqttCallBack against a running MQTT broker, with a second
 * client named observer reading what gets published. JNDI lookups are answered from an in-memory
 * map through a proxy factory installed as a system property, so code that looks up
 * "java:global/RequestProcessingBean" receives whatever the test has bound there. The client's
 * static mqttClient field is set once for the whole class; the one test that swaps it puts it back
 * in a finally block. Published messages come back from Broker.next as {topic, payload} pairs.
 */
package cdot.onem2m.protocolBinding.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.platform.receiverActions.requestProcedures.business.RequestProcessingBean;
import cdot.onem2m.platform.receiverActions.requestProcedures.business.interfaces.RequestProcessing;
import cdot.onem2m.protocolBinding.mqtt.Broker;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CSE's MQTT client as its callers use it, and a failed response handed on to processing. */
class OneM2MMqttClientTest {

    /** JNDI as the container gives it: names bound to beans. */
    public static class Jndi implements InitialContextFactory {
        /**
         * Static and shared by every test: a test that rebinds a name must put a usable bean back
         * before it ends, as the callback test does.
         */
        static final Map<String, Object> BOUND = new HashMap<>();

        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // Every Context method other than lookup returns null on this proxy, so only lookups
            // of names in BOUND can succeed.
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> "lookup".equals(method.getName()) ? BOUND.get(args[0]) : null);
        }
    }

    static MqttClient observer;

    @BeforeAll
    static void connect() throws Exception {
        // The factory property and the bound bean are set before any client is built, so that any
        // JNDI lookup made later by the code under test reaches this map.
        Broker.ensureRunning();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        System.setProperty("jboss.server.log.dir", "target");
        Jndi.BOUND.put("java:global/RequestProcessingBean", new RequestProcessingBean());
        OneM2MMqttClient.mqttClient = Broker.client("CSE001-caller");
        observer = Broker.client("observer");
    }

    @AfterAll
    static void disconnect() throws Exception {
        // Disconnects the client held in the static field at the end, which is the original
        // connection only because the offline test restores it.
        OneM2MMqttClient.mqttClient.disconnect();
        observer.disconnect();
    }

    /**
     * Builds a request from "/CSE001" with just an operation and a request identifier; tests add
     * content or a target only where they need one.
     */
    static OneM2MRequest request(int operation, String requestIdentifier) {
        OneM2MRequest request = new OneM2MRequest();
        request.setOperation(operation);
        request.setFrom("/CSE001");
        request.setRequestIdentifier(requestIdentifier);
        return request;
    }

    @Test
    void requestForAnotherReceiverIsPublishedOnThePointOfAccessTopic() throws Exception {
        // Subscribes before sending so the published request cannot be missed.
        BlockingQueue<String[]> published = Broker.subscribe(observer, "/oneM2M/req/CSE001/S9/json");
        // Operation 2 is a oneM2M Retrieve; the topic is the URL's path, so the request is
        // expected on "/oneM2M/req/CSE001/S9/json" and the call still returns a 2000 response
        // echoing the identifier "send".
        OneM2MResponse response = new OneM2MMqttClient()
                .sendRequest(request(2, "send"), "mqtt://127.0.0.1:1883/oneM2M/req/CSE001/S9/json");
        assertEquals(BigInteger.valueOf(2000), response.getResponseStatusCode());
        assertEquals("send", response.getRequestIdentifier());
        // Element 1 of the pair is the payload, which must be JSON carrying the short names op and
        // rqi.
        String payload = Broker.next(published)[1];
        assertTrue(payload.contains("\"op\":2") && payload.contains("\"rqi\":\"send\""), payload);
    }

    @Test
    void failedSendsAreNotReportedAsSuccess() throws Exception {
        // A topic containing a space ("S9 json") must give 4000 instead of a success code.
        assertEquals(BigInteger.valueOf(4000), new OneM2MMqttClient()
                .sendRequest(request(2, "send-bad"), "mqtt://127.0.0.1:1883/oneM2M/req/CSE001/S9 json").getResponseStatusCode());
        MqttClient connected = OneM2MMqttClient.mqttClient;
        // This client is constructed but never connected, so publishing through it must fail and
        // come back as 5103.
        OneM2MMqttClient.mqttClient = new MqttClient(Broker.URL, "CSE001-offline", new MemoryPersistence());
        try {
            assertEquals(BigInteger.valueOf(5103), new OneM2MMqttClient()
                    .sendRequest(request(2, "send-off"), "mqtt://127.0.0.1:1883/oneM2M/req/CSE001/S9/json").getResponseStatusCode());
        } finally {
            // Restores the connected client so tests that run afterwards still publish.
            OneM2MMqttClient.mqttClient = connected;
        }
    }

    @Test
    void failedResponseReachesProcessingWithItsContent() throws Exception {
        BlockingQueue<OneM2MRequest> processed = new LinkedBlockingQueue<>();
        // Stands in for processing while the callback is constructed, then records each request it
        // is given.
        Jndi.BOUND.put("java:global/RequestProcessingBean", (RequestProcessing) request -> {
            processed.add(request);
            return new OneM2MResponse();
        });
        OneM2MMqttCallBack callBack = new OneM2MMqttCallBack();
        // The real bean is bound again right after the callback is built, yet the assertions
        // expect the recorder to receive the request, so the test depends on the callback looking
        // up processing when it is constructed.
        Jndi.BOUND.put("java:global/RequestProcessingBean", new RequestProcessingBean());
        // A response with status 4004 is expected to be passed to processing as a request that
        // keeps its rqi, fr and pc.
        callBack.messageArrived("/oneM2M/resp/CSE001/C1/json",
                new MqttMessage("{\"m2m:rsp\":{\"rsc\":4004,\"rqi\":\"n2\",\"fr\":\"/C1\",\"pc\":{\"m2m:dbg\":\"gone\"}}}".getBytes()));
        // Waits up to ten seconds, allowing the handoff to happen on another thread.
        OneM2MRequest request = processed.poll(10, TimeUnit.SECONDS);
        assertEquals("n2", request.getRequestIdentifier());
        assertEquals("/C1", request.getFrom());
        assertEquals(Collections.singletonMap("m2m:dbg", "gone"), request.getPrimitiveContent());
    }

    @Test
    void requestForThisCseIsProcessedLocally() {
        OneM2MRequest request = request(1, "send-local");
        // Operation 1 is a oneM2M Create of an AE named app5, which the bound bean stores under
        // "/CSE001/app5" and answers with 2001.
        request.setPrimitiveContent(Collections.singletonMap("m2m:ae", Collections.singletonMap("rn", "app5")));
        OneM2MResponse response = new OneM2MMqttClient()
                .sendRequest(request, "mqtt://127.0.0.1:1883/oneM2M/req/C1/CSE001/json");
        assertEquals(BigInteger.valueOf(2001), response.getResponseStatusCode());
        assertEquals("send-local", response.getRequestIdentifier());
        // sendRequest is expected to set the request's target to "/CSE001", taken from the topic's
        // receiver segment.
        assertEquals("/CSE001", request.getTo());
    }

    @Test
    void responsesGoOnTheResponseTopicAndMessagesAsGiven() throws Exception {
        // One wildcard subscription catches all three publications whatever the middle segment is.
        BlockingQueue<String[]> published = Broker.subscribe(observer, "/oneM2M/+/C6/#");
        OneM2MMqttClient client = new OneM2MMqttClient();
        // sendResponse is expected to turn "req" into "resp" and "reg_req" into "reg_resp" and
        // keep the rest of the topic; sendMessage publishes on the topic exactly as given.
        client.sendResponse("/oneM2M/req/C6/CSE001/json", "answer");
        client.sendResponse("/oneM2M/reg_req/C6/CSE001/xml", "registered");
        client.sendMessage("/oneM2M/req/C6/S2/json", "message");
        // The assertions expect the three messages in the order they were sent.
        assertArrayEquals(new String[] {"/oneM2M/resp/C6/CSE001/json", "answer"}, Broker.next(published));
        assertArrayEquals(new String[] {"/oneM2M/reg_resp/C6/CSE001/xml", "registered"}, Broker.next(published));
        assertArrayEquals(new String[] {"/oneM2M/req/C6/S2/json", "message"}, Broker.next(published));
    }
}

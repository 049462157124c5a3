/*
 * Drives OneM2MMqttClient.sendRequest and MqttAEClient.sendResponse against the test broker, with
 * a Paho client standing in for the CSE and listening or publishing on its topics. Topics follow
 * /oneM2M/{req|reg_req|resp|reg_resp}/{originator}/{receiver}/{format}. The tests read and replace
 * the static MqttAEClient.mqttClient, so that connection is shared state between them.
 */
package cdot.onem2m.protocolBinding.mqtt.ae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.protocolBinding.mqtt.Broker;
import cdot.onem2m.protocolBinding.mqtt.client.OneM2MMqttClient;

import java.math.BigInteger;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

/** The AE client: requests handed on to an AE, and its sendResponse. */
class MqttAEClientTest {

    static final String POA = "mqtt://127.0.0.1:1883";

    /**
     * Builds a bare RETRIEVE (op 2) from the given originator, with no rqi and no to.
     */
    static OneM2MRequest retrieve(String from) {
        OneM2MRequest retrieve = new OneM2MRequest();
        retrieve.setOperation(2);
        retrieve.setFrom(from);
        return retrieve;
    }

    @Test
    void aeCreateGoesOnTheRegistrationTopicAndItsAnswerEndsTheConnection() throws Exception {
        Broker.ensureRunning();
        MqttClient cse = Broker.client("CSE001-for-ae");
        BlockingQueue<String[]> registrations = Broker.subscribe(cse, "/oneM2M/reg_req/+/CSE001/+");
        BlockingQueue<String[]> requests = Broker.subscribe(cse, "/oneM2M/req/+/CSE001/+");
        OneM2MRequest create = new OneM2MRequest();
        create.setOperation(1);
        create.setResourceType(2);
        create.setFrom("C7");
        create.setRequestIdentifier("a1");
        OneM2MResponse response = new OneM2MMqttClient().sendRequest(create, POA);
        assertEquals(BigInteger.valueOf(2000), response.getResponseStatusCode());
        String[] request = Broker.next(registrations);
        // An AE create (op 1, ty 2) from C7 goes on reg_req rather than req, with C7 as originator
        // and CSE001 as receiver.
        assertEquals("/oneM2M/reg_req/C7/CSE001/json", request[0]);
        assertTrue(request[1].contains("\"rqi\":\"a1\""), request[1]);

        cse.publish("/oneM2M/reg_resp/C7/CSE001/json", "{\"m2m:rsp\":{\"rsc\":2001,\"rqi\":\"a1\"}}".getBytes(), 1, false);
        // Waits up to 5 s for the reg_resp answer to close the AE client's connection.
        for (int i = 0; i < 50 && MqttAEClient.mqttClient.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(!MqttAEClient.mqttClient.isConnected(), "AE client still connected after the answer");

        // After registration, a plain retrieve from C7 uses the ordinary req topic and leaves a
        // connected client, as asserted below.
        new OneM2MMqttClient().sendRequest(retrieve("C7"), POA);
        assertEquals("/oneM2M/req/C7/CSE001/json", Broker.next(requests)[0]);

        BlockingQueue<String[]> acknowledgements = Broker.subscribe(cse, "/oneM2M/resp/CSE001/C7/json");
        // Plays the CSE sending a notify (op 5) to C7; the answer is expected on C7's resp topic
        // with rsc 2000 and the same rqi, while the connection stays open.
        cse.publish("/oneM2M/req/CSE001/C7/json", "{\"m2m:rqp\":{\"op\":5,\"to\":\"/C7\",\"rqi\":\"n3\"}}".getBytes(), 1, false);
        assertEquals("{\"m2m:rsp\":{\"rsc\":2000,\"rqi\":\"n3\"}}", Broker.next(acknowledgements)[1]);
        assertTrue(MqttAEClient.mqttClient.isConnected());
        MqttAEClient.mqttClient.disconnect();
        cse.disconnect();
    }

    @Test
    void eachOriginatorGetsItsOwnConnectionAndOnlyItsAnswerEndsIt() throws Exception {
        Broker.ensureRunning();
        MqttClient cse = Broker.client("CSE001-for-switch");
        OneM2MMqttClient client = new OneM2MMqttClient();
        client.sendRequest(retrieve("A1"), POA);
        client.sendRequest(retrieve("B1"), POA);
        MqttClient b = MqttAEClient.mqttClient;
        client.sendRequest(retrieve("A1"), POA);
        // Only one AE connection exists at a time: the static client now belongs to A1, and B1's
        // connection is closed.
        assertEquals("A1", MqttAEClient.mqttClient.getClientId());
        assertFalse(b.isConnected());

        client.sendRequest(retrieve("B1"), POA);
        // Sends a B1 answer while B1 holds the connection, then switches to A1; the test fails if
        // that B1 answer closes A1's connection a second later.
        cse.publish("/oneM2M/resp/B1/CSE001/json", "{\"m2m:rsp\":{\"rsc\":2000}}".getBytes(), 1, false);
        Thread.sleep(200);
        client.sendRequest(retrieve("A1"), POA);
        Thread.sleep(1000);
        assertTrue(MqttAEClient.mqttClient.isConnected(), "A1 cut off by B1's answer");

        // Expects status 5103 when the point of access names port 1 on the loopback address,
        // returned rather than thrown.
        assertEquals(BigInteger.valueOf(5103), client.sendRequest(retrieve("D1"), "mqtt://127.0.0.1:1").getResponseStatusCode());
        cse.disconnect();
    }

    @Test
    void responseIsPublishedOnTheResponseTopic() throws Exception {
        Broker.ensureRunning();
        MqttClient observer = Broker.client("observer-ae");
        BlockingQueue<String[]> published = Broker.subscribe(observer, "/oneM2M/resp/C8/CSE001/json");
        // sendResponse publishes through the static client, so the test installs one connected as
        // C8 itself.
        MqttAEClient.mqttClient = Broker.client("C8");
        OneM2MResponse response = new OneM2MResponse();
        response.setResponseStatusCode(BigInteger.valueOf(2000));
        new MqttAEClient().sendResponse("/oneM2M/req/C8/CSE001/json", response);
        // The req segment becomes resp: a request on /oneM2M/req/C8/CSE001/json is answered on
        // /oneM2M/resp/C8/CSE001/json, and the body holds only rsc because null members are
        // omitted.
        assertArrayEquals(new String[] {"/oneM2M/resp/C8/CSE001/json", "{\"m2m:rsp\":{\"rsc\":2000}}"}, Broker.next(published));
        MqttAEClient.mqttClient.disconnect();
        observer.disconnect();
    }
}

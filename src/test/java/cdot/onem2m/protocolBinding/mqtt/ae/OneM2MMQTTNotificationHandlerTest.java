/*
 * Runs OneM2MMQTTNotificationHandler.main as the AE S2 while a Paho client plays CSE001 on the
 * test broker. The handler is expected to answer a notify on resp and a registration on reg_resp,
 * each with rsc 2000 and the request's rqi. Its sendResponse and sendMessage are then checked on
 * the same topics, and the test closes the static mqttClient at the end.
 */
package cdot.onem2m.protocolBinding.mqtt.ae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.protocolBinding.mqtt.Broker;

import java.math.BigInteger;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

/** The notification handler program. */
class OneM2MMQTTNotificationHandlerTest {

    @Test
    void requestsAndRegistrationsAreAcknowledgedAndCallersPublishThroughIt() throws Exception {
        Broker.ensureRunning();
        // main returns while the handler keeps listening, since the test goes on to publish to it.
        OneM2MMQTTNotificationHandler.main(new String[0]);
        MqttClient cse = Broker.client("CSE001-notifier");
        BlockingQueue<String[]> answers = Broker.subscribe(cse, "/oneM2M/resp/CSE001/S2/json");
        BlockingQueue<String[]> registrationAnswers = Broker.subscribe(cse, "/oneM2M/reg_resp/CSE001/S2/json");
        // Sends a notify (op 5) from CSE001 to S2 on the request topic.
        cse.publish("/oneM2M/req/CSE001/S2/json",
                "{\"m2m:rqp\":{\"op\":5,\"to\":\"/S2\",\"fr\":\"/CSE001\",\"rqi\":\"n1\"}}".getBytes(), 1, false);
        assertArrayEquals(new String[] {"/oneM2M/resp/CSE001/S2/json", "{\"m2m:rsp\":{\"rsc\":2000,\"rqi\":\"n1\"}}"},
                Broker.next(answers));
        // Sends an AE create (op 1, ty 2) on the registration topic, which is acknowledged on
        // reg_resp in the same way.
        cse.publish("/oneM2M/reg_req/CSE001/S2/json",
                "{\"m2m:rqp\":{\"op\":1,\"to\":\"/S2\",\"fr\":\"/CSE001\",\"rqi\":\"g1\",\"ty\":2}}".getBytes(), 1, false);
        assertArrayEquals(new String[] {"/oneM2M/reg_resp/CSE001/S2/json", "{\"m2m:rsp\":{\"rsc\":2000,\"rqi\":\"g1\"}}"},
                Broker.next(registrationAnswers));

        OneM2MResponse response = new OneM2MResponse();
        response.setResponseStatusCode(BigInteger.valueOf(2001));
        OneM2MMQTTNotificationHandler handler = new OneM2MMQTTNotificationHandler();
        // Given a reg_req topic, sendResponse publishes on reg_resp; with only rsc 2001 set, the
        // body is {"m2m:rsp":{"rsc":2001}}.
        handler.sendResponse("/oneM2M/reg_req/CSE001/S2/json", response);
        // sendMessage publishes the payload unchanged on exactly the topic it is given.
        handler.sendMessage("/oneM2M/resp/CSE001/S2/json", "{}");
        assertArrayEquals(new String[] {"/oneM2M/reg_resp/CSE001/S2/json", "{\"m2m:rsp\":{\"rsc\":2001}}"},
                Broker.next(registrationAnswers));
        assertArrayEquals(new String[] {"/oneM2M/resp/CSE001/S2/json", "{}"}, Broker.next(answers));
        OneM2MMQTTNotificationHandler.mqttClient.disconnect();
        cse.disconnect();
    }
}

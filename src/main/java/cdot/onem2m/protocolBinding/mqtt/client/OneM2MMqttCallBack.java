/*
 * Receives MQTT messages and routes each one by its topic prefix on a new thread. On request
 * topics, the payload is deserialized, run through the shared RequestProcessing bean, and the
 * serialized result is published back through a fresh OneM2MMqttClient. On response topics, the
 * payload is deserialized as a response, and anything other than an acknowledgement is fed back
 * into processRequest. Before routing, each worker thread sets a per-thread log file name derived
 * from the topic.
 */
package cdot.onem2m.protocolBinding.mqtt.client;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.common.enums.MediaType;
import cdot.onem2m.common.utils.BeanFactory;
import cdot.onem2m.platform.receiverActions.requestProcedures.business.interfaces.RequestProcessing;
import cdot.onem2m.protocolBinding.mqtt.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class OneM2MMqttCallBack implements MqttCallback {

    /**
     * These prefixes are matched with startsWith, so any topic that extends one of them is routed
     * the same way; no prefix here is a prefix of another.
     */
    String reqTopic = "/oneM2M/req";
    String respTopic = "/oneM2M/resp";
    String reg_reqTopic = "/oneM2M/reg_req";
    String reg_respTopic = "/oneM2M/reg_resp";

    static Logger logger = LogManager.getLogger(OneM2MMqttCallBack.class.getName());

    final Utils utils = new Utils();

    /**
     * Looked up once per callback instance and then shared by every worker thread this callback
     * starts.
     */
    RequestProcessing requestProcessing = ((RequestProcessing)
            BeanFactory.lookup("java:global/RequestProcessingBean"));

    MediaType contentType =   MediaType.JSON;

    @Override
    public void connectionLost(Throwable throwable) {
        System.out.println("Connection to MQTT broker lost!");

    }

    @Override
    public void messageArrived(final String topic, MqttMessage mqttMessage) throws Exception {
        // The bytes are decoded with the platform default charset before the thread is started.
        final String payload = new String(mqttMessage.getPayload());
        // A new client is created for each arriving message and is used only to publish the reply
        // on the request path.
        OneM2MMqttClient oneM2MMqttClient = new OneM2MMqttClient();
        // Handle the message on a background thread so the MQTT callback returns immediately
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // ThreadContext is per thread, so this must run inside the worker thread for
                    // its log lines to go to the chosen file.
                    setLoggerContext(topic);
                    logger.info(" \n\n********** Request landed at MQTT Client ***************\n");
                    logger.info("   topic: "+  topic);
                    OneM2MRequest oneM2MRequest = new OneM2MRequest();
                    OneM2MResponse resprim = new OneM2MResponse();
                    // A topic that matches none of the four prefixes gets only the logger context
                    // and the topic log line, and nothing else happens.
                    if (topic.startsWith(reqTopic) || topic.startsWith(reg_reqTopic)) {
                        oneM2MRequest = utils.deserializeRequest(topic, payload);

                        logger.info("MQTT Request Message received:\n\t" + payload);
                        //send the request for processing
                        resprim = requestProcessing.processRequest(oneM2MRequest);


                        String resPayload = utils.serializeResponse(topic, resprim);
                        logger.info("MQTT Response Message:\n\t" + resPayload);
                        oneM2MMqttClient.sendResponse(topic, resPayload);
                    } else if (topic.startsWith(respTopic) || topic.startsWith(reg_respTopic)) {
                        OneM2MResponse oneM2MResponse = utils.deserializeResponse(topic, payload);
                        logger.info("  Response Status Code: " + oneM2MResponse.getResponseStatusCode());
                        // Status 2000 is only logged as an acknowledgement. Any other response is
                        // passed to processRequest as a request with its identifier, sender,
                        // receiver and content, tagged with protocol "mqtt".
                        if (oneM2MResponse.getResponseStatusCode().equals(BigInteger.valueOf(2000))) {
                            System.out.println("\n Notfication ACK reqest received from Client  ");
                            logger.info("\n Notfication ACK reqest received from Client  ");
                        } else {
                            logger.info(" Calling processRequest for Response received at messageArrived ");
                            oneM2MRequest.setProtocolType("mqtt");
                            oneM2MRequest.setRequestIdentifier(oneM2MResponse.getRequestIdentifier());
                            oneM2MRequest.setFrom(oneM2MResponse.getFrom());
                            oneM2MRequest.setTo(oneM2MResponse.getTo());
                            oneM2MRequest.setPrimitiveContent(oneM2MResponse.getPrimitiveContent());
                            resprim =  requestProcessing.processRequest(oneM2MRequest);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    /**
     * Splitting a topic such as "/oneM2M/req/X/Y" on "/" gives ["", "oneM2M", "req", "X", "Y"], so
     * index 3 is the segment after the prefix.
     */
    private void setLoggerContext(String topic) {
        String[] arrOfStr = topic.split("/");
        try {
            String clientId =  utils.getSPRelativeId(arrOfStr[3]);
            // Drops the first character of the resolved id, so "/abc" becomes "abc", and "//sp/x"
            // becomes "/sp/x", which the next branches then test.
            clientId = clientId.substring(1);
            // Registration topics always log to "registration", although the id above is still
            // resolved for them.
            if (topic.startsWith(reg_reqTopic) || topic.startsWith(reg_respTopic)) {
                ThreadContext.put("logFileName", "registration");
            }
            else if (clientId.startsWith("/")) {
                // An id that still starts with "/" after trimming, such as "/sp/x", gives the log
                // name "forwarded/sp/x".
                ThreadContext.put("logFileName", "forwarded" + clientId);
            }
            else {
                ThreadContext.put("logFileName", clientId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

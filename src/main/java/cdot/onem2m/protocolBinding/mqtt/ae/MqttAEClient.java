/*
 * Sends oneM2M requests from an application entity over MQTT through one static Paho client shared
 * by all instances, and handles what comes back on that connection. sendRequest builds a topic
 * from the request and makes sure the shared client is connected under the request's client ID,
 * running createClient, connect and cseSubscribe in that order, then publishes. Replies arrive in
 * messageArrived on a separate callback instance. Incoming requests there are acknowledged with
 * status 2000 through sendResponse, and a response for the current client triggers disconnect.
 * sendRequest and the response path both lock on the class, so replacing the client and dropping
 * it do not overlap.
 */
package cdot.onem2m.protocolBinding.mqtt.ae;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.common.enums.M2MOperation;
import cdot.onem2m.common.enums.M2MSimpleResources;
import cdot.onem2m.protocolBinding.mqtt.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

@Singleton
@Startup 
public class MqttAEClient  implements MqttCallback  {


	 /**
	  * Static, so the client built by one instance is the one that publish, subscribe and
	  * disconnect use in every instance, including the callback instances created in connect.
	  */
	 static MqttClient mqttClient;
	 Utils utils = new Utils();
	 
	 /**
	  * Both publish and subscribe use MQTT QoS 1, which is at-least-once delivery, so the same
	  * message can arrive twice.
	  */
	 int pubQoS=1;
	 int subQoS=1;
	 
	 /**
	  * A request goes to {root}/{clientID}/{targetID}/{contentType}. The reg_ pair is used only
	  * when creating an AE, and each response root keeps the same levels below it as its request
	  * root.
	  */
	 String reqTopic="/oneM2M/req";
	 String respTopic="/oneM2M/resp";
	 String reg_reqTopic="/oneM2M/reg_req";
	 String reg_respTopic="/oneM2M/reg_resp";
	
	
	
	
	/**
	 * Sends one request over MQTT. Any exception is passed on to the caller as an IOException.
	 */
	public void sendRequest(OneM2MRequest oneM2MRequest,String brokerURL) throws IOException  {  
		 
		
		try {
			
			 
			 if(brokerURL.startsWith("mqtt")) {
					 brokerURL =  brokerURL.replaceFirst("mqtt", "tcp");
					 } 	
					
			 // With no content type on the request, the last topic level defaults to json.
			 String contentType= null;
			 if(oneM2MRequest.getContentType()!=null) {	 
				 contentType= utils.getContentType(oneM2MRequest.getContentType()); 
						}
			 else contentType ="json";

			String targetID = utils.getClientID(oneM2MRequest.getTargetId());
			
			String clientID=null;
			

			String topicID=null; 
			// Creating an AE is sent as a registration under reg_req. If the request carries no
			// client ID, a random ID generated by Paho is used instead.
			if (oneM2MRequest.getResourceType()!=null && (oneM2MRequest.getResourceType() == M2MSimpleResources.AE.getM2MResourceTypes() && oneM2MRequest.getOperation() == M2MOperation.CREATE.getOperationId())){	
					 if(oneM2MRequest.getClientId()!=null && !oneM2MRequest.getClientId().isEmpty()) {
						 clientID = utils.getClientID(oneM2MRequest.getClientId());	
					 		}
					 else {
								 clientID= MqttClient.generateClientId(); 
								}
					 // For client C1, target T1 and json this gives /oneM2M/reg_req/C1/T1/json.
					 topicID=reg_reqTopic+"/" +clientID+"/"+ targetID+"/"+contentType;
					 }
			else {
					 clientID = utils.getClientID(oneM2MRequest.getClientId());
					 topicID = reqTopic+"/"+clientID+"/"+targetID+"/"+contentType;	 
					 }

			System.out.println("Print topicID at inside MQTT switch case: "+topicID);
								 
			String payload = utils.serializeRequest(topicID, oneM2MRequest);				 

			 
			// The shared static client is reused only while it is connected as this client ID.
			// Otherwise a new client replaces it, and the old one is disconnected and closed. The
			// class lock keeps a response's disconnect out of this section.
			synchronized (MqttAEClient.class) {
			if(mqttClient!=null && mqttClient.isConnected() && mqttClient.getClientId().equals(clientID)) {
					 System.out.println(" \n***************** MQTT client is already connected***********************");
					 }
			else {
					 // The old client is closed here and not in disconnect. So a client that was
					 // dropped after a response still gets closed on the next send.
					 if(mqttClient!=null) {
						 if(mqttClient.isConnected()) mqttClient.disconnect();
						 mqttClient.close();
					 }
					 // The client must exist before connect sets its callback. The subscriptions
					 // are made before publish, so a fast reply already matches one of them.
					 createClient(brokerURL,clientID);	
					 connect(false);
					 cseSubscribe(clientID); 
					 }									
					 // Publishing inside the lock keeps a concurrent response handler from
					 // disconnecting the client between the connection check and the send.
					 publish(topicID,payload);							
			}
			} catch (Exception e) {
				throw new IOException(e);
		}            			 
		
				

	}
	
    
    public void sendResponse( String topic,
            OneM2MResponse oneM2MResponse) {
    	
		     // The payload is serialized with the incoming request topic. Only the publish topic
		     // is switched to the response root, so /oneM2M/req/C1/T1/json becomes
		     // /oneM2M/resp/C1/T1/json. Publish errors are only printed.
		     String payload = utils.serializeResponse(topic,oneM2MResponse);	
		     topic = topic.replaceFirst(reqTopic, respTopic);
		     try {
			        publish(topic,payload);
					} 
		     catch (MqttException e) {
				    e.printStackTrace();
				    }
		     
    }
	

	
	/**
	 * Subscribes the shared client to three filters: requests whose target level is this client
	 * ID, then responses and registration responses whose first level is this client ID. Each
	 * filter also matches any deeper levels through #.
	 */
	public void cseSubscribe(String clientID)
			throws MqttException, InterruptedException, IOException {
		System.out.println("Print getClientID: "+clientID);

		//Subscribe to MQTT Req Topic
					String subreqTopic = reqTopic+"/+/"+clientID+"/#";			 
					subscribe(subreqTopic,subQoS);	
					System.out.println("Print Subscribed Topic "+subreqTopic);
					Thread.sleep(5);
					//Subscribe to MQTT Res Topic						 
					String subrespTopic = respTopic+"/"+clientID+ "/#";
					subscribe(subrespTopic,subQoS);
					System.out.println("Print Subscribed Topic "+subrespTopic);
					Thread.sleep(5); 
				    String subreg_respTopic = reg_respTopic+"/"+clientID+ "/#";
				    subscribe(subreg_respTopic,subQoS);
				    System.out.println("Print Subscribed Topic "+subreg_respTopic); 		 
	}
	
	
	/**
	 * Static and uses the shared client, so createClient must have run first.
	 */
	public static void subscribe(String topicID, int subQoS) throws MqttException  {

		mqttClient.subscribe(topicID, subQoS);
		
	}
	
	public void publish(String topicID, String payload) throws MqttException {



		// getBytes uses the platform default charset, and messageArrived decodes with the same
		// default.
		MqttMessage message = new MqttMessage(payload.getBytes());
		message.setQos(pubQoS);
		System.out.println("Print Topic Id before publish  "+topicID);
		System.out.println("Sending message:  "+message);
		mqttClient.publish(topicID, message); 

		}
	
	/**
	 * The callback is set before connecting, so no message is delivered without a handler. It is a
	 * fresh instance, so messageArrived runs on a different object from the one that sent.
	 * cleanSession false asks the broker to keep subscriptions and queued QoS 1 messages for this
	 * client ID across reconnects.
	 */
	public static void connect(boolean cleanSession) throws MqttException {

		MqttConnectOptions connOpts = new MqttConnectOptions();
		connOpts.setCleanSession(cleanSession);	        
		mqttClient.setCallback(new MqttAEClient());
		mqttClient.connect(connOpts);	        
 		System.out.println(" \n***************** MQTT connected at port 1883 ***********************");

	}
	

	@Override
	public void connectionLost(Throwable cause) {
		

	}
	
	
	/**
	 * If the constructor throws, the exception is passed on as an IOException.
	 */
	public void createClient(String brokerURL, String clientID) throws IOException {


		// File persistence keeps in-flight QoS 1 messages on disk, stored per client ID.
		MqttDefaultFilePersistence persistence = new MqttDefaultFilePersistence();	        

		System.out.println("Print mqttClient before creating: "+mqttClient);
		try { 
			System.out.println("Print clientId here before createClient: "+clientID);	       	     
			mqttClient = new MqttClient(brokerURL, clientID, persistence);
			System.out.println("Print mqttAEClient: "+mqttClient);
			} 	
		
		catch (MqttException e) {
			e.printStackTrace(); 	
			throw new IOException(e);
			}
			 
	}

	
	
	 /**
	  * Waits half a second, then disconnects without closing the client. sendRequest closes it
	  * later when it replaces it. With no client, this only logs.
	  */
	 public void disconnect() throws Exception
	    {
	        if
	        (mqttClient !=null) {
	        Thread.sleep(500);
	        mqttClient.disconnect();
	       
	       System.out.println("\n********************** MQTT Client is disconnected *****************************");
	        }
	        else {
	     	   System.out.println("\n********************** No MQTT Client is connected *****************************");
	        }
	    }

	

	
	/**
	 * A request addressed to this client is acknowledged with 2000 and its request identifier.
	 * Any other message is decoded as a response, and then the shared client is disconnected if
	 * it is still the client the response is for. So the next sendRequest builds a new one.
	 */
	@Override
	public void messageArrived(final String topic, MqttMessage message) throws Exception {

		String payload = new String(message.getPayload());
		Utils utils = new Utils();
		
		System.out.println("Message received:\n\t" + payload);
		 
		// Handle the response off the callback thread, then drop the connection
		new Thread() {
            public void run() {
            // Only the plain request root matches here. /oneM2M/reg_req and /oneM2M/resp differ
            // from it after /oneM2M/re, so every other topic, including registration responses, is
            // handled as a response.
            if (topic.startsWith(reqTopic)) {
            	try {
            		OneM2MResponse statusResponse = new OneM2MResponse();
            		statusResponse.setResponseStatusCode(BigInteger.valueOf(2000));
            		// Copies the request's identifier into the acknowledgement.
            		statusResponse.setRequestIdentifier(utils.deserializeRequest(topic, payload).getRequestIdentifier());
            		sendResponse(topic, statusResponse);
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	return;
            }
            OneM2MResponse oneM2MResponse;
            oneM2MResponse = utils.deserializeResponse(topic, payload);
            System.out.println("Print Response Status Code: "+oneM2MResponse.getResponseStatusCode());
            System.out.println("Print mqttAEClient: "+mqttClient);
            
            
                    	try {
                    	 synchronized (MqttAEClient.class) {
                    	 // Topics start with /, so split gives an empty first element. For
                    	 // /oneM2M/resp/C1/T1/json it yields "", oneM2M, resp, C1, so index 3 is
                    	 // the client the response is addressed to. A response for an older client
                    	 // leaves the current connection open.
                    	 if(mqttClient.isConnected() && mqttClient.getClientId().equals(topic.split("/")[3]))
                    		 disconnect();
                    	 }
                    	}
                    	catch (MqttException e) {
                    		e.printStackTrace();
        					} 
                    	catch(Exception e) {
                    		e.printStackTrace();
                    		}
                    	

                        System.out.println( "mqttAEClient is disconnected" );
                            
            }
        }.start();

	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

	}



}

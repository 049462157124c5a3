/*
 * Runs a fixed MQTT endpoint on a local broker that receives oneM2M requests and responses
 * addressed to the ID derived from /S2. initialize, which main also runs, creates the static
 * client, connects it with a fresh callback instance, then subscribes. subscribe and publish use
 * that same static client, so they depend on that order. Each arriving request is acknowledged
 * with status 2000 on its matching response topic from its own thread. Each response is only
 * decoded and logged.
 */
package cdot.onem2m.protocolBinding.mqtt.ae;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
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
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@Singleton
@Startup
public class OneM2MMQTTNotificationHandler implements MqttCallback{


	/**
	 * Shared by all instances, including the callback instance set in connect, so sendResponse
	 * publishes on the client that initialize created.
	 */
	public static MqttClient mqttClient;
	 static Utils utils = new Utils();
	 /**
	  * The broker address is fixed, and initialize passes it to createClient.
	  */
	 static String brokerURL = "tcp://127.0.0.1:1883";
	 static int pubQoS=1;
	 static int subQoS=1;
	 static String reqTopic="/oneM2M/req";
	 static String respTopic="/oneM2M/resp"; 
	 static String reg_reqTopic="/oneM2M/reg_req";
	 static String reg_respTopic="/oneM2M/reg_resp";
	 
	
	 public static void initialize() throws MqttException, InterruptedException, IOException {
 		
 		createClient(brokerURL);
 		connect(false);	
 		notificationHandlerSubscribe();
 		
	
	}
	

	public static void createClient(String brokerURL) throws IOException {

		MemoryPersistence persistence = new MemoryPersistence();	        

		try {
			// On failure the exception is only printed, and mqttClient keeps its previous value.
			mqttClient = new MqttClient( brokerURL, utils.getClientID("/S2"), persistence);
			}

		catch (MqttException e) {
			e.printStackTrace();
			}
		 
	}
	
	
	public static void connect(boolean cleanSession) throws MqttException {

		MqttConnectOptions connOpts = new MqttConnectOptions();
		connOpts.setCleanSession(cleanSession);	        
		// Set before connect, so no message arrives without a handler.
		mqttClient.setCallback(new OneM2MMQTTNotificationHandler());

		mqttClient.connect(connOpts);	        
        
	    System.out.println(" \n***************** MQTT connected at port 1883 ***********************");
	      
	}
	
	
	public static void notificationHandlerSubscribe()
			throws MqttException, InterruptedException, IOException {
	
		String clientID = utils.getClientID("/S2"); 	
		
		System.out.println("Print getClientID: "+clientID); 
		// The trailing "+" matches exactly one level. It takes
		// /oneM2M/req/{originator}/{clientID}/{contentType}, where this handler's ID sits in the
		// target position, and the same under /oneM2M/reg_req.
		String subreqTopic = reqTopic+"/+/"+clientID+"/+";			 
		System.out.println(" Print Subscribed Topic "+subreqTopic);
		subscribe(subreqTopic,subQoS);			 
		// Matches responses addressed to this handler, at any depth below its ID.
		String subrespTopic = respTopic+"/"+clientID+ "/#";
		subscribe(subrespTopic,subQoS);									
		System.out.println(" Print Subscribed Topic "+subrespTopic); 			
		String subreg_reqTopic = reg_reqTopic+"/+/"+clientID+"/+";
		subscribe(subreg_reqTopic,subQoS);
		System.out.println(" Print Subscribed Topic "+subreg_reqTopic);
	}
	
	
	 public static void subscribe(String topicID, int subQoS) throws MqttException  {

		 mqttClient.subscribe(topicID, subQoS);

	}
	 
	 protected void publish(String topicID, String payload) throws MqttException {

		// Encoded with the platform default charset, the same charset messageArrived uses to
		// decode.
		MqttMessage message = new MqttMessage(payload.getBytes());
		message.setQos(pubQoS);
		System.out.println("Print Topic Id before publish  "+topicID);
		System.out.println("print message:  "+message);
		System.out.println("print message mqttClient:  "+mqttClient);
		System.out.println("print message ClientID: "+mqttClient.getClientId()); 
		mqttClient.publish(topicID, message);
		
		}
	
	public void sendResponse( String topic,
            OneM2MResponse oneM2MResponse ){

		// The request root maps to the response root, so /oneM2M/req/A/S/json becomes
		// /oneM2M/resp/A/S/json. Any other topic is treated as a registration, so
		// /oneM2M/reg_req/A/S/json becomes /oneM2M/reg_resp/A/S/json.
		if (topic.startsWith(reqTopic)){
			topic = topic.replaceFirst(reqTopic, respTopic);}
		else topic = topic.replaceFirst(reg_reqTopic, reg_respTopic);
		System.out.println("Print Response topic: "+topic);
		try {
			// The response is serialized with the rewritten response topic.
			String payload = utils.serializeResponse(topic,oneM2MResponse);
			publish(topic,payload);
			} 
		catch (MqttException e) {
			e.printStackTrace();
			}
	
	}

	/**
	 * Publishes the string as it is, with no oneM2M serialization. Publish errors are only
	 * printed.
	 */
	public void sendMessage( String topic,String message ){

		try {
			publish(topic,message);
			}
		catch (MqttException e) {
			e.printStackTrace();
			}
	
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		System.out.println(" Delivery has been completed ");

	}

	@Override
	public void messageArrived(final String topic, MqttMessage message) throws Exception {

		String payload = new String(message.getPayload());
		Utils utils = new Utils();
		
		System.out.println("Message received:\n\t" + payload);
		 
		// Handling runs on a new thread, so the Paho callback returns at once.
		new Thread() {
			
            public void run() {
        		
        		// Requests are acknowledged with status 2000; responses are only logged
            if  (!topic.startsWith(respTopic) && !(topic.startsWith(reg_respTopic))) { 
            	
            			OneM2MRequest oneM2MRequest;
            			OneM2MResponse statusResponse;
            			
            			try {
            				// If deserialization throws IOException, no acknowledgement is sent.
            				oneM2MRequest = utils.deserializeRequest(topic, payload);
		        			statusResponse = new OneM2MResponse();
		        			statusResponse.setResponseStatusCode(BigInteger.valueOf(2000)); 
		        			statusResponse.setRequestIdentifier(oneM2MRequest.getRequestIdentifier());
		        			sendResponse(topic, statusResponse);
            				} 
            			catch (IOException e) {
		        			e.printStackTrace();
            				} 
            	 }
            else {	
        			System.out.println(" Print response: "+payload);
        			OneM2MResponse oneM2MResponse;
        			oneM2MResponse = utils.deserializeResponse(topic, payload);
        			 System.out.println(" Print Response Status Code: "+oneM2MResponse.getResponseStatusCode());
  
        		 }
               }
            }.start();
	}

	
	 @Override
		public void connectionLost(Throwable cause) {
		 // Only logs; nothing here reconnects or subscribes again.
		 System.out.println("Connection has been lost");
		 
	}

 
	    public static void main(String[] args) throws MqttException, InterruptedException, IOException
	    {

	    	initialize();	
	    }


}

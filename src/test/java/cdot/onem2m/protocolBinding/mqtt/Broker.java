/*
 * Gives the tests one MQTT broker on the local port 1883, launching a mosquitto process only when
 * nothing accepts connections there. Also provides helpers that connect Paho clients and turn
 * subscriptions into blocking queues. A launched process lives in a static field and a JVM
 * shutdown hook stops it, so every test class in the same JVM shares it.
 */
package cdot.onem2m.protocolBinding.mqtt;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The Mosquitto broker on 127.0.0.1:1883 for the tests, started when none runs, and test clients of it.
 */
public class Broker {

    public static final String URL = "tcp://127.0.0.1:1883";

    /**
     * Set only when this class launched the broker; a broker found already listening is never
     * stored or stopped.
     */
    private static Process mosquitto;

    public static synchronized void ensureRunning() throws Exception {
        if (mosquitto != null || isListening()) {
            return;
        }
        mosquitto = new ProcessBuilder("mosquitto", "-p", "1883").redirectErrorStream(true)
                .redirectOutput(new File("target/mosquitto.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(mosquitto::destroy));
        // Polls at most 50 times at 100 ms intervals, about 5 s, for the port to open, then
        // returns either way.
        for (int i = 0; i < 50 && !isListening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket("127.0.0.1", 1883)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A connected client with a clean session. */
    public static MqttClient client(String clientId) throws MqttException {
        MqttClient client = new MqttClient(URL, clientId, new MemoryPersistence());
        client.connect();
        return client;
    }

    /** Subscribes the client to the filter; each message arrives as {topic, payload}. */
    public static BlockingQueue<String[]> subscribe(MqttClient client, String filter) throws MqttException {
        BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();
        // Subscribes at QoS 1; the payload bytes are decoded with the platform default charset.
        client.subscribe(filter, 1, (topic, message) -> messages.add(new String[] {topic, new String(message.getPayload())}));
        return messages;
    }

    /** The next message, waiting at most ten seconds. */
    public static String[] next(BlockingQueue<String[]> messages) throws InterruptedException {
        String[] message = messages.poll(10, TimeUnit.SECONDS);
        // Raising AssertionError makes a missing message fail the test instead of handing back
        // null.
        if (message == null) {
            throw new AssertionError("no MQTT message within 10 s");
        }
        return message;
    }
}

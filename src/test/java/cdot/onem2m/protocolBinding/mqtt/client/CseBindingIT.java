/*
 * Runs the packaged WAR in the WildFly installation named by the wildfly.home property and talks
 * to it over the test broker as AE clients. Deployment and undeployment go through the deployment
 * scanner's marker files (.dodeploy, .deployed, .failed, .undeployed). Server-side behaviour is
 * checked by what log files under standalone/log gain. The @Order values run the tests in
 * sequence, with undeployment last because it takes the CSE away.
 */
package cdot.onem2m.protocolBinding.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdot.onem2m.protocolBinding.mqtt.Broker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The WAR deployed in WildFly, started, reached by AEs over the broker, and stopped. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CseBindingIT {

    /**
     * Read at class initialisation; without the wildfly.home property, Paths.get receives null and
     * the class fails to initialise.
     */
    static final Path HOME = Paths.get(System.getProperty("wildfly.home"));
    static final Path DEPLOYMENTS = HOME.resolve("standalone/deployments");
    static final Path LOGS = HOME.resolve("standalone/log");

    static Process wildfly;
    static MqttClient ae;

    @BeforeAll
    static void deploy() throws Exception {
        Broker.ensureRunning();
        // A .deployed marker left over from an earlier run would end the wait below before this
        // deployment finishes.
        Files.deleteIfExists(DEPLOYMENTS.resolve("onem2m-mqtt.war.deployed"));
        Files.write(DEPLOYMENTS.resolve("onem2m-mqtt.war.dodeploy"), new byte[0]);
        ProcessBuilder start = new ProcessBuilder(HOME.resolve("bin/standalone.sh").toString())
                .directory(HOME.getParent().toFile())
                .redirectErrorStream(true)
                .redirectOutput(HOME.resolveSibling("wildfly-console.log").toFile());
        // Makes destroy() on the script's process also stop the server the script launches.
        start.environment().put("LAUNCH_JBOSS_IN_BACKGROUND", "true");
        wildfly = start.start();
        // Waits up to 240 times 500 ms, two minutes, for .deployed, and fails early once .failed
        // appears.
        for (int i = 0; i < 240 && !Files.exists(DEPLOYMENTS.resolve("onem2m-mqtt.war.deployed")); i++) {
            assertFalse(Files.exists(DEPLOYMENTS.resolve("onem2m-mqtt.war.failed")), "deployment failed");
            Thread.sleep(500);
        }
        ae = Broker.client("C1");
    }

    @AfterAll
    static void stop() throws Exception {
        ae.disconnect();
        wildfly.destroy();
        wildfly.waitFor(60, TimeUnit.SECONDS);
    }

    /** What the log file has gained since it was offset bytes long. */
    static String logSince(String name, long offset) throws Exception {
        Thread.sleep(500);
        byte[] log = Files.readAllBytes(LOGS.resolve(name));
        // offset must lie within the current file; a log shorter than offset, for example after
        // rotation, makes the String constructor throw.
        return new String(log, (int) offset, log.length - (int) offset);
    }

    static long logSize(String name) {
        // File.length() is 0 for a missing file, so a log not yet created is read from its start.
        return LOGS.resolve(name).toFile().length();
    }

    @Test
    @Order(1)
    void requestsAreAnsweredInTheirFormatAndLoggedForTheOriginator() throws Exception {
        BlockingQueue<String[]> json = Broker.subscribe(ae, "/oneM2M/resp/C1/CSE001/json");
        BlockingQueue<String[]> xml = Broker.subscribe(ae, "/oneM2M/resp/C1/CSE001/xml");
        long logged = logSize("C1.log");
        // A JSON create of AE app1 from C1; the answer is compared byte for byte, so key order,
        // the echoed to and rqi, and the omitted null members all matter.
        ae.publish("/oneM2M/req/C1/CSE001/json", ("{\"m2m:rqp\":{\"op\":1,\"to\":\"/CSE001\",\"fr\":\"C1\",\"rqi\":\"r1\","
                + "\"ty\":2,\"pc\":{\"m2m:ae\":{\"rn\":\"app1\",\"api\":\"Napp1\",\"rr\":false}}}}").getBytes(), 1, false);
        assertEquals("{\"m2m:rsp\":{\"to\":\"C1\",\"rsc\":2001,\"rqi\":\"r1\",\"pc\":{\"m2m:ae\":{\"rn\":\"app1\","
                + "\"api\":\"Napp1\",\"rr\":false}}}}", Broker.next(json)[1]);
        // The topic's format segment selects the payload format: this XML retrieve of the app1
        // created above is answered on the xml resp topic.
        ae.publish("/oneM2M/req/C1/CSE001/xml", ("<m2m:rqp xmlns:m2m=\"http://www.onem2m.org/xml/protocols\"><op>2</op>"
                + "<to>/CSE001/app1</to><fr>C1</fr><rqi>r2</rqi></m2m:rqp>").getBytes(), 1, false);
        String retrieved = Broker.next(xml)[1];
        assertTrue(retrieved.contains("<rsc>2000</rsc><rqi>r2</rqi>") && retrieved.contains("<rn>app1</rn>"), retrieved);
        ae.publish("/oneM2M/req/C1/CSE001/json",
                "{\"m2m:rqp\":{\"op\":2,\"to\":\"/CSE001/none\",\"fr\":\"C1\",\"rqi\":\"r3\"}}".getBytes(), 1, false);
        // A retrieve of a path with no resource is answered with 4004 on the json topic.
        assertEquals("{\"m2m:rsp\":{\"to\":\"C1\",\"rsc\":4004,\"rqi\":\"r3\"}}", Broker.next(json)[1]);
        // Each originator gets its own log, named after it, where received topics are recorded.
        assertTrue(logSince("C1.log", logged).contains("topic: /oneM2M/req/C1/CSE001/xml"));
    }

    @Test
    @Order(2)
    void registrationIsAnsweredOnTheRegistrationResponseTopic() throws Exception {
        // Registrations arrive on reg_req, are answered on reg_resp, and are logged in
        // registration.log rather than in an originator's log.
        BlockingQueue<String[]> answers = Broker.subscribe(ae, "/oneM2M/reg_resp/C2/CSE001/json");
        long logged = logSize("registration.log");
        ae.publish("/oneM2M/reg_req/C2/CSE001/json", ("{\"m2m:rqp\":{\"op\":1,\"to\":\"/CSE001\",\"fr\":\"C2\",\"rqi\":\"g1\","
                + "\"ty\":2,\"pc\":{\"m2m:ae\":{\"rn\":\"app2\"}}}}").getBytes(), 1, false);
        assertEquals("{\"m2m:rsp\":{\"to\":\"C2\",\"rsc\":2001,\"rqi\":\"g1\",\"pc\":{\"m2m:ae\":{\"rn\":\"app2\"}}}}",
                Broker.next(answers)[1]);
        assertTrue(logSince("registration.log", logged).contains("topic: /oneM2M/reg_req/C2/CSE001/json"));
    }

    @Test
    @Order(3)
    void status2000IsAnAcknowledgementAndOtherStatusesAreProcessed() throws Exception {
        long logged = logSize("CSE001.log");
        // A response with rsc 2000 sent to CSE001 is only logged as an acknowledgement and not
        // passed to processRequest; the next one, with 4004, is passed on.
        ae.publish("/oneM2M/resp/CSE001/C1/json", "{\"m2m:rsp\":{\"rsc\":2000,\"rqi\":\"n1\"}}".getBytes(), 1, false);
        String log = logSince("CSE001.log", logged);
        assertTrue(log.contains("Notfication ACK") && !log.contains("Calling processRequest"), log);
        logged = logSize("CSE001.log");
        ae.publish("/oneM2M/resp/CSE001/C1/json", "{\"m2m:rsp\":{\"rsc\":4004,\"rqi\":\"n2\"}}".getBytes(), 1, false);
        assertTrue(logSince("CSE001.log", logged).contains("Calling processRequest for Response"));
    }

    @Test
    @Order(4)
    void undeployDropsTheStoredSession() throws Exception {
        // Deleting .deployed asks the scanner to undeploy; the loop then waits up to 30 s for
        // .undeployed.
        Files.delete(DEPLOYMENTS.resolve("onem2m-mqtt.war.deployed"));
        for (int i = 0; i < 60 && !Files.exists(DEPLOYMENTS.resolve("onem2m-mqtt.war.undeployed")); i++) {
            Thread.sleep(500);
        }
        MqttClient cse = new MqttClient(Broker.URL, "CSE001", new MemoryPersistence());
        MqttConnectOptions keepSession = new MqttConnectOptions();
        // With cleanSession false, the broker reports sessionPresent when it still holds a session
        // for client ID CSE001; the test expects undeployment to have dropped it.
        keepSession.setCleanSession(false);
        assertFalse(cse.connectWithResult(keepSession).getSessionPresent());
        cse.disconnect();
    }
}

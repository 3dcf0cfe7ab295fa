/*
 * Handles all RabbitMQ traffic. The static block reads host, port and credentials once; every call
 * then opens its own connection and channel and closes both before it returns. Messages go through
 * the default exchange with the queue name as routing key. UUID requests are RPC calls whose
 * fields travel as message headers with an empty body, and whose answer is the reply body read as
 * text.
 */
package sender;

import app.Settings;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.RpcClient;
import com.rabbitmq.client.RpcClientParams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Publishes the messages on RabbitMQ and asks the UUID service for UUIDs and versions.
 */
public class Sender {

    // How long the UUID service may take to answer.
    private static final int UUID_TIMEOUT_MILLIS = 5000;

    /**
     * Shared by all listener threads; it is configured only in the static block and afterwards
     * only used to open connections.
     */
    private static final ConnectionFactory factory = new ConnectionFactory();

    static {
        factory.setHost(Settings.get("rabbitmq.host"));
        // A missing or non-numeric port makes parseInt throw, which fails class initialization.
        factory.setPort(Integer.parseInt(Settings.get("rabbitmq.port")));
        factory.setUsername(Settings.get("rabbitmq.user"));
        factory.setPassword(Settings.get("rabbitmq.password"));
    }

    /**
     * Publishes a message where the other systems read them.
     */
    public static void sendMessage(String xml) throws IOException, TimeoutException {
        publish(Settings.get("rabbitmq.queue"), xml);
    }

    /**
     * Publishes a ping or an error message where monitoring reads them.
     */
    public static void sendMessagePing(String xml) throws IOException, TimeoutException {
        publish(Settings.get("rabbitmq.pingQueue"), xml);
    }

    /**
     * Registers a new record with the UUID service and returns the UUID it made.
     */
    public static String createUuidRecord(String messageType, Integer localId, Helper.EntityType entityType, Helper.SourceType source) throws IOException, TimeoutException {
        // Map.of rejects null values, so a null messageType or localId throws NullPointerException
        // before anything is sent.
        return askUuidService(Map.of("messageType", messageType, "localId", localId, "entityType", entityType.name(), "source", source.name()));
    }

    /**
     * Asks the UUID service for the next version of a record and returns it.
     */
    public static int updateUuidRecordVersion(String messageType, Helper.SourceType source, String uuid) throws IOException, TimeoutException {
        // The reply body must be a decimal integer; any other text makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(askUuidService(Map.of("messageType", messageType, "source", source.name(), "uuid", uuid)));
    }

    private static void publish(String queue, String xml) throws IOException, TimeoutException {
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Declares the queue durable, not exclusive and not auto-deleted, so it exists before
            // the first publish. Declaring again with the same arguments does nothing; an existing
            // queue with different arguments makes the broker close the channel.
            channel.queueDeclare(queue, true, false, false, null);
            // The empty exchange name is the default exchange, where the routing key is the queue
            // name; null properties leave the message not marked persistent.
            channel.basicPublish("", queue, null, xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String askUuidService(Map<String, Object> request) throws IOException, TimeoutException {
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // RpcClient publishes to the UUID queue on the default exchange and waits for the
            // reply; doCall throws TimeoutException once UUID_TIMEOUT_MILLIS has passed without an
            // answer.
            RpcClient client = new RpcClient(new RpcClientParams().channel(channel).exchange("")
                    .routingKey(Settings.get("rabbitmq.uuidQueue")).timeout(UUID_TIMEOUT_MILLIS));
            // The request fields ride in the AMQP headers, so the service reads them from there;
            // the body stays empty.
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().headers(request).build();
            // The connection and channel close right after the reply arrives, taking the RpcClient
            // with them.
            return new String(client.doCall(properties, new byte[0]).getBody(), StandardCharsets.UTF_8);
        }
    }
}

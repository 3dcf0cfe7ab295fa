/*
 * Stand-in for the UUID service, another system's server that can't be had here. It answers Back
 * end's requests on the UUID queue of RabbitMQ (settings in src/main/resources/config.properties):
 * a request with a localId gets a new UUID, kept at version 1; a request with a uuid gets the stored
 * version + 1, which it keeps. Versions live in memory only.
 * Run from the project's root: java -cp "$(cat target/classpath.txt)" stubs/UuidService.java
 */

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.RpcServer;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class UuidService {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new FileInputStream("src/main/resources/config.properties"));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(settings.getProperty("rabbitmq.host"));
        factory.setPort(Integer.parseInt(settings.getProperty("rabbitmq.port")));
        factory.setUsername(settings.getProperty("rabbitmq.user"));
        factory.setPassword(settings.getProperty("rabbitmq.password"));
        Channel channel = factory.newConnection().createChannel();
        String queue = settings.getProperty("rabbitmq.uuidQueue");
        channel.queueDeclare(queue, false, false, false, null);

        Map<String, Integer> versions = new HashMap<>();
        System.out.println("UUID service stand-in answers on queue " + queue);
        new RpcServer(channel, queue) {
            @Override
            public byte[] handleCall(Delivery request, AMQP.BasicProperties replyProperties) {
                Map<String, Object> headers = request.getProperties().getHeaders();
                String answer;
                if (headers.containsKey("uuid")) {
                    answer = String.valueOf(versions.merge(headers.get("uuid").toString(), 1, Integer::sum));
                } else {
                    answer = UUID.randomUUID().toString();
                    versions.put(answer, 1);
                }
                System.out.println(headers + " -> " + answer);
                return answer.getBytes(StandardCharsets.UTF_8);
            }
        }.mainloop();
    }
}

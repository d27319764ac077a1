/*
 * Waits for a payment notification: an MQTT subscription over TLS with the cash register's client
 * certificate. A message, the end of the waiting time and errors go to the listener.
 */
package sk.meldelor.qrpay_lib.network;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * client and timer belong to the latest connectAndSubscribe call: a new call replaces both, and
 * disconnect acts on the latest.
 */
public class MqttKeyStoreSubscriberAsync {

    /**
     * Callbacks arrive on Paho's threads or the Timer thread, not on the main thread.
     */
    public interface MessageListener {
        void onMessage(String topic, String message, int qos);

        void onTimeout(long seconds);

        void onError(Exception e);

        void onConnected();

        void onDisconnected();
    }

    private final String brokerUrl;
    private final byte[] keystore;
    private final char[] password;
    /**
     * Seconds to wait after subscribing before giving up; the same value is handed to onTimeout.
     */
    private final int timeoutSeconds;
    private final boolean cleanSession;
    private MqttAsyncClient client;
    private Timer timer;

    public MqttKeyStoreSubscriberAsync(Context context, String brokerUrl, byte[] keystore, char[] password, int timeoutSeconds, boolean cleanSession) {
        this.brokerUrl = brokerUrl;
        this.keystore = keystore;
        this.password = password;
        this.timeoutSeconds = timeoutSeconds;
        this.cleanSession = cleanSession;
    }

    public void connectAndSubscribe(String topic, int qos, MessageListener listener) throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(cleanSession);
        options.setSocketFactory(KeyStoreSsl.createSocketFactory(keystore, password));
        // A random client id and in-memory persistence, so nothing of the session outlives this
        // object.
        client = new MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                listener.onDisconnected();
            }

            @Override
            public void messageArrived(String t, MqttMessage message) {
                // The first message stops the timeout. Later messages still reach onMessage,
                // because the subscription stays until disconnect.
                cancelTimer();
                listener.onMessage(t, new String(message.getPayload(), StandardCharsets.UTF_8), message.getQos());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                try {
                    // subscribe doesn't wait for the broker, so onConnected can come before the
                    // subscription is active. If it throws, onError is called and no timer starts.
                    client.subscribe(topic, qos);
                    listener.onConnected();
                    // With timeoutSeconds 60 the task runs 60000 ms later; the 1000L keeps the
                    // product a long.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // onTimeout is reported first, then the client is disconnected; both
                            // run on the Timer's thread.
                            listener.onTimeout(timeoutSeconds);
                            disconnect();
                        }
                    }, timeoutSeconds * 1000L);
                } catch (Exception e) {
                    listener.onError(e);
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                // A Throwable that isn't an Exception is wrapped, so the listener always receives
                // an Exception.
                listener.onError(exception instanceof Exception ? (Exception) exception : new Exception(exception));
            }
        });
    }

    /**
     * synchronized because messageArrived, the timer task and disconnect can reach it from
     * different threads.
     */
    private synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Can be called more than once and before connecting: it stops the timer, then disconnects
     * only a connected client. Errors are printed, not passed to the listener.
     */
    public void disconnect() {
        cancelTimer();
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

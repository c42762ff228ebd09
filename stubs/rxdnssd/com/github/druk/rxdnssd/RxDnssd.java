// Stand-in for com.github.druk:rxdnssd (not served): DNS-SD browse, resolve and address queries, answered over UDP by the receiver stand-in on 127.0.0.1.
package com.github.druk.rxdnssd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

/**
 * DNS-SD through RxJava 1. browse asks the receiver stand-in once a second for services of a type,
 * until unsubscribed; resolve asks it for each service's host, port and TXT records; queryRecords
 * looks up the host's IPv4 address. The receiver's port is the system property
 * standin.receiver.port, else the environment variable STANDIN_RECEIVER_PORT, else 1047.
 */
public abstract class RxDnssd {

    private static final int DEFAULT_PORT = 1047;

    public Observable<BonjourService> browse(final String regType, final String domain) {
        return Observable.create(new Observable.OnSubscribe<BonjourService>() {
            @Override
            public void call(Subscriber<? super BonjourService> subscriber) {
                Set<String> seen = new HashSet<>();
                try (DatagramSocket socket = new DatagramSocket()) {
                    subscriber.add(Subscriptions.create(socket::close));
                    while (!subscriber.isUnsubscribed()) {
                        String answer = ask(socket, "BROWSE " + regType);
                        String name = answer == null ? null : values(answer).get("name");
                        // Each name is reported once and never as lost in this stub, whereas
                        // rxdnssd's browse also emits services that disappear, marked as lost.
                        if (name != null && seen.add(name))
                            subscriber.onNext(new BonjourService(name, regType, domain, null, 0, new HashMap<String, String>(), null));
                        else
                            Thread.sleep(answer == null ? 0 : 1000);
                    }
                } catch (IOException | InterruptedException e) {
                    if (!subscriber.isUnsubscribed())
                        subscriber.onError(e);
                }
            }
        });
    }

    /** A service the receiver no longer answers for is dropped. */
    public Observable.Transformer<BonjourService, BonjourService> resolve() {
        return services -> services.flatMap(service -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                String answer = ask(socket, "RESOLVE " + service.getServiceName());
                if (answer == null)
                    return Observable.<BonjourService>empty();
                Map<String, String> values = values(answer);
                Map<String, String> txt = new HashMap<>();
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if (e.getKey().startsWith("txt."))
                        txt.put(e.getKey().substring(4), e.getValue());
                }
                return Observable.just(new BonjourService(service.getServiceName(), service.getRegType(), service.getDomain(),
                        values.get("host"), Integer.parseInt(values.get("port")), txt, null));
            } catch (IOException | RuntimeException e) {
                return Observable.<BonjourService>error(e);
            }
        });
    }

    public Observable.Transformer<BonjourService, BonjourService> queryRecords() {
        return services -> services.map(service -> {
            try {
                // The host name goes to the system resolver in this stub, whereas rxdnssd's
                // queryRecords asks DNS-SD for the host's address records.
                InetAddress address = service.getHostname() == null ? null : InetAddress.getByName(service.getHostname());
                return address instanceof Inet4Address ? service.withAddress((Inet4Address) address) : service;
            } catch (IOException e) {
                return service;
            }
        });
    }

    /** One question to the receiver; its answer, or null when none comes within a second. */
    private static String ask(DatagramSocket socket, String question) throws IOException {
        byte[] data = question.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port()));
        byte[] buffer = new byte[2048];
        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
        socket.setSoTimeout(1000);
        try {
            socket.receive(answer);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> values(String answer) {
        Map<String, String> values = new HashMap<>();
        for (String line : answer.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0)
                values.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return values;
    }

    private static int port() {
        String port = System.getProperty("standin.receiver.port", System.getenv("STANDIN_RECEIVER_PORT"));
        try {
            return port == null ? DEFAULT_PORT : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }
}

/*
 * Stand-in for the TapNet server, which can't be had here. It accepts CoFlex connections, prints
 * each message it decodes with the client that sent it, and sends messages typed on its standard
 * input to a client.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVariable;

/**
 * TapNet server stand-in: {@code stubs.TapNetServer [port]} (default 2090). Clients are numbered
 * in the order they connect; a client that logs in is named by its app type and id. A line
 * {@code <client number> <TAG_ID> [VAR_ID:TYPE=value ...]} on standard input sends a message with
 * that tag under its root to the client (a string value with spaces goes in double quotes).
 */
public final class TapNetServer {
    private static final Pattern TOKEN = Pattern.compile("(\\S+=)\"([^\"]*)\"|(\\S+)");

    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();

    private static final class Client {
        final int number;
        final Socket socket;
        volatile String identity = "not logged in";

        Client(final int number, final Socket socket) {
            this.number = number;
            this.socket = socket;
        }

        @Override
        public String toString() {
            return "client " + number + " (" + identity + ", " + socket.getRemoteSocketAddress() + ")";
        }
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 2090;
        final TapNetServer server = new TapNetServer();
        final ServerSocket serverSocket = new ServerSocket(port);
        System.out.println("TapNet stand-in listening on port " + port);
        final Thread acceptor = new Thread(() -> server.accept(serverSocket), "accept");
        acceptor.setDaemon(true);
        acceptor.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                server.send(line.trim());
            }
        }
    }

    private void accept(final ServerSocket serverSocket) {
        int number = 0;
        while (true) {
            try {
                final Client client = new Client(++number, serverSocket.accept());
                clients.put(client.number, client);
                System.out.println("Connected: " + client);
                final Thread reader = new Thread(() -> read(client), "client " + client.number);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                System.out.println("Accept failed: " + e.getMessage());
                return;
            }
        }
    }

    private void read(final Client client) {
        try {
            while (true) {
                final CoFlexMsg msg = CoFlexMsg.readFrame(client.socket.getInputStream());
                if (msg.getRootTag().getTag(CoFlexTagId.LOGIN) != null) {
                    final CoFlexVariable type = msg.getHeader().getVariable(CoFlexVarId.SENDER_TYPE);
                    final CoFlexVariable id = msg.getHeader().getVariable(CoFlexVarId.SENDER_ID);
                    client.identity = (type == null ? "?" : CoFlexAppType.getById(type.getValueAsInt()).toString())
                            + " " + (id == null ? "?" : id.getValue());
                }
                System.out.println("From " + client + ": " + msg);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Disconnected: " + client + " (" + e + ")");
        }
        clients.remove(client.number);
    }

    private void send(final String line) {
        try {
            final Matcher token = TOKEN.matcher(line);
            final Client client = token.find() ? clients.get(Integer.parseInt(token.group())) : null;
            if (client == null || !token.find()) {
                System.out.println("Usage: <client number> <TAG_ID> [VAR_ID:TYPE=value ...]; clients: " + clients.values());
                return;
            }
            final CoFlexMsg msg = CoFlexMsg.createMsg();
            final CoFlexTag tag = msg.getRootTag().addTag(CoFlexTagId.valueOf(token.group()));
            while (token.find()) {
                final String text = token.group(3) != null ? token.group(3) : token.group(1) + token.group(2);
                final String[] nameType = text.substring(0, text.indexOf('=')).split(":");
                final CoFlexDataTypeId type = CoFlexDataTypeId.valueOf(nameType[1]);
                final String value = text.substring(text.indexOf('=') + 1);
                tag.addVariable(CoFlexVarId.valueOf(nameType[0]), type, type == CoFlexDataTypeId.STRING_16 ? value
                        : type == CoFlexDataTypeId.BOOLEAN ? Boolean.parseBoolean(value) : Long.parseLong(value));
            }
            msg.writeFrame(client.socket.getOutputStream());
            System.out.println("Sent to " + client + ": " + msg);
        } catch (IOException | RuntimeException e) {
            System.out.println("Not sent: " + e);
        }
    }
}

package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an SMTP mail server on 127.0.0.1 at a free port: answers HELO/EHLO, MAIL FROM, RCPT TO, DATA,
 * RSET, NOOP and QUIT, and keeps each message it receives (its recipients and its text).
 */
public class SmtpStandIn implements AutoCloseable {

    public static class Mail {
        public final List<String> recipients;
        public final String text;

        Mail(List<String> recipients, String text) {
            this.recipients = recipients;
            this.text = text;
        }
    }

    private final ServerSocket socket;
    public final List<Mail> received = new CopyOnWriteArrayList<>();

    public SmtpStandIn() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "smtp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                session(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)),
                        new PrintWriter(s.getOutputStream(), true));
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void session(BufferedReader in, PrintWriter out) throws IOException {
        reply(out, "220 localhost SMTP stand-in");
        List<String> recipients = new ArrayList<>();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("HELO") || command.startsWith("EHLO") || command.startsWith("NOOP")) {
                reply(out, "250 localhost");
            } else if (command.startsWith("MAIL FROM:")) {
                recipients = new ArrayList<>();
                reply(out, "250 OK");
            } else if (command.startsWith("RCPT TO:")) {
                recipients.add(line.substring(8).trim().replaceAll("[<>]", ""));
                reply(out, "250 OK");
            } else if (command.equals("DATA")) {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                StringBuilder text = new StringBuilder();
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    text.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
                }
                received.add(new Mail(recipients, text.toString()));
                reply(out, "250 OK");
            } else if (command.startsWith("RSET")) {
                recipients = new ArrayList<>();
                reply(out, "250 OK");
            } else if (command.startsWith("QUIT")) {
                reply(out, "221 Bye");
                return;
            } else {
                reply(out, "502 Command not implemented");
            }
        }
    }

    private static void reply(PrintWriter out, String line) {
        out.print(line + "\r\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

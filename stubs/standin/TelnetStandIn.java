/*
 * Stand-in device (not a real one): a device's telnet console on 127.0.0.1. It asks for a login
 * and a password (any password of the given user is taken), then answers each command line and
 * shows the prompt "> ": "echo <text>" returns the text, "hostname" the device name, anything
 * else "unknown command".
 * Run: java -cp renveno.jar standin.TelnetStandIn [port [user]] (default 2323, user "lab").
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TelnetStandIn {

    private final ServerSocket server;
    private final String user;

    public TelnetStandIn(int port, String user) throws IOException {
        this.user = user;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Connections.accept(server, this::serve, "TelnetStandIn");
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            OutputStream out = s.getOutputStream();
            while (true) {
                write(out, "login: ");
                String login = in.readLine();
                write(out, "Password: ");
                if (in.readLine() == null || login == null) return;
                if (login.trim().equals(user)) break;
                write(out, "Login incorrect\r\n");
            }
            write(out, "Welcome\r\n> ");
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                String reply = line.startsWith("echo ") ? line.substring(5) : line.equals("hostname") ? "standin" : "unknown command";
                write(out, reply + "\r\n> ");
            }
        } catch (IOException ex) {
            // the client left
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("ISO-8859-1"));
        out.flush();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        TelnetStandIn console = new TelnetStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2323, args.length > 1 ? args[1] : "lab");
        System.out.println("Telnet stand-in on 127.0.0.1:" + console.getPort());
        Thread.currentThread().join();
    }
}

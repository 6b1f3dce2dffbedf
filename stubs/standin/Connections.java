/*
 * Support of the TCP stand-ins (not a device): serves each connection of a server socket on its own
 * daemon thread until the socket closes.
 */
package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

final class Connections {

    private Connections() {
    }

    static void accept(ServerSocket server, Consumer<Socket> session, String name) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> session.accept(socket), name + " session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException ex) {
                    return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}

/*
 * Runs a small HTTP server for as long as this dialog is shown. onCreateDialog starts the server
 * with a Callable that renders the editor's workspace, and puts the reachable addresses in the
 * dialog's message; onDismiss stops the server. One daemon thread runs the accept loop and hands
 * each connection to a daemon thread of its own, so a client that sends nothing blocks only its
 * own thread. The ServerSocket is the only state the threads share: closing it in stop makes
 * accept throw, and that ends the loop.
 */
package app.server;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alsatro.MainAndroidActivity;
import com.alsatro.Workspace;

import svg.SvgWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.Callable;

/**
 * Dialog of the main menu that presents the drawing to browsers nearby: while it is open, every
 * GET to a free port of this device, on all its addresses, is answered with the current page as
 * SVG. The dialog lists the addresses; closing it stops the server.
 */
public class PresentationServer extends android.support.v7.app.AppCompatDialogFragment {
    /**
     * Set by start and cleared by stop. While it is null no server runs, and stop returns at once.
     */
    ServerSocket server;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The workspace is captured once. Each request calls the Callable again, so a browser gets
        // the page as it is when the request arrives, not as it was when the dialog opened.
        final Workspace workspace = ((MainAndroidActivity) getActivity()).getController().getEditor();
        String message;
        try {
            int port = start(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return renderPage(workspace);
                }
            });
            message = "While this stays open, browsers on the same network show the current page at:\n"
                    + addresses(port);
        } catch (IOException e) {
            // When binding fails the dialog still opens and shows the error instead of addresses.
            // server stays null, so the later stop does nothing.
            message = "The server could not start: " + e.getMessage();
        }
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle("Presentation server")
                .setMessage(message)
                .setPositiveButton("Stop", null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stopping comes first, so the socket is closed whatever the superclass does with the
        // dismissal.
        stop();
        super.onDismiss(dialog);
    }

    /**
     * Starts answering on a free port of all local addresses, each request with the page's text,
     * and returns the port.
     */
    int start(final Callable<String> page) throws IOException {
        // Port 0 lets the system pick any free port. The socket is bound to all local addresses
        // before any thread starts, so clients can connect as soon as the port is returned.
        final ServerSocket socket = new ServerSocket(0);
        server = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only once stop has closed the socket. An accept failure on a
                // socket that is still open goes round again.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread clientThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    try {
                                        answer(client, page);
                                    } finally {
                                        // The finally closes the connection even when answer
                                        // throws. Together with Connection: close, the end of the
                                        // stream marks the end of the reply.
                                        client.close();
                                    }
                                } catch (IOException e) {
                                    // The client went away.
                                }
                            }
                        }, "PresentationServer client");
                        clientThread.setDaemon(true);
                        clientThread.start();
                    } catch (IOException e) {
                        // The socket was closed by stop.
                    }
                }
            }
        }, "PresentationServer");
        // Both kinds of thread are daemons, so a server that is never stopped does not keep the
        // process alive.
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException e) {
            // Closed already.
        }
        server = null;
    }

    private static void answer(Socket client, Callable<String> page) throws IOException {
        // ISO-8859-1 maps every byte to one char, so any request line can be read without a
        // decoding error.
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        // This is null when the client closes before sending a line, and that case gets the 405
        // reply.
        String request = in.readLine();
        // The headers are read up to the blank line that ends them, and are not used.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        }
        String status = "200 OK";
        String type = "image/svg+xml; charset=utf-8";
        String body;
        // Only the method is checked and the path is ignored, so a GET to any path gets the page.
        if (request == null || !request.startsWith("GET ")) {
            status = "405 Method Not Allowed";
            type = "text/plain";
            body = "Only GET is served.";
        } else {
            try {
                // Rendering runs on the client's thread. Any exception it throws becomes a 500
                // whose body names the exception.
                body = page.call();
            } catch (Exception e) {
                status = "500 Internal Server Error";
                type = "text/plain";
                body = "The page could not be written: " + e;
            }
        }
        // Content-Length counts the UTF-8 bytes, not the chars: a body of one "é" is 1 char but 2
        // bytes.
        byte[] bytes = body.getBytes("UTF-8");
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
    }

    /**
     * The page as its saved file has it, with the images embedded so a browser needs nothing else.
     */
    private static String renderPage(Workspace workspace) throws Exception {
        SvgWriter.RenderOptions options = new SvgWriter.RenderOptions();
        options.width = -workspace.getPage().getLeft();
        options.height = -workspace.getPage().getTop();
        options.thumbnail = false;
        return new SvgWriter().documentToSvg(workspace, options);
    }

    // One address a line, for every IPv4 address of this device other than the loopback.
    private static String addresses(int port) throws IOException {
        StringBuilder list = new StringBuilder();
        // Null when the device has no network interface at all.
        Enumeration<NetworkInterface> faces = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface face : faces == null ? new ArrayList<NetworkInterface>() : Collections.list(faces)) {
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    list.append("http://").append(address.getHostAddress()).append(':').append(port).append("/\n");
                }
            }
        }
        // With no usable address the port is still shown, e.g. "port 5000 (no network is
        // connected)".
        return list.length() > 0 ? list.toString() : "port " + port + " (no network is connected)";
    }
}

/*
 * Drives the presentation server from the app's menu and talks HTTP to it on the loopback address.
 * The port is read back from the dialog's message. The server's end is checked by a connection
 * being refused after the dialog's Stop button.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alsatro.AppDriver;
import com.alsatro.R;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresentationServerTest {

    @Test
    public void whileOpenAGetIsAnsweredWithThePageAsSvgAndClosingStopsTheServer() throws Exception {
        AppDriver app = new AppDriver();
        // A stroke through four points, so the page holds a line to render.
        app.stroke(60, 200, 120, 200, 180, 200, 240, 200);
        app.awaitShape();
        AlertDialog dialog = openServer(app);
        int port = port(dialog);

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("image/svg+xml"));
        InputStream in = connection.getInputStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The body is passed as the failure message, so a failing check shows what was sent.
        assertTrue(body, body.startsWith("<svg") && body.contains("width=\"") && body.contains("<line"));
        // Only GET is served.
        connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        // A method other than GET gets 405 instead of the page.
        connection.setRequestMethod("DELETE");
        assertEquals(405, connection.getResponseCode());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the dismissal reach onDismiss, which closes the server
        // socket before the connect below.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            new Socket("127.0.0.1", port).close();
            fail("the server still answers");
        } catch (ConnectException expected) {
        }
    }

    /** Opens the server from the main menu; its dialog shows the address. */
    private static AlertDialog openServer(AppDriver app) {
        app.click(R.id.toolMenuButton);
        app.click(R.id.serverButton);
        return (AlertDialog) ((PresentationServer) app.activity.getSupportFragmentManager()
                .findFragmentByTag("Presentation server")).getDialog();
    }

    private static int port(AlertDialog dialog) {
        String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // This matches both forms the message can show: ":5000" after an address, or "port 5000"
        // when no network is connected.
        Matcher address = Pattern.compile("(?::|port )(\\d+)").matcher(shown);
        assertTrue(shown, address.find());
        return Integer.parseInt(address.group(1));
    }

    @Test
    public void aBrowserConnectionThatSendsNothingHoldsUpNoOtherRequest() throws Exception {
        AppDriver app = new AppDriver();
        AlertDialog dialog = openServer(app);
        int port = port(dialog);
        // Connected but silent: the handler thread for this socket waits on the request line.
        Socket idle = new Socket("127.0.0.1", port);

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        // The read timeout bounds the wait. If the silent socket held up the server, the request
        // would fail after five seconds instead of hanging.
        connection.setReadTimeout(5000);
        assertEquals(200, connection.getResponseCode());
        idle.close();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alsatro.MainAndroidActivity;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresentationServerTest {

    @Test
    public void whileOpenAGetIsAnsweredWithThePageAsSvgAndClosingStopsTheServer() throws Exception {
        MainAndroidActivity activity = Robolectric.buildActivity(MainAndroidActivity.class).setup().get();
        PresentationServer dialog = new PresentationServer();
        dialog.g1(activity.getSupportFragmentManager(), "Presentation server");
        shadowOf(Looper.getMainLooper()).idle();
        int port = dialog.server.getLocalPort();

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("image/svg+xml"));
        InputStream in = connection.getInputStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(body, body.startsWith("<svg") && body.contains("width=\""));

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            new Socket("127.0.0.1", port).close();
            fail("the server still answers");
        } catch (ConnectException expected) {
        }
    }
}

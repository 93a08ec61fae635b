import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs diag as its host does: in a shown Frame, with a document base on a small device served
 * from 127.0.0.1, init and start called, and the controls driven through their listeners.
 */
public class diagTest
{
    /**
     * Four lines that come before the status lines in a STAT.CPM answer; the tests append the
     * status lines after them.
     */
    static final String HEADER = "MODEL\nFIRMWARE\nDATE\nTIME\n";

    /** What the device answers to a GET, by name; a POST stores its body here. */
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Names that the device answers with this error code instead. */
    final Map<String, Integer> failing = new ConcurrentHashMap<>();
    /** Each request as "METHOD /path body". */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    HttpServer server;
    Frame frame;
    diag applet;

    @Before
    public void startDevice() throws Exception
    {
        // Port 0 lets the system pick a free port, which open later reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/CPMAGENT/", ex -> {
            // For example, "/CPMAGENT/PREVENT.CPM" gives the name "PREVENT.CPM".
            String name = ex.getRequestURI().getPath().substring("/CPMAGENT/".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Requests are logged before the failing check, so failed requests appear too. A GET
            // has an empty body, so its entry ends in a space, as in "POST /CPMAGENT/TEST.CPM ".
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
            // A POST to a failing name leaves the stored answer as it was, so a failed save cannot
            // be read back.
            if (ex.getRequestMethod().equals("POST") && !failing.containsKey(name))
                answers.put(name, body);
            String answer = ex.getRequestMethod().equals("GET") ? answers.get(name) : "";
            // A GET for an unknown name gets 404, and a POST gets 200 with "". A failing entry
            // overrides both.
            int code = failing.getOrDefault(name, answer == null ? 404 : 200);
            byte[] bytes = code == 200 ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // -1 tells HttpServer there is no body; this covers error replies as well as empty
            // answers, such as PREVENT.CPM seeded with "".
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
    }

    @After
    public void close()
    {
        // The applet is stopped while the device still answers, and only then is the server
        // stopped.
        leave();
        server.stop(0);
    }

    void leave()
    {
        // The frame is set whenever the applet is, so one check covers both.
        if (applet != null) {
            applet.stop();
            frame.dispose();
        }
    }

    void open(String prevent) throws Exception
    {
        // Lets a test reopen with a different PREVENT.CPM value on the same server.
        leave();
        // Seeded before init and start so that the first read already sees it.
        answers.put("PREVENT.CPM", prevent);
        // Only the host and port of this base matter; the server answers only under /CPMAGENT/.
        URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/diag.html");
        applet = new diag();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        frame = new Frame();
        frame.add(applet);
        frame.setSize(400, 260);
        // Shown before init and start, as the host does.
        frame.setVisible(true);
        applet.init();
        applet.start();
        awaitRead();
    }

    /**
     * Waits up to 10 s for the poll thread. A timeout does not fail here, so the assertions that
     * follow report it.
     */
    void awaitRead() throws Exception
    {
        ((Thread) field("poll")).join(10000);
    }

    Object field(String name) throws Exception
    {
        // getDeclaredField finds only fields declared in diag itself, not inherited ones.
        Field f = diag.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(applet);
    }

    void click(Checkbox radio)
    {
        // setState fires no item listener, so the event is dispatched by hand.
        radio.setState(true);
        radio.dispatchEvent(new ItemEvent(radio, ItemEvent.ITEM_STATE_CHANGED, radio, ItemEvent.SELECTED));
    }

    void press(Component button)
    {
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
    }

    @Test
    public void openShowsTheReminderSetting() throws Exception
    {
        // "7\n" reads as enabled with 7 days; "0\n" below reads as disabled with a blank,
        // read-only field.
        open("7\n");
        assertTrue(applet.radioEnabled.getState());
        assertEquals("7", applet.textFieldDay.getText());
        assertTrue(applet.textFieldDay.isEditable());
        assertTrue(applet.buttonSave.isVisible());
        assertTrue(requests.contains("POST /CPMAGENT/OPERATIONS.CPM TEST"));

        open("0\n");
        assertTrue(applet.radioDisabled.getState());
        assertEquals("", applet.textFieldDay.getText());
        assertFalse(applet.textFieldDay.isEditable());
    }

    @Test
    public void emptyReadLeavesTheReadError() throws Exception
    {
        open("");
        assertEquals(diag.MSG_READERR, field("m_paintMessage"));
        assertFalse(applet.buttonSave.isVisible());
    }

    @Test
    public void operationsErrorDisablesTheControls() throws Exception
    {
        // The PREVENT.CPM read still succeeds, so the radio shows enabled, but the failed
        // OPERATIONS.CPM test leaves every control disabled.
        failing.put("OPERATIONS.CPM", 404);
        open("7\n");
        assertTrue(applet.radioEnabled.getState());
        for (Component c : new Component[] {applet.radioDisabled, applet.radioEnabled,
                applet.textFieldDay, applet.buttonSave, applet.buttonStart})
            assertFalse(c.isEnabled());
    }

    @Test
    public void switchingRestoresTheTypedValue() throws Exception
    {
        open("7\n");
        applet.textFieldDay.setText("9");
        // The typed 9 must survive the switch to disabled and come back on enabled.
        click(applet.radioDisabled);
        assertEquals("", applet.textFieldDay.getText());
        assertFalse(applet.textFieldDay.isEditable());
        click(applet.radioEnabled);
        assertEquals("9", applet.textFieldDay.getText());
        assertTrue(applet.textFieldDay.isEditable());
    }

    @Test
    public void saveSendsTheSettingAndReadsItBack() throws Exception
    {
        open("7\n");
        applet.textFieldDay.setText("14");
        press(applet.buttonSave);
        // The value is sent with a trailing newline, and the stored body is then read back into
        // the field.
        assertTrue(requests.contains("POST /CPMAGENT/PREVENT.CPM 14\n"));
        assertEquals("14", applet.textFieldDay.getText());
        assertTrue(applet.buttonSave.isVisible());

        click(applet.radioDisabled);
        press(applet.buttonSave);
        assertTrue(requests.contains("POST /CPMAGENT/PREVENT.CPM 0\n"));
        assertTrue(applet.radioDisabled.getState());
    }

    @Test
    public void failedSaveOrStartLeavesTheSaveError() throws Exception
    {
        open("7\n");
        // Set after open, so only the save fails.
        failing.put("PREVENT.CPM", 500);
        press(applet.buttonSave);
        assertEquals(diag.MSG_SAVEERR, field("m_paintMessage"));
        assertFalse(applet.buttonSave.isVisible());

        // Cleared before reopening; otherwise the PREVENT.CPM read would fail too.
        failing.clear();
        open("7\n");
        failing.put("TEST.CPM", 500);
        press(applet.buttonStart);
        assertEquals(diag.MSG_SAVEERR, field("m_paintMessage"));
    }

    @Test
    public void startRunsTheDiagnostics() throws Exception
    {
        open("7\n");
        // Set after open, so the status exists only by the time Start is pressed.
        answers.put("STAT.CPM", HEADER + "GREEN\n".repeat(9));
        press(applet.buttonStart);
        assertTrue(requests.contains("POST /CPMAGENT/TEST.CPM "));
        assertEquals("Diagnostics completed successfully.", applet.labelPressStart.getText());
        assertTrue(applet.buttonStart.isVisible());
    }

    @Test
    public void statusNeedsNineGreenLines() throws Exception
    {
        open("7\n");
        // One RED among nine lines still counts as a completed read, with the failure text. Only
        // eight lines gives false and the read error.
        answers.put("STAT.CPM", HEADER + "GREEN\n".repeat(4) + "RED\n" + "GREEN\n".repeat(4));
        assertTrue(applet.readStatus());
        assertEquals("Diagnostics test FAILED.", applet.labelPressStart.getText());

        answers.put("STAT.CPM", HEADER + "GREEN\n".repeat(8));
        assertFalse(applet.readStatus());
        assertEquals(diag.MSG_READERR, field("m_paintMessage"));
    }

    @Test
    public void stopThenStartReadsAgain() throws Exception
    {
        open("7\n");
        // Changed while the applet runs, so only the read after start can pick up 21.
        answers.put("PREVENT.CPM", "21\n");
        applet.stop();
        applet.start();
        awaitRead();
        assertEquals("21", applet.textFieldDay.getText());
    }

    @Test
    public void textsComeFromTheBundle() throws Exception
    {
        open("7\n");
        assertNotNull(applet.rBundle);
        // getString throws on a missing key, so each lookup checks that the key is present in the
        // bundle.
        for (String key : new String[] {"prevmaint", "startdiag", "prevrem", "disabled", "enabled",
                "issuerem", "days", "start", "save", "readmsg", "savemsg", "readerr", "saveerr",
                "diaginprog", "diagok", "diagfailed", "jcreaderrmsg", "jcsaveerrmsg", "jcstartdiag"})
            assertNotNull(applet.rBundle.getString(key));
        assertEquals(applet.rBundle.getString("issuerem"), applet.labelIssue.getText());
    }
}

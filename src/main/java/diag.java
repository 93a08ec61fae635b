/*
 * An applet panel that reads a reminder setting from the server it was loaded from, lets the user
 * change and save it, and can start a diagnostic test and report the result. start launches a
 * worker thread whose run calls readData. While a request is pending, the controls are hidden and
 * paint draws a status line chosen by m_paintMessage. Save posts the setting, pauses, and reads it
 * back. Start posts the test command, waits 30 seconds, then readStatus checks nine status lines
 * and writes success or failure into labelPressStart. Each visible string comes from the resource
 * bundle, with an English literal used whenever the lookup throws.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

public class diag extends Applet implements Runnable
{
    /**
     * Worker thread that performs the first read; start and stop both test it against null to
     * decide whether a thread is running.
     */
    private Thread poll = null;

    /**
     * Holds one of the MSG_ constants; handlers set it before calling repaint or update, and paint
     * reads it to pick the text.
     */
    private int m_paintMessage;
    /**
     * Last day-count text, shared between methods: readData sets it from the first response line,
     * radioDisabled_ItemStateChanged saves the field into it before clearing it, and
     * radioEnabled_ItemStateChanged puts it back.
     */
    private String inputLine;

    /* constants for drawing messages */
    public static final int MSG_NONE         = 0;
    public static final int MSG_READ         = 1;
    public static final int MSG_SAVE         = 2;
    public static final int MSG_READERR      = 3;
    /**
     * Also shown by buttonStart_ActionPerformed when the test command cannot be sent, so there is
     * no separate message for a failed start.
     */
    public static final int MSG_SAVEERR      = 4;
    public static final int MSG_PROGRESS     = 5;

    /* the resource bundle with all the localized text */
    ResourceBundle rBundle;

    /**
     * With the null layout set in init, every component below gets its position and size only from
     * its setBounds call.
     */
    Label labelPreventiveMaintenance = new Label();
    Label labelPressStart = new Label();
    Label labelReminder = new Label();
    Checkbox radioDisabled = new Checkbox();
    /**
     * Putting both radio buttons in this group makes selecting one deselect the other.
     */
    CheckboxGroup GroupReminder = new CheckboxGroup();
    Checkbox radioEnabled = new Checkbox();
    Label labelIssue = new Label();
    TextField textFieldDay = new TextField();
    Label labelDay = new Label();
    Button buttonStart = new Button();
    Button buttonSave = new Button();

    /**
     * One instance serves both radio buttons and tells them apart by comparing the event source by
     * identity.
     */
    class SymItem implements ItemListener
    {
        public void itemStateChanged(ItemEvent event)
        {
            Object object = event.getSource();
            if (object == radioDisabled)
                radioDisabled_ItemStateChanged(event);
            else if (object == radioEnabled)
                radioEnabled_ItemStateChanged(event);
        }
    }

    /**
     * One instance serves both buttons and dispatches on which button is the event source.
     */
    class SymAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if (object == buttonSave)
                buttonSave_ActionPerformed(event);
            else if (object == buttonStart)
                buttonStart_ActionPerformed(event);
        }
    }

    /**
     * Runs inside the action handler, so update(getGraphics()) draws the saving message straight
     * away, before the blocking network calls, instead of queuing a repaint that would only show
     * after the handler returns.
     */
    void buttonSave_ActionPerformed(ActionEvent event)
    {
        // function for saving data
        m_paintMessage = this.MSG_SAVE;
        showComponents(false);
        update(getGraphics());

        if (saveData()) {
            /*
             * pause 1 second before reading the data back
             */
            try {
                // An interruption is only logged, and the read-back goes ahead either way.
                Thread.sleep(1000);
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            // clear the saving message from the screen
            if (readData()) { // read the data from the UPS
                // Only a successful read-back clears the message and brings the controls back.
                m_paintMessage = this.MSG_NONE;
                repaint();
                showComponents(true);
            }
            else { // display an error saying the data could not be read
                // On a read failure the controls stay hidden, so the error text is all that is
                // shown.
                m_paintMessage = this.MSG_READERR;
                repaint();
            }
        }
        else { // display an error saying the data could not be saved
            // The controls also stay hidden after a save failure.
            m_paintMessage = this.MSG_SAVEERR;
            repaint();
        }
    }

    /**
     * Follows the same pattern as the save handler: draw the progress message at once, hide the
     * controls, then block on the network and the wait.
     */
    void buttonStart_ActionPerformed(ActionEvent event)
    {
        // function for starting the diagnostic test
        m_paintMessage = this.MSG_PROGRESS;
        showComponents(false);
        update(getGraphics());

        if (startTest()) {
            /*
             * wait 30 seconds before reading the test results
             */
            try {
                // This sleep runs inside the action handler, so no other events are handled during
                // the 30 seconds.
                Thread.sleep(30000);
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            // The return value is ignored. If readStatus fails, it shows the read error itself
            // and the controls remain hidden.
            readStatus();
        }
        else { // display an error saying the diagnostic test could not be started.
            m_paintMessage = this.MSG_SAVEERR;
            repaint();
        }
    }

    public void init()
    {
        /* get a resource bundle with localized text */
        try {
            // If this throws, rBundle stays null. Every later getString call then throws a
            // NullPointerException, which the surrounding catch turns into the English default.
            rBundle = ResourceBundle.getBundle("CpmResources");
        }
        catch (Exception e) {
            /*
             * can't get the right resources -
             * print an error and fall back to the English defaults
             */
            System.err.println("Error: Could not get CpmResources bundle, defaulting to English.");
        }

        // A null layout means the hard-coded setBounds values below are the only thing that places
        // each component.
        setLayout(null);
        setBackground(Color.lightGray);
        setSize(379,234);
        String tString;

        /* PREVENTIVE MAINTENANCE label */

        try {
        // The same lookup-or-default pattern repeats for each string: any exception, including a
        // missing key or a null bundle, falls back to the literal.
        tString = rBundle.getString("prevmaint");
        }
        catch (Exception e) {
            tString = "Preventive Maintenance";
        }
        labelPreventiveMaintenance.setText(tString);
        add(labelPreventiveMaintenance);
        labelPreventiveMaintenance.setFont(new Font("Dialog", Font.BOLD, 12));
        labelPreventiveMaintenance.setBounds(24,12,211,24);

        // PRESS START TO BEGIN DIAGNOSTICS label

        try {
        tString = rBundle.getString("startdiag");
        }
        catch (Exception e) {
            tString = "Press START to begin diagnostics";
        }
        labelPressStart.setText(tString);
        add(labelPressStart);
        labelPressStart.setBounds(72,36,264,24);

        // PREVENTIVE MAINTENANCE REMINDER label

        try {
        tString = rBundle.getString("prevrem");
        }
        catch (Exception e) {
            tString = "Preventive Maintenance Reminder";
        }
        labelReminder.setText(tString);
        add(labelReminder);
        labelReminder.setFont(new Font("Dialog", Font.BOLD, 12));
        labelReminder.setBounds(24,84,241,24);

        // GROUP ENABLE/DISABLE button
        radioDisabled.setCheckboxGroup(GroupReminder);
        try {
        tString = rBundle.getString("disabled");
        }
        catch (Exception e) {
            tString = "Disabled";
        }
        radioDisabled.setLabel(tString);
        add(radioDisabled);
        radioDisabled.setBounds(36,108,99,20);
        radioEnabled.setCheckboxGroup(GroupReminder);
        try {
        tString = rBundle.getString("enabled");
        }
        catch (Exception e) {
            tString = "Enabled :";
        }
        radioEnabled.setLabel(tString);
        add(radioEnabled);
        radioEnabled.setBounds(36,132,84,18);

        // ISSUE REMINDER EVERY [ ] DAY(S)

        try {
        tString = rBundle.getString("issuerem");
        }
        catch (Exception e) {
            tString = "Issue reminder every ";
        }
        labelIssue.setText(tString);
        add(labelIssue);
        labelIssue.setBounds(120,132,140,18);
        // The day field has no label of its own. It sits between labelIssue and labelDay so the
        // row reads as the reminder sentence with the number in the middle.
        add(textFieldDay);
        textFieldDay.setBounds(270,132,38,18);
        try {
        tString = rBundle.getString("days");
        }
        catch (Exception e) {
            tString = "day(s)";
        }
        labelDay.setText(tString);
        add(labelDay);
        labelDay.setBounds(310,132,40,18);
        try {
        tString = rBundle.getString("start");
        }
        catch (Exception e) {
            tString = "Start";
        }
        buttonStart.setLabel(tString);
        add(buttonStart);
        buttonStart.setBackground(Color.lightGray);
        buttonStart.setBounds(24,180,61,28);
        try {
        tString = rBundle.getString("save");
        }
        catch (Exception e) {
            tString = "Save";
        }
        buttonSave.setLabel(tString);
        add(buttonSave);
        buttonSave.setBackground(Color.lightGray);
        buttonSave.setBounds(252,180,61,28);
        /* add listeners */
        SymAction lSymAction = new SymAction();
        // A single SymAction is shared by both buttons, and it routes each event by its source.
        buttonSave.addActionListener(lSymAction);
        buttonStart.addActionListener(lSymAction);
        SymItem lSymItem = new SymItem();
        radioDisabled.addItemListener(lSymItem);
        radioEnabled.addItemListener(lSymItem);

        /* display the reading message */
        m_paintMessage = MSG_READ;
        // The controls stay hidden behind the reading message until run finishes the first read on
        // the thread that start launches.
        showComponents(false);
    }

    /**
     * Always draws the border. Text is drawn only when dopaint is true, which excludes MSG_NONE
     * and any value that matches no case.
     */
    public void paint(Graphics g)
    {
        /*
         * draw a border rectangle and the current status message
         */
        String text = "";
        boolean dopaint = false;
        // drawRect covers width plus one pixel, so the outline spans 357 by 217 pixels from the
        // origin.
        g.drawRect(0, 0, 356, 216);

        switch (m_paintMessage) {
            case MSG_NONE:
                dopaint = false;
                break;

            case MSG_READ:
                try {
                    text = rBundle.getString("readmsg");
                }
                catch (Exception e) {
                    text = "Reading Information, please wait...";
                }
                dopaint = true;
                break;

            case MSG_SAVE:
                dopaint = true;
                try {
                    text = rBundle.getString("savemsg");
                }
                catch (Exception e) {
                    text = "Saving Information, please wait...";
                }
                break;

            case MSG_READERR:
                dopaint = true;
                try {
                    text = rBundle.getString("readerr");
                }
                catch (Exception e) {
                    text = "Error: Could not read data.";
                }
                break;

            case MSG_SAVEERR:
                dopaint = true;
                try {
                    text = rBundle.getString("saveerr");
                }
                catch (Exception e) {
                    text = "Error: Could not save data.";
               }
               break;

            case MSG_PROGRESS:
                try {
                    text = rBundle.getString("diaginprog");
                }
                catch (Exception e) {
                    text = "Diagnostics in progress, please wait...";
                }
                dopaint = true;
                break;
        }

        if (dopaint) {
            // get original font
            Font oldFont = g.getFont();

            // Uses the current font family in bold at 16 points. The original font is restored
            // afterwards so other drawing through this Graphics is unaffected.
            Font newFont = new Font(oldFont.getName(), Font.BOLD, 16);
            g.setFont(newFont);

            g.drawString(text, 10, 50);
            // restore the original font
            g.setFont(oldFont);
        }

    }

    /**
     * Saves the field text before clearing it, so switching back to Enabled can restore the same
     * value.
     */
    void radioDisabled_ItemStateChanged(ItemEvent event)
    {
         // Disable textBox
         inputLine = textFieldDay.getText();
         textFieldDay.setText("");
         textFieldDay.setEditable(false);
    }

    /**
     * Restores the value saved when the field was last cleared or last read, which may be null if
     * neither has happened.
     */
    void radioEnabled_ItemStateChanged(ItemEvent event)
    {
         // Enable textBox back again and display status
         textFieldDay.setEditable(true);
         textFieldDay.setText(inputLine);
    }

    /**
     * Returns true only if the first request succeeds. The second request affects whether the
     * controls stay enabled, never the return value.
     */
    public boolean readData()
    {
        boolean ret = false;
        // read the reminder setting from the UPS
        try {
            // The leading slash makes the path resolve from the root of the host that served the
            // page, not from the page's directory.
            URL recv_url = new URL(getDocumentBase(), "/CPMAGENT/PREVENT.CPM");
            URLConnection connection = recv_url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            BufferedReader read_data = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            connection.connect();

            // An empty response makes readLine return null. The exception from trim is caught
            // below, and readData returns false.
            inputLine = read_data.readLine();
    	    // After trimming, "0" means the reminder is disabled. Any other line is treated as the
    	    // day count and shown untrimmed, so " 7 " selects Enabled and puts " 7 " in the field.
    	    if (inputLine.trim().equals("0")) {
                radioDisabled.setState(true);
                textFieldDay.setEditable(false);
    	    } else {
                radioEnabled.setState(true);
                textFieldDay.setEditable(true);
                textFieldDay.setText(inputLine);
            }
            read_data.close();
            ret = true;
        } catch (Exception e) {
            System.err.println(e.toString());
            ret = false;
        }
        /*
         * probe the operations command; if it fails,
         * disable the controls.
         */
        try {
            // Posts the body TEST to the operations resource. If any step throws, all five
            // interactive controls are disabled, while the labels stay as they are.
            URL send_url = new URL(getDocumentBase(), "/CPMAGENT/OPERATIONS.CPM");
            URLConnection connection = send_url.openConnection();
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded" );
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            DataOutputStream send_data = new DataOutputStream(connection.getOutputStream());
            send_data.writeBytes("TEST");
            connection.connect();
            send_data.flush();
            send_data.close();
            // The request goes out only when its answer is asked for; an error answer throws here.
            connection.getInputStream().close();
        } catch (Exception e) {
            radioDisabled.setEnabled(false);
            radioEnabled.setEnabled(false);
            textFieldDay.setEnabled(false);
            buttonSave.setEnabled(false);
            buttonStart.setEnabled(false);
        }
        return ret;
    }

    /**
     * Skips four header lines, then requires each of the next nine lines to equal "GREEN" exactly,
     * with case and whitespace mattering. For example, a single "RED" among the nine reports
     * failure.
     */
    public boolean readStatus()
    {
        String color;
        boolean OK = true;
        boolean ret = true;

        try {
            URL recv_url = new URL(getDocumentBase(), "/CPMAGENT/STAT.CPM");
            URLConnection connection = recv_url.openConnection();
            BufferedReader read_data = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // skip the first four lines
            read_data.readLine();
            read_data.readLine();
            read_data.readLine();
            read_data.readLine();
            for (int i = 0; i < 9; i++) {
                // If the response has fewer than thirteen lines, readLine returns null and equals
                // throws. Control then jumps to the catch, which shows the read error.
                color = read_data.readLine();
                if (!color.equals("GREEN")) {
                    OK = false;
                }
            }
            read_data.close();
            // Clears the progress message and shows the controls before writing the result, so the
            // result text appears in the visible label.
            m_paintMessage = this.MSG_NONE;
            // repaint immediately
            update(getGraphics());
            showComponents(true);
            String text = "";
            if (OK) {
                try {
                   text = rBundle.getString("diagok");
                }
                catch (Exception e) {
                   text = "Diagnostics completed successfully.";
                }
                // The result replaces the START prompt in labelPressStart and stays there for the
                // rest of the applet's life, since nothing resets that label.
                labelPressStart.setText(text);
                // Both result branches return true; only the exception path returns false.
                return ret;
            }

            try {
                text = rBundle.getString("diagfailed");
            }
            catch (Exception e) {
                text = "Diagnostics test FAILED.";
            }
            labelPressStart.setText(text);
            return ret;
        } catch (Exception e) {
            String error = "";
            try {
                error = rBundle.getString("jcreaderrmsg");
            }
            catch (Exception e1) {
                error = "An error occured while reading the data \n";
            }
            System.err.println(error);
            System.err.println(e.toString());
            ret = false;
            m_paintMessage = this.MSG_READERR;
            repaint();
        }
        return ret;
    }

    /**
     * Runs on the poll thread started by start. It handles success and failure the same way as the
     * read-back after a save.
     */
    public void run()
    {
        if (readData()) { // read the data from the UPS
            m_paintMessage = this.MSG_NONE;
            repaint();
            showComponents(true);
        }
        else { // display an error saying the data could not be read
            m_paintMessage = this.MSG_READERR;
            repaint();
        }
    }

    /**
     * The body is "0\n" when Disabled is selected. Otherwise it is the field text plus a newline,
     * sent without validation, so a field holding 14 sends "14\n".
     */
    public boolean saveData()
    {
        /*
         * sends the reminder setting to the UPS
         */
        boolean ret = true;
        try {
            URL send_url = new URL(getDocumentBase(), "/CPMAGENT/PREVENT.CPM");
            URLConnection connection = send_url.openConnection();
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded" );
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            DataOutputStream send_data = new DataOutputStream(connection.getOutputStream());
            if (radioDisabled.getState()) {
                send_data.writeBytes("0\n");
            } else {
                send_data.writeBytes(textFieldDay.getText() + "\n");
            }
            connection.connect();
            send_data.flush();
            send_data.close();
            // The request goes out only when its answer is asked for; an error answer throws here.
            connection.getInputStream().close();
            ret = true;
        } catch (Exception e) {
            String error = "";
            try {
               error = rBundle.getString("jcsaveerrmsg");
            }
            catch (Exception e1) {
               error = "An error occured while saving the data \n";
            }
            System.err.println(error);
            System.err.println(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * Shows or hides all ten components together, so the status text drawn by paint never overlaps
     * the controls.
     */
    public void showComponents(boolean visible)
    {
        labelPreventiveMaintenance.setVisible(visible);
        labelPressStart.setVisible(visible);
        labelReminder.setVisible(visible);
        radioDisabled.setVisible(visible);
        radioEnabled.setVisible(visible);
        labelIssue.setVisible(visible);
        textFieldDay.setVisible(visible);
        labelDay.setVisible(visible);
        buttonStart.setVisible(visible);
        buttonSave.setVisible(visible);
    }

    /**
     * Creates a thread only when none is recorded. Because stop clears poll, starting again after
     * a stop runs a fresh read.
     */
    public void start()
    {
        if (poll == null) {
            poll = new Thread(this);
            poll.start();
        }
    }

    /**
     * Posts an empty body, so only the request to TEST.CPM itself carries the command.
     */
    public boolean startTest()
    {
        /*
         * commands the UPS to start its diagnostic test
         */
        boolean ret = true;
        try {
            URL send_url = new URL(getDocumentBase(), "/CPMAGENT/TEST.CPM");
            URLConnection connection = send_url.openConnection();
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded" );
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            DataOutputStream send_data = new DataOutputStream(connection.getOutputStream());
            // The body is an empty string, so no bytes are written.
            send_data.writeBytes("");
            connection.connect();
            send_data.flush();
            send_data.close();
            // The request goes out only when its answer is asked for; an error answer throws here.
            connection.getInputStream().close();
        } catch (Exception e) {
            String error = "";
            try {
               error = rBundle.getString("jcstartdiag");
            }
            catch (Exception e1) {
               error = "Error: Could not start the UPS diagnostic test. \n";
            }
            System.err.println(error);
            System.err.println(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * Halts the worker thread and clears the reference, so the next start creates a new one.
     */
    public void stop()
    {
        if (poll != null) {
            poll.stop();
            poll = null;
        }
    }
}

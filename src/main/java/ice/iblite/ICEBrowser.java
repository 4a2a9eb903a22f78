/*
 * Builds the bean's panel around a top FrameInfo named "_top", with a control bar above and a
 * status label below. Public calls such as loading, history, waiting and stopping are passed to
 * that top frame. The frame calls back locationChanged, setDocumentTitle and showStatus, which
 * update the location field, the bean properties and the status label. Search, selection and
 * printing act on the focused frame of this bean.
 */
package ice.iblite;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The browser bean: a panel holding the top frame, a control bar (location, Back, Forward, Reload,
 * Stop) and a status line.
 */
public class ICEBrowser extends JPanel {

    private static final String VERSION = "1.0";

    static {
        // lets jam://<escaped jar URL>/<path> open files inside jars
        String packages = System.getProperty("java.protocol.handler.pkgs");
        // Adds the package only when it is missing. An empty or absent list becomes just
        // "ice.protolite"; otherwise it is appended after '|', the list separator URL uses.
        if (packages == null || packages.indexOf("ice.protolite") < 0)
            System.setProperty("java.protocol.handler.pkgs",
                packages == null || packages.length() == 0 ? "ice.protolite" : packages + "|ice.protolite");
    }

    private FrameInfo top;
    private JPanel controlBar;
    private JTextField location = new JTextField();
    private JButton back = new JButton("Back"), forward = new JButton("Forward"), reload = new JButton("Reload"),
        stop = new JButton("Stop");
    private JLabel status = new JLabel(" ");
    /**
     * Both start empty and are passed as the old values to the first property change.
     */
    private String currentLocation = "", documentTitle = "";
    /**
     * Collects the text of htmlAppend calls until htmlEnd shows it.
     */
    private StringBuffer appended = new StringBuffer();
    /**
     * Passed to the focused frame's search and replaced by its result, so each call continues from
     * the last match.
     */
    private int searchToken;

    public ICEBrowser() {
        super(new BorderLayout());
        // Scrolling 0 is auto. This frame holds the history and cookies for every frame inside it.
        top = new FrameInfo(this, null, "_top", FrameInfo.MARGIN, FrameInfo.MARGIN, 0);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        // One listener serves the four buttons and the location field. Any source that is not a
        // button is the field, where Enter loads the text typed.
        ActionListener controls = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == back)
                    goBack();
                else if (e.getSource() == forward)
                    goForward();
                else if (e.getSource() == reload)
                    reload();
                else if (e.getSource() == stop)
                    htmlInterrupt();
                else
                    setCurrentLocation(location.getText());
            }
        };
        JButton[] all = { back, forward, reload, stop };
        for (int i = 0; i < all.length; i++) {
            all[i].addActionListener(controls);
            buttons.add(all[i]);
        }
        location.addActionListener(controls);
        controlBar = new JPanel(new BorderLayout());
        controlBar.add(buttons, BorderLayout.WEST);
        controlBar.add(location, BorderLayout.CENTER);
        add(controlBar, BorderLayout.NORTH);
        add(top, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Loads the page at a URL, or at a file path.
     */
    public void setCurrentLocation(String location) {
        // Text with a protocol is taken as a URL. Text without one, such as "docs/index.html",
        // throws and is taken as a file path relative to the working directory.
        URL url;
        try {
            url = new URL(location);
        } catch (MalformedURLException e) {
            try {
                url = new File(location).getAbsoluteFile().toURI().toURL();
            } catch (MalformedURLException ex) {
                showStatus("Cannot open " + location);
                return;
            }
        }
        // Type 1 is an activated link, so the page gets a history entry and loads in the top
        // frame.
        top.openDocument(1, url.toString(), "_top", null, null);
    }

    /**
     * Called by the top frame for each new document and for each jump within the shown one.
     */
    void locationChanged(URL url) {
        String old = currentLocation;
        currentLocation = url.toString();
        location.setText(currentLocation);
        firePropertyChange("currentLocation", old, currentLocation);
    }

    public boolean isVisibleControl() {
        return controlBar.isVisible();
    }

    public void setVisibleControl(boolean visible) {
        showPart(controlBar, "visibleControl", visible);
    }

    public boolean isVisibleStatus() {
        return status.isVisible();
    }

    public void setVisibleStatus(boolean visible) {
        showPart(status, "visibleStatus", visible);
    }

    /**
     * Shows or hides a part of the bean, telling the listeners of its property.
     */
    private void showPart(JComponent part, String property, boolean visible) {
        // The old value is read first so listeners see the change. revalidate lets the frame take
        // over the space that was freed.
        boolean old = part.isVisible();
        part.setVisible(visible);
        revalidate();
        firePropertyChange(property, old, visible);
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * The version is read only: setting it changes nothing.
     */
    public void setVersion(String version) {
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    void setDocumentTitle(String title) {
        String old = documentTitle;
        documentTitle = title;
        firePropertyChange("documentTitle", old, title);
    }

    /**
     * Empty text is shown as one space, the same as the label's initial text.
     */
    void showStatus(String text) {
        status.setText(text.length() == 0 ? " " : text);
    }

    /**
     * Clears the document, to be filled with htmlAppend and htmlEnd.
     */
    public void htmlClear() {
        // Dropping the buffered text here means htmlEnd shows only what was appended after this
        // call.
        appended.setLength(0);
        top.clearDocument();
    }

    public void htmlAppend(String html) {
        appended.append(html);
    }

    /**
     * Shows the HTML appended since htmlClear.
     */
    public void htmlEnd() {
        // Shows the buffer as a single document without a URL, then empties it for the next run of
        // appends.
        top.showText(appended.toString());
        appended.setLength(0);
    }

    /**
     * Waits until the document and its frames are loaded and laid out.
     */
    public void htmlWait() {
        top.htmlWait();
    }

    /**
     * Stops loading.
     */
    public void htmlInterrupt() {
        top.htmlInterrupt();
    }

    public void goBack() {
        top.goBack();
    }

    public void goForward() {
        top.goForward();
    }

    public void reload() {
        top.reload();
    }

    /**
     * The frame that last had focus, or the top one.
     */
    private FrameInfo focusFrame() {
        // Document.focusFrame is static and shared by all beans. A frame that is not inside this
        // bean is ignored, and the top frame is used instead.
        FrameInfo frame = Document.focusFrame;
        return frame != null && SwingUtilities.isDescendingFrom(frame, this) ? frame : top;
    }

    /**
     * Selects the next match of the words and scrolls to it, starting again at the top after the
     * last one. Returns -1 when nothing matches.
     */
    public int search(String text) {
        searchToken = focusFrame().getDocumentFrame().search(searchToken, text);
        return searchToken;
    }

    public String getSelectedText() {
        return focusFrame().getDocumentFrame().getSelectedText();
    }

    public void print() {
        // The document title is used as the print job's title. A null job from a cancelled dialog
        // is passed on as it is.
        PrintJob job = Toolkit.getDefaultToolkit().getPrintJob(JOptionPane.getFrameForComponent(this),
            documentTitle, null);
        focusFrame().getDocumentFrame().printDoc(job);
    }

    public void readCookies(ObjectInput input) {
        // Cookies are held by the top frame, whose store every frame of this bean shares.
        top.getCookieSupport().readCookies(input);
    }

    public void writeCookies(ObjectOutput output) {
        top.getCookieSupport().writeCookies(output);
    }
}

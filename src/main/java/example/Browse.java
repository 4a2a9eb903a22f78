/*
 * Shows an ICEBrowser filling an 800 by 600 window that exits the program when closed, and loads
 * the first argument, if any, as its location.
 */
package example;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

import ice.iblite.ICEBrowser;

/**
 * Shows the browser bean in a window, on the URL or file path given as argument.
 */
public class Browse {

    public static void main(String[] args) {
        final JFrame frame = new JFrame();
        final ICEBrowser browser = new ICEBrowser();
        // Registered before the location is set, so the first document's title also reaches the
        // window.
        browser.addPropertyChangeListener("documentTitle", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                frame.setTitle(browser.getDocumentTitle());
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(browser);
        frame.setSize(800, 600);
        frame.setVisible(true);
        if (args.length > 0)
            browser.setCurrentLocation(args[0]);
    }
}

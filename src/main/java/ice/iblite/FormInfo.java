/*
 * Holds one form's entries, its action, method and target, and its radio button groups. submit
 * URL-encodes every name and value pair and sends it, either as a query string or as post data,
 * through three frame events in a fixed order. reset asks each entry to restore itself.
 */
package ice.iblite;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;

class FormInfo {

    private Hashtable groups;
    private Vector entries;
    private FrameInfo frame;
    private String action, method, target;

    FormInfo(FrameInfo frame, String action, String method, String target) {
        groups = new Hashtable();
        entries = new Vector();
        this.frame = frame;
        this.action = action;
        this.method = method;
        this.target = target;
    }

    void addEntry(FormEntry e) {
        entries.addElement(e);
    }

    void submit() {
        int num = entries.size();
        // The method is compared without case, so any method other than POST is handled as GET.
        boolean isPost = "POST".equalsIgnoreCase(method);
        String arguments = "";

        for (int i = 0; i < num; ++i) {
            FormEntry fe = (FormEntry) entries.elementAt(i);
            int values = fe.getNumValues();

            for (int j = 0; j < values; ++j) {

                // Pairs with a null name or value are skipped on their own; other values of the
                // same entry are still sent.
                if (fe.getName(j) == null || fe.getValue(j) == null) {
                    continue;
                }

                if (arguments.length() > 0) {
                    arguments += '&';
                }

                // For example, q = "a b" and x = "1" give "q=a+b&x=1".
                arguments += URLEncoder.encode(fe.getName(j)) + "=" + URLEncoder.encode(fe.getValue(j));
            }
        }

        String submiturl = action;

        // For GET the pairs follow "?" on the action URL, so "/s" becomes "/s?q=a+b&x=1", and no
        // separate data is passed. With no pairs the URL still ends in "?".
        if (!isPost) {
            submiturl += "?" + arguments;
            arguments = null;
        }

        frame.fireEvent(3, submiturl, target, arguments, null);
        frame.fireEvent(1, submiturl, target, arguments, null);
        frame.fireEvent(4, submiturl, target, arguments, null);
    }

    void reset() {
        int num0 = entries.size();

        for (int i = 0; i < num0; ++i) {
            FormEntry fe = (FormEntry) entries.elementAt(i);
            fe.reset();
        }
    }

    ButtonGroup getButtonGroup(String name) {
        // One ButtonGroup per name, created on first request, so buttons asking for the same name
        // share a group.
        ButtonGroup bg = (ButtonGroup) groups.get(name);

        if (bg == null) {
            bg = new ButtonGroup();
            groups.put(name, bg);
        }

        return bg;
    }
}

package ice.iblite;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Box holding a list of options: a drop-down list when a single row is shown and only one option
 * may be selected, else a scrollable list. Every selected option sends the name with its value.
 * The options are collected first; endOptions then builds the component.
 */
class BoxSelect extends Box implements FormEntry {

    private String name;
    private int size;
    private boolean multiple;

    private Vector values = new Vector();       // value of each option, or null
    private Vector texts = new Vector();        // text of each option
    private Vector selected = new Vector();     // Integer indexes of the SELECTED options
    private int[] initialSelection;

    private JComboBox combo;
    private JList list;

    BoxSelect(DocContainer doc, FormInfo form, String name, int size, boolean multiple) {
        super(doc);
        this.name = name;
        this.size = size;
        this.multiple = multiple;
    }

    /**
     * Adds an option. Without a value the option sends its text.
     */
    void addOption(String value, boolean isSelected) {
        if (isSelected) {
            selected.addElement(Integer.valueOf(values.size()));
        }
        values.addElement(value);
        texts.addElement("");
    }

    /**
     * Sets the text of the last added option; ignored before the first option.
     */
    void setOptionText(String text) {
        if (!texts.isEmpty()) {
            texts.setElementAt(text.trim(), texts.size() - 1);
        }
    }

    /**
     * Ends the options: builds the component, shows the initial selection and sizes the box.
     */
    void endOptions() {
        JComponent component;
        if (size <= 1 && !multiple) {
            combo = new JComboBox(texts);
            component = combo;
            // the last SELECTED option, else the first
            initialSelection = new int[] { selected.isEmpty() ? 0
                    : ((Integer) selected.lastElement()).intValue() };
        } else {
            list = new JList(texts);
            list.setVisibleRowCount(size > 1 ? size : 4);
            list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                  : ListSelectionModel.SINGLE_SELECTION);
            component = new JScrollPane(list);
            initialSelection = new int[selected.size()];
            for (int i = 0; i < initialSelection.length; i++) {
                initialSelection[i] = ((Integer) selected.elementAt(i)).intValue();
            }
        }
        reset();

        doc.addComponent(this, component);
        Dimension pref = component.getPreferredSize();
        component.setSize(pref);
        resize(pref.width, pref.height);
    }

    /**
     * Indexes of the options selected now. There are none before endOptions built the component,
     * which never happens when the form ends inside the SELECT.
     */
    private int[] getSelection() {
        if (list != null) {
            return list.getSelectedIndices();
        }
        int index = combo != null ? combo.getSelectedIndex() : -1;
        return index >= 0 ? new int[] { index } : new int[0];
    }

    public int getNumValues() {
        return getSelection().length;
    }

    public String getName(int n) {
        return name;
    }

    public String getValue(int n) {
        int index = getSelection()[n];
        String value = (String) values.elementAt(index);
        return value != null ? value : (String) texts.elementAt(index);
    }

    public void reset() {
        if (list != null) {
            list.setSelectedIndices(initialSelection);
        } else if (combo != null && !texts.isEmpty()) {
            combo.setSelectedIndex(initialSelection[0]);
        }
    }
}

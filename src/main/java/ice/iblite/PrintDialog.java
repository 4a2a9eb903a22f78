package ice.iblite;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A modal dialog that prints a document's pages while it is shown, telling the page being
 * printed; Cancel stops printing. show() returns once printing has ended.
 */
class PrintDialog extends Dialog implements Runnable {

    private DocumentFrame frame;
    private PrintJob job;
    private Label status = new Label("Printing");

    PrintDialog(DocumentFrame frame, PrintJob job) {
        super(JOptionPane.getFrameForComponent(frame), "Print", true);
        this.frame = frame;
        this.job = job;
        Button cancel = new Button("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PrintDialog.this.frame.abortPrint();
            }
        });
        add(status, BorderLayout.CENTER);
        add(cancel, BorderLayout.SOUTH);
        // printing starts once the dialog is up, so that its end can close it
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                new Thread(PrintDialog.this, "print").start();
            }
        });
        setSize(260, 100);
        setLocationRelativeTo(frame);
    }

    public void run() {
        try {
            frame.printPages(job, status);
        } finally {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dispose();
                }
            });
        }
    }
}

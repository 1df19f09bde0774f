/*
 * Shows one table row per channel and plays live voice frames while the 监听 box is ticked. Table
 * updates are queued onto the Swing event thread, while play writes on the caller's own thread.
 * model and monitorBox are package-visible so that the subclass and the tests can reach them.
 */
package velrilin.monitor;

import java.awt.BorderLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/*通道状态监控：每个通道一行，勾选“监听”时播放实时语音*/
public class MonitorDialog extends JDialog {
    DefaultTableModel model;
    JCheckBox monitorBox = new JCheckBox("监听");
    private SourceDataLine line;

    public MonitorDialog() {
        this("通道监控", new String[]{"通道", "状态"});
    }

    /**
     * Lets NewMonitorDialog reuse the table, the checkbox and the 600x400 size with its own title
     * and columns.
     */
    MonitorDialog(String title, String[] columns) {
        setTitle(title);
        model = new DefaultTableModel(columns, 0);
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        add(monitorBox, BorderLayout.SOUTH);
        setSize(600, 400);
    }

    public void setChannelStatus(final int[] status) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Resizes the table to exactly the array's length, dropping extra rows or adding
                // blank ones, then writes 1-based channel numbers; 16 states give rows 1 to 16.
                model.setRowCount(status.length);
                for (int i = 0; i < status.length; i++) {
                    model.setValueAt(i + 1, i, 0);
                    model.setValueAt(status[i], i, 1);
                }
            }
        });
    }

    public boolean isMonitored() {
        return monitorBox.isSelected();
    }

    /*播放一帧语音：8kHz，8位，单声道，有符号PCM*/
    public void play(byte[] voice) {
        try {
            // The line is opened once, on the first frame, and then kept. It is assigned only
            // after open and start succeed, so a failure leaves it null and the next frame tries
            // again.
            if (line == null) {
                AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
                SourceDataLine newLine = AudioSystem.getSourceDataLine(format);
                newLine.open(format);
                newLine.start();
                line = newLine;
            }
            // SourceDataLine.write blocks until the whole frame is queued, so the caller waits
            // while audio that does not fit the line's buffer plays.
            line.write(voice, 0, voice.length);
        } catch (LineUnavailableException | IllegalArgumentException e) {
            Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, "无法打开声卡:" + e);
        }
    }
}

/*
 * Adds a per-channel update that keeps one row per channel ID in a wider table, queued onto the
 * Swing event thread like the parent's update.
 */
package velrilin.monitor;

import javax.swing.SwingUtilities;

/*新格式的通道状态监控：每个通道一行，含A方、B方的物理号和号码及通话时长*/
public class NewMonitorDialog extends MonitorDialog {

    public NewMonitorDialog() {
        super("通道监控(新)", new String[]{"通道", "状态", "A方物理号", "A方号码", "B方物理号", "B方号码", "通话时长(秒)"});
    }

    public void setChannelStatus(final ChannelStatus channelStatus) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                int row = 0;
                // Linear search of column 0; boxed Integer equals compares values. Rows stay in
                // order of first arrival, so channels 3, 5 and 3 give two rows, with the first
                // updated twice.
                while (row < model.getRowCount() && !model.getValueAt(row, 0).equals(channelStatus.getChannelID())) {
                    row++;
                }
                if (row == model.getRowCount()) {
                    model.setRowCount(row + 1);
                }
                Object[] values = {channelStatus.getChannelID(), channelStatus.getStatus(), channelStatus.getPhyIDA(),
                    channelStatus.getDTMFA(), channelStatus.getPhyIDB(), channelStatus.getDTMFB(), channelStatus.getLongtime()};
                for (int k = 0; k < values.length; k++) {
                    model.setValueAt(values[k], row, k);
                }
            }
        });
    }
}

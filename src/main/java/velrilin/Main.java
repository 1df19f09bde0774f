/*
 * Turns the command-line arguments into an IpInfo and a SocketClient, wires both monitor dialogs
 * into the client, shows them side by side, and only then connects. One listener is shared by both
 * dialogs and ties their lifetimes together, so closing either one stops the client and disposes
 * both.
 */
package velrilin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import velrilin.ftp.IpInfo;
import velrilin.monitor.MonitorDialog;
import velrilin.monitor.NewMonitorDialog;
import velrilin.socket.SocketClient;

/*启动：参数为 录音仪地址 用户名 密码 本地下载目录 FTP密码 下载后删除(true/false)*/
public class Main {

    public static void main(String[] args) {
        final String host = args[0];
        IpInfo ipInfo = new IpInfo();
        ipInfo.setIpAddress(host);
        ipInfo.setFtpPassword(args[4]);
        // Adds a trailing separator only when it is missing, so /data/rec becomes /data/rec/ and
        // an existing one is kept. Boolean.parseBoolean treats anything but "true", in any letter
        // case, as false.
        String path = args[3].endsWith(File.separator) ? args[3] : args[3] + File.separator;
        final SocketClient client = new SocketClient(path, ipInfo, Boolean.parseBoolean(args[5]));
        final MonitorDialog monitorDialog = new MonitorDialog();
        final NewMonitorDialog newMonitorDialog = new NewMonitorDialog();
        client.setMonitorDialog(monitorDialog);
        client.setNewMonitorDialog(newMonitorDialog);
        //关闭任一窗口即停止客户端，程序结束
        WindowAdapter closer = new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                client.setRunning(false);
                monitorDialog.dispose();
                newMonitorDialog.dispose();
            }
        };
        // The main dialog was sized 600 wide in its constructor, so the second dialog opens at
        // x=600, just to its right.
        newMonitorDialog.setLocation(monitorDialog.getWidth(), 0);
        for (JDialog dialog : new JDialog[]{monitorDialog, newMonitorDialog}) {
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(closer);
            dialog.setVisible(true);
        }
        try {
            client.connect(host, args[1], args[2]);
        } catch (IOException e) {
            // A failed connect disposes only the main dialog. That fires windowClosed on the
            // shared listener, which stops the client and disposes the other dialog as well.
            JOptionPane.showMessageDialog(monitorDialog, host + ":无法连接," + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            monitorDialog.dispose();
        }
    }
}

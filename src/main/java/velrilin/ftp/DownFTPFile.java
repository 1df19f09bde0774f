/*
 * Downloads the files of one remote directory over FTP into a local directory. A caller fills the
 * host, user, password, both directories, the voice flag and the IpInfo through the setters, then
 * calls startDownIndate. That method connects, logs in, lists the directory in binary passive mode
 * and retrieves each regular file, skipping .wav files unless voice is enabled. Every call opens
 * and closes its own connection, so one FTPClient can serve call after call.
 */
package velrilin.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/*从录音仪下载一天的录音文件*/
public class DownFTPFile {
    private FTPClient ftpClient;
    private String hostname;
    private String username;
    private String password;
    private String localBaseDir;
    private String remoteBaseDir;
    private boolean voiceEnabled;
    private IpInfo ipInfo;

    public DownFTPFile(FTPClient ftpClient) {
        // Passing null gets a fresh FTPClient, so the caller only needs to supply one when it
        // wants its own.
        this.ftpClient = ftpClient != null ? ftpClient : new FTPClient();
    }

    /*下载remoteBaseDir下的每个文件到localBaseDir，全部下载成功返回true*/
    public boolean startDownIndate() throws IOException {
        Logger log = Logger.getLogger("VelriLin.LOG");
        ftpClient.connect(hostname);
        try {
            if (!ftpClient.login(username, password)) {
                log.log(Level.SEVERE, ipInfo.getIpAddress() + ":FTP登录失败");
                return false;
            }
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            FTPFile[] files = ftpClient.listFiles(remoteBaseDir);
            // listFiles may return an empty array instead of throwing when the directory cannot be
            // read, so the reply code of the listing decides. On failure nothing is downloaded.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                log.log(Level.SEVERE, ipInfo.getIpAddress() + ":无法读取目录" + remoteBaseDir);
                return false;
            }
            // Stays true for an empty directory or for one holding only skipped files. A failed
            // file sets it to false, but the loop still fetches the rest.
            boolean succeed = true;
            for (FTPFile file : files) {
                if (!file.isFile() || (!voiceEnabled && file.getName().endsWith(".wav"))) {
                    continue;
                }
                // localBaseDir must already exist; otherwise FileOutputStream throws, the
                // IOException leaves the method, and the finally block still disconnects. A local
                // file with the same name is overwritten.
                try (OutputStream out = new FileOutputStream(new File(localBaseDir, file.getName()))) {
                    // Remote paths are always joined with '/', whatever the local separator is.
                    if (!ftpClient.retrieveFile(remoteBaseDir + "/" + file.getName(), out)) {
                        log.log(Level.SEVERE, ipInfo.getIpAddress() + ":下载失败 " + file.getName());
                        succeed = false;
                    }
                }
            }
            ftpClient.logout();
            log.log(Level.SEVERE, ipInfo.getIpAddress() + ":下载完成 " + remoteBaseDir);
            return succeed;
        } finally {
            // Runs on every path, including a refused login, where no logout is sent.
            ftpClient.disconnect();
        }
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLocalBaseDir(String localBaseDir) {
        this.localBaseDir = localBaseDir;
    }

    public void setRemoteBaseDir(String remoteBaseDir) {
        this.remoteBaseDir = remoteBaseDir;
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
    }

    public void setIpInfo(IpInfo ipInfo) {
        this.ipInfo = ipInfo;
    }
}

/*
 * Carries one recorder's address and FTP password; Main fills both, and DownFTPFile reads only the
 * address, for its log lines.
 */
package velrilin.ftp;

/*录音仪的地址和FTP密码*/
public class IpInfo {
    private String ipAddress;
    private String ftpPassword;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }
}

/*
 * Mutable holder for one channel's latest state, which NewMonitorDialog copies field by field into
 * a table row. channelID is fixed at construction and has no setter because the dialog finds its
 * row by it. Until they are set, the numbers stay 0 and the DTMF strings stay null.
 */
package velrilin.monitor;

/*一个通道的状态：A方、B方的物理号和DTMF号码，通话时长（秒）*/
public class ChannelStatus {
    private int channelID;
    private int status;
    private int phyIDA;
    private String DTMFA;
    private int phyIDB;
    private String DTMFB;
    /**
     * Kept as a plain int; the monitor test expects 65580 here for the bytes 00 01 00 2c.
     */
    private int longtime;

    public ChannelStatus(int channelID) {
        this.channelID = channelID;
    }

    public int getChannelID() {
        return channelID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPhyIDA() {
        return phyIDA;
    }

    public void setPhyIDA(int phyIDA) {
        this.phyIDA = phyIDA;
    }

    public String getDTMFA() {
        return DTMFA;
    }

    public void setDTMFA(String DTMFA) {
        this.DTMFA = DTMFA;
    }

    public int getPhyIDB() {
        return phyIDB;
    }

    public void setPhyIDB(int phyIDB) {
        this.phyIDB = phyIDB;
    }

    public String getDTMFB() {
        return DTMFB;
    }

    public void setDTMFB(String DTMFB) {
        this.DTMFB = DTMFB;
    }

    public int getLongtime() {
        return longtime;
    }

    public void setLongtime(int longtime) {
        this.longtime = longtime;
    }
}

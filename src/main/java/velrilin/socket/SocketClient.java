/*
 * Keeps a TCP session open to a device on PORT, logs in with a fixed 63-byte frame, and then, on
 * its own "socketrun" thread, polls the socket about every millisecond. Incoming bytes pass
 * through two stages: socketRd builds whole frames in socketComm's receive ring, and readDeal
 * decodes them. Decoded frames reset the heartbeat counter, store the client id, start FTP
 * downloads, or push channel status and audio to the monitor dialogs. Outgoing bytes queued by
 * socketWrt are flushed by socketWrtDeal on the same loop. The inner TimeThread advances timetick
 * every 100 ms, and that count drives the heartbeat and reconnect timing. Call order is construct,
 * then connect (which starts the loop), then setRunning(false) to stop.
 */
package velrilin.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import velrilin.ftp.DownFTPFile;
import velrilin.ftp.IpInfo;
import velrilin.monitor.ChannelStatus;
import velrilin.monitor.MonitorDialog;
import velrilin.monitor.NewMonitorDialog;

public class SocketClient implements Runnable {
    /**
     * TCP port used both for the first connection and for every automatic reconnect in run.
     */
    public final static int PORT = 9892;
    public final static int TIME_OUT_SEND = 100;		//10秒有一个读接收信号
    public final static int TIME_OUT_RESPONSE = 5;
    public final static int TIME_OUT_SECOND = 10;//最小时间
    //登录状态
    public final static int LOGIN_WRONG_PASSWORD = 0;
    public final static int LOGIN_SUCCEED = 1;
    public final static int LOGIN_NO_ID = 2;
    public final static int LOGINED = 3;
    public final static int NO_LOGIN = 4;
    /**
     * Set true in connect once the socket opens; cleared by close, by heartbeat loss and by I/O
     * errors, which makes run try to reconnect.
     */
    private boolean Connected = false;
    private int id;	//客户端id号
    String loginname;	//用户名
    private String password;
    /*SocketComm属性*/
    SocketComm socketComm;
    Socket socket = null;
    String host;
    /*发送进程属性*/
    Thread t = null;
    TimeThread timeThread = null;
    DataOutputStream os;
    DataInputStream is;
    /**
     * Heartbeat frame sent every TIME_OUT_SEND ticks; a reply decoded in readDeal as head 0xBD
     * with bytes 0x00, 0x00 resets rmark.
     */
    byte statusCommand[] = {(byte) 0xAC, 0x00, 0x00};//检测命令字
    /**
     * Header AC 04 08 followed by the eight payload bytes of the last 0xBD/0x04 notice, filled in
     * readDeal.
     */
    byte[] downCommand = new byte[11];
    /**
     * Same layout as downCommand but with third byte 0x09 and one trailing flag byte at index 11
     * taken from DownDelete.
     */
    byte[] downdeleteCommand = new byte[12];
    /**
     * Counted up by TimeThread every 100 ms; compared against persendTimeCount to time heartbeats.
     */
    int timetick = 0;
    int persendTimeCount = 0;
    int perSecondTimeCount = 0;
    int persearchTimeCount = 0;
    /**
     * Heartbeats sent since the last heartbeat reply; run disconnects once it reaches 3 at the
     * moment a further heartbeat goes out.
     */
    int rmark;
    byte[] logincommand;
    //ftp属性
    boolean DownDelete;
    IpInfo ipInfo;
    String path;
    //监听属性
    byte[] voiceBuffer = new byte[8000];
    private MonitorDialog monitorDialog;
    private NewMonitorDialog newMonitorDialog;

    public boolean isConnected() {
        return Connected;
    }

    public void setConnected(boolean Connected) {
        this.Connected = Connected;
    }

    /*运行进程属性*/
    private volatile boolean running = false;

    /**
     * Each instance owns a fresh TimeThread, started at once, so timetick advances before any
     * connection; the socket thread is only created here and is started by the first connect.
     */
    public SocketClient() {
        if (timeThread == null) {
            timeThread = new TimeThread("time");
        }
        if (!timeThread.isRunning()) {
            timeThread.start();
        }
        t = new Thread(this, "socketrun");
    }

    /**
     * Setting ipInfo here is what enables the real-time FTP download path in readDeal; path is the
     * local base directory and must end so that appending the date string forms a valid directory
     * name.
     */
    public SocketClient(String path, IpInfo ipInfo, boolean DownDelete) {
        this.ipInfo = ipInfo;
        this.path = path;
        this.DownDelete = DownDelete;
        if (timeThread == null) {
            timeThread = new TimeThread("time");
        }
        if (!timeThread.isRunning()) {
            timeThread.start();
        }
        t = new Thread(this, "socketrun");
    }

    /**
     * Synchronized with socketWrt and socketWrtDeal, so a reconnect from the run thread cannot
     * interleave with queued writes; opening the socket throws before Connected is set, so a
     * failed attempt leaves the client disconnected.
     */
    public synchronized void connect(String host, String loginname, String password) throws UnknownHostException, IOException {
        this.host = host;
        this.loginname = loginname;
        this.password = password;
        try {
            // Drops any previous connection first; errors while closing are ignored because the
            // old socket is discarded either way.
            if (socket != null) {
                is.close();
                os.close();
                socket.close();
                socket = null;
                Connected = false;
            }
        } catch (Exception e) {
        }
        // A new SocketComm discards any half-received frame and queued output from the previous
        // session, so the parsers start clean.
        socketComm = new SocketComm();
        Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":连接开始");
        socket = new Socket(host, PORT);
        Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":连接成功");
        Connected = true;
        try {
            os = new DataOutputStream(socket.getOutputStream());
            is = new DataInputStream(socket.getInputStream());
            byte[] loginnameByte = loginname.getBytes("UTF-8");
            byte[] passwordByte = password.getBytes();
            // Layout is 0xAC, 0x01, a length of 60 (40 name bytes + 20 password bytes), then the
            // name at offsets 3–42 and the password at offsets 43–62.
            logincommand = new byte[63];
            logincommand[0] = (byte) 0xac;
            logincommand[1] = 0x01;
            logincommand[2] = 60;
            // The name is cut or zero-padded to exactly 40 bytes; for example "admin" fills
            // offsets 3–7 and offsets 8–42 are zero.
            for (int i = 0; i < 40; i++) {
                if (loginnameByte.length > i) {
                    logincommand[i + 3] = loginnameByte[i];
                } else {
                    logincommand[i + 3] = 0x00;
                }
            }
            // The password is cut or zero-padded to 20 bytes in the same way; bytes beyond the
            // twentieth are never sent.
            for (int j = 0; j < 20; j++) {
                if (passwordByte.length > j) {
                    logincommand[j + 43] = passwordByte[j];
                } else {
                    logincommand[j + 43] = 0x00;
                }
            }
            // 只打印命令头和用户名，不打印密码部分
            for (int i = 0; i < 43; i++) {
                System.out.printf("%02x", logincommand[i]);
            }
            System.out.print("\n");
            os.write(logincommand);
            os.flush();
            // A new session starts with no missed heartbeats.
            rmark = 0;
            // When run itself calls connect to reconnect, the thread is already alive, so it is
            // not started a second time.
            if (!t.isAlive()) {
                running = true;
                t.start();
            }
        } catch (Exception e) {
            Connected = false;
            Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":无法连接，请重试");
            throw e;
        }
    }

    /**
     * Called from both the run thread and setRunning; any failure, including streams that were
     * never opened, is swallowed so the state below is always reset.
     */
    public void close() {
        try {
            is.close();
            os.close();
            socket.close();
        } catch (Exception e) {
        }
        Connected = false;
        socket = null;
    }

    /**
     * Each pass reads, decodes, sends pending output and checks the heartbeat; with a 100 ms tick,
     * TIME_OUT_SEND of 100 gives one heartbeat every 10 seconds.
     */
    public void run() {
        while (running) {
            //1ms
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":休眠1秒失败");
            }
            if (Connected) {
                try {
                    socketRd();
                    readDeal();
                    socketWrtDeal();
                    // rmark is post-incremented, so the first three heartbeats without a reply
                    // take it to 1, 2 and 3, and the fourth closes the link, roughly 40 seconds
                    // after the last reply.
                    if (timetick - persendTimeCount >= TIME_OUT_SEND) {
                        persendTimeCount = timetick;
                        os.write(statusCommand);
                        os.flush();
                        if (rmark++ >= 3) {
                            rmark = 0;
                            Connected = false;
                            close();
                            // Skips the rest of this pass so the next iteration goes straight to
                            // the reconnect branch.
                            continue;
                        }
                    }
                    // If timetick has been set back below persendTimeCount (through setTimetick),
                    // the reference is pulled down to it; without this the next heartbeat would
                    // wait until timetick caught up again.
                    if (timetick - persendTimeCount <= 0) {
                        persendTimeCount = timetick;
                    }
                } catch (IOException e) {
                    Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":连接已断开");
                    Connected = false;
                    close();
                }
            } else {
                // Reconnects only after connect has stored a host and a login name; a failure
                // waits 50 seconds, and a stop request issued during that wait takes effect when
                // the sleep ends.
                if (running && host != null && loginname != null) {
                    Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":开始断线重连");
                    try {
                        connect(host, loginname, password);
                    } catch (Exception ex) {
                        Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":连接失败,休眠50秒重连");
                        try {
                            Thread.sleep(50000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
        // Reached only after setRunning(false); closes again in case the loop stopped between a
        // reconnect and the next check.
        close();
        Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":" + running + "退出线程");
    }

    /**
     * First parsing stage: reads only what available() reports, so it never blocks the loop, and
     * copies each completed non-voice frame into the 1024-byte receive ring; the state in
     * socketComm carries over between calls, so a frame may arrive across several reads.
     */
    private void socketRd() throws IOException {
        int nread = 0;
        byte[] buf = new byte[1024];
        byte[] tmpbuf = socketComm.RxdTmpBuffer;
        if (is.available() > 0) {
            nread = is.read(buf);
        } else {
            nread = 0;
        }
        // End of stream is only logged here; the disconnect is noticed later when the heartbeat
        // goes unanswered or a write fails.
        if (nread == -1) {
            Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, "连接已断开");
        } else {
            for (int i = 0; i < nread; i++) {
                if (socketComm.RxdBeginMark == true) {
                    // RxdVoiceCounter counts bytes after the head byte: index 0 is the first
                    // header byte, index 1 is the length byte, and payload starts at index 2.
                    if (socketComm.RxdVoiceCounter == 0) {
                        socketComm.RxdFirstByte = buf[i];
                    } else if (socketComm.RxdVoiceCounter == 1) {
                        socketComm.RxdSecondByte = buf[i];
                        // A frame whose header bytes are 0x05 then 0x02 is treated as audio
                        // regardless of its length byte and is never copied to the receive ring.
                        if (socketComm.RxdFirstByte == 0x05 && socketComm.RxdSecondByte == 0x02) {
                            socketComm.RxdVoiceMark = true;
                        } else {
                            socketComm.RxdVoiceMark = false;
                        }
                    } else if (socketComm.RxdVoiceCounter >= 2) {
                        if (socketComm.RxdVoiceMark == true) {
                            // In an audio frame, indices 2 and 3 go to the scratch buffer and
                            // indices 4–8003 fill voiceBuffer, which is 8000 samples in all.
                            if (socketComm.RxdVoiceCounter >= 4) {
                                voiceBuffer[socketComm.RxdVoiceCounter - 4] = buf[i];
                            } else {
                                tmpbuf[socketComm.RxdVoiceCounter] = buf[i];
                            }
                        } else {
                            tmpbuf[socketComm.RxdVoiceCounter] = buf[i];
                        }
                    }
                    if (socketComm.RxdVoiceMark == true) {
                        socketComm.RxdVoiceCounter++;
                        // At 8004 bytes after the head, the buffer is handed to whichever monitor
                        // dialogs are currently monitoring, and the parser returns to looking for
                        // a head byte.
                        if (socketComm.RxdVoiceCounter >= 8004) {
                            if (monitorDialog != null && monitorDialog.isMonitored()) {
                                monitorDialog.play(voiceBuffer);
                            }
                            if (newMonitorDialog != null && newMonitorDialog.isMonitored()) {
                                newMonitorDialog.play(voiceBuffer);
                            }
                            Debug.printfr("%02x", socketComm.RxdHeadByte);
                            Debug.printfr("%02x", socketComm.RxdFirstByte);
                            Debug.printfr("%02x", socketComm.RxdSecondByte);
                            Debug.printfr("%02x", tmpbuf[3]);
                            Debug.printfr("%02x\n", tmpbuf[4]);
                            socketComm.RxdVoiceMark = false;
                            socketComm.RxdBeginMark = false;
                        }
                    } else {
                        socketComm.RxdVoiceCounter++;
                        // A frame is complete once the payload count (counter minus the two header
                        // bytes) reaches the length byte; for BD 00 00 this is true right after
                        // the length byte, when 0 <= 2 - 2.
                        if (socketComm.RxdSecondByte <= (socketComm.RxdVoiceCounter - 2)) {
                            // Head, both header bytes and payload are written in order, and each
                            // index is masked with 0x3ff so the ring wraps at 1024.
                            socketComm.RxdBuffer[socketComm.RxdCounter++] = socketComm.RxdHeadByte;
                            socketComm.RxdCounter &= 0x03ff;
                            socketComm.RxdBuffer[socketComm.RxdCounter++] = socketComm.RxdFirstByte;
                            socketComm.RxdCounter &= 0x03ff;
                            socketComm.RxdBuffer[socketComm.RxdCounter++] = socketComm.RxdSecondByte;
                            socketComm.RxdCounter &= 0x03ff;
                            Debug.printfr("%02x%02x%02x", socketComm.RxdHeadByte, socketComm.RxdFirstByte, socketComm.RxdSecondByte);
                            for (int j = 2; j < socketComm.RxdVoiceCounter; j++) {
                                Debug.printfr("%02x", tmpbuf[j]);
                                socketComm.RxdBuffer[socketComm.RxdCounter++] = tmpbuf[j];
                                socketComm.RxdCounter &= 0x03ff;
                            }
                            Debug.printfr("\n");
                            // Counts whole frames waiting in the ring; readDeal decodes only when
                            // this is positive.
                            socketComm.RxdCommCounter++;
                            socketComm.RxdBeginMark = false;
                        }
                    }
                } else {
                    // Outside a frame, only 0xCC and 0xBD start a new one; any other byte is
                    // logged and dropped.
                    if (buf[i] == (byte) 0xCC || buf[i] == (byte) 0xBD) {
                        if (socketComm.RxdBeginMark == true) {
                            Debug.printfc("ERROR: double %x\n", buf[i]);
                        }
                        socketComm.RxdHeadByte = buf[i];
                        socketComm.RxdVoiceCounter = 0;
                        socketComm.RxdBeginMark = true;
                        socketComm.RxdCounter &= 0x03ff;
                    } else {
                        Debug.printfc("error socket %02x\n", buf[i]);
                    }
                }
            }
        }
    }

    /**
     * Second stage: walks the receive ring from 0 to RxdCounter, re-splitting it into frames with
     * the same head/length rules and acting on each; because socketRd copies only finished frames
     * into the ring, emptying it afterwards loses no partial data.
     */
    private void readDeal() {
        byte[] tmpbuf = new byte[512];
        if (socketComm.RxdCommCounter > 0) {
            // Scans from index 0 instead of the ring's start position; this matches socketRd only
            // because the ring is emptied on every pass that holds a frame.
            for (int i = 0; i < socketComm.RxdCounter; i++) {
                if (socketComm.RxdInUseMark == true) {
                    // The local tmpbuf keeps the same indexing as socketRd, so payload byte n sits
                    // at tmpbuf[n + 2].
                    if (socketComm.HeadByte == (byte) 0xCC) {
                        if (socketComm.RxdCounterTemp == 0) {
                            socketComm.FirstByte = socketComm.RxdBuffer[i];
                        } else if (socketComm.RxdCounterTemp == 1) {
                            socketComm.SecondByte = socketComm.RxdBuffer[i];
                        } else if (socketComm.RxdCounterTemp >= 2) {
                            tmpbuf[socketComm.RxdCounterTemp] = socketComm.RxdBuffer[i];
                        }
                        socketComm.RxdCounterTemp++;
                        if (socketComm.SecondByte <= (socketComm.RxdCounterTemp - 2)) {
                            /*数据包内容处理*/
                            switch (tmpbuf[2]) {
                                case 0x01:
                                    if (socketComm.SecondByte == 0x05 && socketComm.FirstByte == 0x68) {
                                        System.out.printf("物理号=%d 分机摘机", tmpbuf[4]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            /*指针回复*/
                            socketComm.RxdCommCounter--;
                            socketComm.RxdInUseMark = false;
                        }
                    } else if (socketComm.HeadByte == (byte) 0xBD) {
                        if (socketComm.RxdCounterTemp == 0) {
                            socketComm.FirstByte = socketComm.RxdBuffer[i];
                        } else if (socketComm.RxdCounterTemp == 1) {
                            socketComm.SecondByte = socketComm.RxdBuffer[i];
                        } else if (socketComm.RxdCounterTemp >= 2) {
                            tmpbuf[socketComm.RxdCounterTemp] = socketComm.RxdBuffer[i];
                        }
                        socketComm.RxdCounterTemp++;
                        if (socketComm.SecondByte <= (socketComm.RxdCounterTemp - 2)) {
                            /*数据包内容处理*/
                            switch (socketComm.FirstByte) {
                                // A zero-length reply is the heartbeat answer, so the
                                // missed-heartbeat count is cleared.
                                case 0x00:
                                    if (socketComm.SecondByte == 0x0) {
                                        rmark = 0;
                                    }
                                    break;
                                // With a two-byte payload, the second payload byte becomes this
                                // client's id; success is logged for every frame of this type,
                                // whatever its payload.
                                case 0x01:
                                    if (socketComm.SecondByte != 0x01) {
                                        if (socketComm.SecondByte == 0x02) {
                                            id = tmpbuf[3];
                                        }
                                    }
                                    Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":登陆成功");
                                    break;
                                // An eight-byte notice is acted on only by clients built with an
                                // IpInfo, that is, through the FTP constructor.
                                case 0x04:
                                    if (socketComm.SecondByte == 0x08) {
                                        if (ipInfo != null) {
                                            // The first four payload bytes become eight hex
                                            // digits, e.g. 0x12 0x34 0x56 0x78 gives "12345678",
                                            // which names both the local subdirectory and the
                                            // remote directory.
                                            String date = String.format("%02x%02x%02x%02x", tmpbuf[2], tmpbuf[3], tmpbuf[4], tmpbuf[5]);
                                            System.out.println(date);
                                            // A value starting with "0000" is ignored and no
                                            // download starts.
                                            if (date.startsWith("0000")) {
                                                break;
                                            } else {
                                                String newPath = path + date + "/";
                                                File f = new File(newPath);
                                                if (!f.exists()) {
                                                    f.mkdirs();
                                                }
                                                downCommand[0] = (byte) 0xAC;
                                                downCommand[1] = 0x04;
                                                downCommand[2] = 0x08;
                                                downdeleteCommand[0] = (byte) 0xAC;
                                                downdeleteCommand[1] = 0x04;
                                                downdeleteCommand[2] = 0x09;
                                                // Copies the eight payload bytes (tmpbuf[2..9]) into
                                                // offsets 3–10 of both commands.
                                                for (int k = 3; k < downCommand.length; k++) {
                                                    downCommand[k] = tmpbuf[k - 1];
                                                    downdeleteCommand[k] = tmpbuf[k - 1];
                                                }
                                                // Flag byte is 0 when DownDelete is true and 1
                                                // otherwise.
                                                downdeleteCommand[11] = (byte) (DownDelete?0:1);
                                                // The FTP thread gets its own copy because
                                                // downdeleteCommand is a shared field that the next
                                                // notice would overwrite while a download is still
                                                // running.
                                                final byte[] deleteCommand = downdeleteCommand.clone();
                                                Thread ftpThread = new Thread(new Runnable() {

                                                    public void run() {
                                                        DownFTPFile downFTPClient = new DownFTPFile(null);
                                                        downFTPClient.setHostname(ipInfo.getIpAddress());
                                                        downFTPClient.setUsername("user");
                                                        downFTPClient.setPassword(ipInfo.getFtpPassword());
                                                        downFTPClient.setVoiceEnabled(true);
                                                        downFTPClient.setLocalBaseDir(newPath);
                                                        downFTPClient.setRemoteBaseDir("/usr/local/boa/www/bf531/voice/" + date);
                                                        downFTPClient.setIpInfo(ipInfo);
                                                        boolean downloaded = false;
                                                        try {
                                                            downloaded = downFTPClient.startDownIndate();
                                                        } catch (Exception ex) {
                                                            Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":实时下载出错");
                                                        }
                                                        // The confirmation is sent only if the link is still
                                                        // up when the download ends; if the link has
                                                        // dropped, the result is simply discarded.
                                                        if (Connected) {
                                                            if (downloaded) {
                                                                try {
                                                                    os.write(deleteCommand);
                                                                    os.flush();
                                                                    for (int i = 0; i < deleteCommand.length; i++) {
                                                                        System.out.printf("%02x", deleteCommand[i]);
                                                                    }
                                                                    System.out.println("实时下载成功！");
                                                                } catch (IOException ex) {
                                                                    Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":" + ex);
                                                                }
                                                            } else {
                                                                Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, "实时下载失败");
                                                                // After a failed download, downCommand keeps its
                                                                // header but its eight payload bytes are cleared.
                                                                downCommand[0] = (byte) 0xAC;
                                                                downCommand[1] = 0x04;
                                                                downCommand[2] = 0x08;
                                                                for (int k = 3; k < downCommand.length; k++) {
                                                                    downCommand[k] = 0;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }, "ftp");
                                                ftpThread.start();
                                            }
                                        }
                                    }
                                    break;
                                // Length 16 or 64 selects how many per-channel status bytes are
                                // passed on, each byte becoming one int from payload offset 0
                                // onward.
                                case 0x06:
                                    if (socketComm.SecondByte == 0x10) {
                                        int[] status = new int[16];
                                        for (int k = 0; k < 16; k++) {
                                            status[k] = tmpbuf[k + 2];
                                        }
                                        if (monitorDialog != null) {
                                            monitorDialog.setChannelStatus(status);
                                        }
                                    } else if (socketComm.SecondByte == 0x40) {
                                        int[] status = new int[64];
                                        for (int k = 0; k < 64; k++) {
                                            status[k] = tmpbuf[k + 2];
                                        }
                                        if (monitorDialog != null) {
                                            monitorDialog.setChannelStatus(status);
                                        }
                                    }
                                    break;
                                // Status record with a 31-byte payload: channel id at tmpbuf[2],
                                // state at tmpbuf[4], then for two parties a 16-bit physical id
                                // and ten BCD-style digit bytes, and finally a 32-bit value, all
                                // big-endian.
                                case 0x0A:
                                    if (socketComm.SecondByte == 0x1F) {
                                        if (newMonitorDialog != null) {
                                            ChannelStatus channelStatus = new ChannelStatus(tmpbuf[2]);
                                            channelStatus.setStatus(tmpbuf[4]);
                                            // The masks undo sign extension of Java bytes; for
                                            // example 0x81 and 0x02 give 0x8100 + 0x02 = 33026
                                            // rather than a negative number.
                                            int phyIDA = (tmpbuf[5] << 8) & 0xff00;
                                            phyIDA += (tmpbuf[6]) & 0xff;
                                            channelStatus.setPhyIDA(phyIDA);
                                            String DTMFA = "";
                                            // Ten bytes become twenty hex digits, and removing
                                            // every 'f' keeps only the dialled digits, so 13 8F FF
                                            // … yields "138".
                                            for (int k = 7; k < 17; k++) {
                                                DTMFA += String.format("%02x", tmpbuf[k]);
                                            }
                                            DTMFA = DTMFA.replaceAll("f", "");
                                            channelStatus.setDTMFA(DTMFA);
                                            int phyIDB = (tmpbuf[17] << 8) & 0xff00;
                                            phyIDB += (tmpbuf[18]) & 0xff;
                                            channelStatus.setPhyIDB(phyIDB);
                                            String DTMFB = "";
                                            for (int k = 19; k < 29; k++) {
                                                DTMFB += String.format("%02x", tmpbuf[k]);
                                            }
                                            DTMFB = DTMFB.replaceAll("f", "");
                                            channelStatus.setDTMFB(DTMFB);
                                            // Four bytes are assembled as a big-endian int; a top
                                            // byte of 0x80 or above makes the result negative.
                                            int longtime = (tmpbuf[29] << 24) & 0xff000000;
                                            longtime += (tmpbuf[30] << 16) & 0xFF0000;
                                            longtime += (tmpbuf[31] << 8) & 0xFF00;
                                            longtime += (tmpbuf[32]) & 0xFF;
                                            channelStatus.setLongtime(longtime);
                                            System.out.println("getChannelID=" + channelStatus.getChannelID());
                                            System.out.println("getPhyIDA=" + channelStatus.getPhyIDA());
                                            System.out.println("getDTMFA=" + channelStatus.getDTMFA());
                                            System.out.println("getPhyIDB=" + channelStatus.getPhyIDB());
                                            System.out.println("getDTMFB=" + channelStatus.getDTMFB());
                                            System.out.println("getStatus=" + channelStatus.getStatus());
                                            System.out.println("getLongtime=" + channelStatus.getLongtime());
                                            newMonitorDialog.setChannelStatus(channelStatus);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Frees this frame slot in the count and returns the decoder to
                            // searching for a head byte.
                            socketComm.RxdCommCounter--;
                            socketComm.RxdInUseMark = false;
                        }
                    }
                } else {
                    // Only a head byte can start a frame here, which is why the copy in socketRd
                    // always puts the head byte first.
                    if (socketComm.RxdBuffer[i] == (byte) 0xCC || socketComm.RxdBuffer[i] == (byte) 0xBD) {
                        socketComm.HeadByte = socketComm.RxdBuffer[i];
                        socketComm.RxdCounterTemp = 0;
                        socketComm.RxdInUseMark = true;//表示开始有效接收
                    }
                }
            }
            // The whole ring is consumed, so socketRd refills it from index 0 on the next pass.
            socketComm.RxdCounter = 0;
        }
    }

    /**
     * Drains the 1024-byte send ring: TxdTailCounter is the next byte to send, TxdHeadCounter the
     * next free slot and TxdCounter the number of bytes waiting.
     */
    private synchronized void socketWrtDeal() throws IOException {
        if (socketComm.TxdCounter > 0) {
            socketComm.TxdInUseMark = true;
            // When the data wraps, it is sent in two writes; for example tail 1000, head 24 and 48
            // waiting sends bytes 1000–1023, then bytes 0–23, leaving the tail at 24.
            if (socketComm.TxdTailCounter >= socketComm.TxdHeadCounter) {
                os.write(socketComm.TxdBuffer, socketComm.TxdTailCounter, 1024 - socketComm.TxdTailCounter);
                socketComm.TxdCounter = socketComm.TxdCounter - (1024 - socketComm.TxdTailCounter);
                socketComm.TxdTailCounter = 0;
                os.write(socketComm.TxdBuffer, socketComm.TxdTailCounter, socketComm.TxdCounter);
                socketComm.TxdTailCounter += socketComm.TxdCounter;
                socketComm.TxdCounter = 0;
            } else {
                // Contiguous case: a single write, then the tail moves by the count and is masked
                // back into 0–1023.
                os.write(socketComm.TxdBuffer, socketComm.TxdTailCounter, socketComm.TxdCounter);
                socketComm.TxdTailCounter += socketComm.TxdCounter;
                socketComm.TxdTailCounter &= 0x03ff;
                socketComm.TxdCounter = 0;
            }
            os.flush();
            socketComm.TxdInUseMark = false;
        }
    }

    /**
     * Queues bytes for the run loop instead of writing to the socket directly; when the ring holds
     * 1024 bytes it waits, releasing the lock, until socketWrtDeal has sent some.
     */
    public synchronized void socketWrt(byte[] buf, int length) {
        int count = 0;
        for (int i = 0; i < length; i++) {
            while (socketComm.TxdInUseMark) {
                waitTxd();
            }
            do {
                count = socketComm.TxdCounter;
                if (count == 1024) {
                    waitTxd();
                }
            } while (count == 1024);
            socketComm.TxdBuffer[socketComm.TxdHeadCounter] = buf[i];
            Debug.printfc("%02x", buf[i]);
            socketComm.TxdHeadCounter++;
            socketComm.TxdCounter++;
            // Wraps the write index from 1023 back to 0.
            socketComm.TxdHeadCounter &= 0x03ff;
        }
        Debug.printfc("\n");
    }

    /*等发送缓冲腾出时放开锁，socketWrtDeal和connect才能进来*/
    private void waitTxd() {
        try {
            wait(1);
        } catch (InterruptedException e) {
        }
    }

    /* Getters and Setters*/
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Exposes the TimeThread counter; setTimetick moves it, and run then re-aligns its heartbeat
     * reference.
     */
    public int getTimetick() {
        return timetick;
    }

    public void setTimetick(int timetick) {
        this.timetick = timetick;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stopping also ends the TimeThread and closes the socket, so the run loop ends on its next
     * check; it does not interrupt a 50-second reconnect wait.
     */
    public void setRunning(boolean running) {
        Logger.getLogger("VelriLin.LOG").log(Level.SEVERE, host + ":running=" + running);
        this.running = running;
        timeThread.setRunning(running);
        if (!running) {
            this.close();
        }
    }

    public MonitorDialog getMonitorDialog() {
        return monitorDialog;
    }

    public void setMonitorDialog(MonitorDialog monitorDialog) {
        this.monitorDialog = monitorDialog;
    }

    public NewMonitorDialog getNewMonitorDialog() {
        return newMonitorDialog;
    }

    public void setNewMonitorDialog(NewMonitorDialog newMonitorDialog) {
        this.newMonitorDialog = newMonitorDialog;
    }

    /**
     * Background clock for its outer client: it writes the outer timetick field, and its own
     * running flag is separate from the client's flag.
     */
    class TimeThread extends Thread {

        String message;
        private volatile boolean running = false;

        public TimeThread(String message) {
            this.message = message;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            running = true;
            // Each pass adds one tick and then sleeps 100 ms, so ten ticks take about one second;
            // an interrupt is printed and counting goes on.
            while (running) {
                timetick++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    System.out.println(ex);
                }
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Stand-alone check that prints 0 to 49 and, at 25, blocks on a modal error dialog until it is
     * dismissed.
     */
    public static void main(String[] args) {
        for (int i = 0; i < 50; i++) {
            System.out.println("i=" + i);
            if (i == 25) {
                JOptionPane.showMessageDialog(null, "alert", "alert", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}

/*
 * Tests SocketClient directly against RecorderStub: login, a refused connection, keep-alive
 * replies, reconnecting after a drop, ordered sending past the end of the send buffer, printed
 * frames, shutdown, main with no arguments, and downloads the device announces. After each test,
 * setRunning(false) stops whichever client was used.
 */
package velrilin.socket;

import static org.junit.jupiter.api.Assertions.*;
import static velrilin.TestDevice.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrilin.ftp.IpInfo;

public class SocketClientTest {
    SocketClient client;
    @TempDir
    Path down;

    @BeforeEach
    void device() throws Exception {
        recorder();
    }

    @AfterEach
    void stop() {
        if (client != null) {
            client.setRunning(false);
        }
    }

    void connect(SocketClient socketClient) throws Exception {
        client = socketClient;
        client.connect(HOST, NAME, PASSWORD);
        assertTrue(received("ac 01 3c"));
        // RecorderStub answers a good login with the result times a running login count, so each
        // successful login yields a new non-zero value; the tests take a changed getId() as proof
        // of a new login.
        assertTrue(waitFor(() -> client.getId() != 0));
    }

    SocketClient downloader(String ftpPassword) {
        IpInfo ipInfo = new IpInfo();
        ipInfo.setIpAddress(HOST);
        ipInfo.setFtpPassword(ftpPassword);
        return new SocketClient(down + "/", ipInfo, true);
    }

    @Test
    void connectLogsInOrThrows() throws Exception {
        logs.clear();
        connect(new SocketClient());
        assertTrue(waitFor(() -> logs.contains(HOST + ":登陆成功")));
        SocketClient unreachable = new SocketClient();
        assertThrows(IOException.class, () -> unreachable.connect("127.0.0.2", NAME, PASSWORD));
        unreachable.setRunning(false);
    }

    @Test
    void keepAliveIsAnswered() throws Exception {
        connect(new SocketClient());
        //不应答时第4次保活后断开
        for (int i = 0; i < 5; i++) {
            // Advancing timetick by TIME_OUT_SEND is expected to send one keep-alive (ac 00 00).
            // RecorderStub answers BD 00 00, and rmark should return to 0. Five rounds pass the
            // four unanswered keep-alives that would end the link, so staying connected shows that
            // each answer resets the count.
            client.setTimetick(client.getTimetick() + SocketClient.TIME_OUT_SEND);
            assertTrue(received("ac 00 00"));
            assertTrue(waitFor(() -> client.rmark == 0));
        }
        assertTrue(client.isConnected());
    }

    @Test
    void reconnectsAfterDrop() throws Exception {
        connect(new SocketClient());
        int id = client.getId();
        // drop closes the socket on the device side. The loop keeps advancing timetick, up to ten
        // times 300 ms apart, until a new login changes the id.
        recorder.line("drop");
        for (int i = 0; i < 10 && client.getId() == id; i++) {
            client.setTimetick(client.getTimetick() + SocketClient.TIME_OUT_SEND);
            Thread.sleep(300);
        }
        assertTrue(received("ac 01 3c"));
        assertTrue(waitFor(() -> client.getId() != id && client.isConnected()));
        //第4次保活仍无应答：断开后也要重连
        int next = client.getId();
        // Setting rmark to 3 makes the next tick the fourth unanswered keep-alive.
        client.rmark = 3;
        client.setTimetick(client.getTimetick() + SocketClient.TIME_OUT_SEND);
        assertTrue(received("ac 01 3c"));
        assertTrue(waitFor(() -> client.getId() != next && client.isConnected()));
    }

    @Test
    void socketWrtSendsInOrderAcrossBufferEnd() throws Exception {
        connect(new SocketClient());
        //6帧共1218字节，越过1024字节的发送缓冲末尾；再一次写入这6帧，超过缓冲大小
        byte[] all = new byte[6 * 203];
        String[] hexes = new String[6];
        for (int i = 0; i < 6; i++) {
            byte[] frame = new byte[203];
            StringBuilder hex = new StringBuilder("ac 02 c8");
            frame[0] = (byte) 0xAC;
            frame[1] = 0x02;
            // 3 header bytes plus a 200-byte body (0xC8) make 203 bytes per frame and 1218 for
            // six. The body bytes i * 7 + j, cut to a byte, make every frame different.
            frame[2] = (byte) 200;
            for (int j = 3; j < frame.length; j++) {
                frame[j] = (byte) (i * 7 + j);
                hex.append(String.format(" %02x", frame[j]));
            }
            client.socketWrt(frame, frame.length);
            assertTrue(received(hex.toString()));
            System.arraycopy(frame, 0, all, i * 203, 203);
            hexes[i] = hex.toString();
        }
        // The single 1218-byte write runs on a daemon thread, so a blocking socketWrt can't hang
        // the test or keep the JVM alive. RecorderStub splits the stream by its length bytes, so
        // each frame is checked in order.
        Thread writer = new Thread(() -> client.socketWrt(all, all.length));
        writer.setDaemon(true);
        writer.start();
        for (String hex : hexes) {
            assertTrue(received(hex));
        }
    }

    @Test
    void offHookIsPrinted() throws Exception {
        connect(new SocketClient());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Two frames arrive in one packet; only the 0x68 frame is expected to print, with 物理号
            // 7.
            recorder.line("CC 67 05 01 00 06 00 00 CC 68 05 01 00 07 00 00");
            assertTrue(waitFor(() -> printed.toString().contains("物理号=7 分机摘机")));
            assertFalse(printed.toString().contains("物理号=6"));
        } finally {
            // Restores the console even when an assertion fails, since System.out is shared by the
            // whole JVM.
            System.setOut(out);
        }
    }

    @Test
    void stopEndsThreadsAndLink() throws Exception {
        connect(new SocketClient());
        client.setRunning(false);
        // Bounded joins keep a thread that never stops from hanging the test.
        client.t.join(5000);
        client.timeThread.join(5000);
        assertFalse(client.t.isAlive());
        assertFalse(client.timeThread.isAlive());
        assertFalse(client.isConnected());
    }

    @Test
    void mainShowsAlertAndEnds() throws Exception {
        // main runs on its own thread because it is expected to wait on an alert dialog; the check
        // disposes that dialog and expects main to end within 5 s.
        Thread main = new Thread(() -> SocketClient.main(new String[0]));
        main.start();
        assertTrue(waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "alert".equals(((JDialog) w).getTitle())) {
                    w.dispose();
                    return true;
                }
            }
            return false;
        }));
        main.join(5000);
        assertFalse(main.isAlive());
    }

    @Test
    void downloadsAnnouncedDay() throws Exception {
        Path day = Files.createDirectories(ftpRoot.resolve("usr/local/boa/www/bf531/voice/20261216"));
        byte[] voice = new byte[20000];
        new Random(1).nextBytes(voice);
        Files.write(day.resolve("0101.wav"), voice);
        Files.write(day.resolve("list.txt"), "0101\n".getBytes());
        Path before = Files.createDirectories(ftpRoot.resolve("usr/local/boa/www/bf531/voice/20261215"));
        Files.write(before.resolve("list.txt"), new byte[0]);
        connect(downloader(FTP_PASSWORD));
        //两个通知连着到：各自下载完发各自日期的删除命令
        recorder.line("BD 04 08 20 26 12 16 00 00 00 01 BD 04 08 20 26 12 15 00 00 00 01");
        // Each day is expected to be answered with command 0x04, length 0x09, its eight bytes and
        // a final 00, and its files copied byte for byte into a local folder named after the day.
        assertTrue(waitFor(() -> recorder.frames.contains("ac 04 09 20 26 12 16 00 00 00 01 00")
                && recorder.frames.contains("ac 04 09 20 26 12 15 00 00 00 01 00")));
        assertArrayEquals(voice, Files.readAllBytes(down.resolve("20261216/0101.wav")));
        assertArrayEquals("0101\n".getBytes(), Files.readAllBytes(down.resolve("20261216/list.txt")));
    }

    @Test
    void downloadSkipsZeroDateAndRefusedLogin() throws Exception {
        Files.createDirectories(ftpRoot.resolve("usr/local/boa/www/bf531/voice/20261217"));
        Files.write(ftpRoot.resolve("usr/local/boa/www/bf531/voice/20261217/a.wav"), new byte[100]);
        logs.clear();
        // The wrong FTP password makes the login fail. The test expects that failure logged, only
        // the non-zero day's local folder, left empty, and no 0x04 0x09 reply.
        connect(downloader("wrong"));
        recorder.line("BD 04 08 00 00 00 00 00 00 00 01");
        recorder.line("BD 04 08 20 26 12 17 00 00 00 01");
        assertTrue(waitFor(() -> logs.contains("实时下载失败")));
        assertTrue(logs.contains(HOST + ":FTP登录失败"));
        assertArrayEquals(new String[]{"20261217"}, down.toFile().list());
        assertEquals(0, down.resolve("20261217").toFile().list().length);
        assertFalse(recorder.frames.stream().anyMatch(f -> f.startsWith("ac 04 09")));
    }
}

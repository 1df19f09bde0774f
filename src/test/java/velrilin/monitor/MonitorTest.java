/*
 * Drives the real Main against RecorderStub and checks the two dialogs: closing, old-format state
 * tables, per-channel rows and whether voice plays. Each test starts a fresh client and dialogs
 * and finds the dialogs among the open windows. Each test ends by disposing the main dialog, which
 * through Main's shared listener also closes the other and stops the client.
 */
package velrilin.monitor;

import static org.junit.jupiter.api.Assertions.*;
import static velrilin.TestDevice.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrilin.Main;

/*经velrilin.Main启动，对着录音仪替身*/
public class MonitorTest {
    MonitorDialog monitorDialog;
    NewMonitorDialog newMonitorDialog;
    @TempDir
    Path down;

    @BeforeEach
    void start() throws Exception {
        recorder();
        Main.main(new String[]{HOST, NAME, PASSWORD, down.toString(), FTP_PASSWORD, "false"});
        // Main returns after connect, so the test first waits for the login frame (command 0x01,
        // length 0x3c = 60) to reach RecorderStub.
        assertTrue(received("ac 01 3c"));
        for (Window w : Window.getWindows()) {
            // NewMonitorDialog is checked first because it is also a MonitorDialog; isShowing
            // skips dialogs disposed by earlier tests.
            if (w.isShowing() && w instanceof NewMonitorDialog) {
                newMonitorDialog = (NewMonitorDialog) w;
            } else if (w.isShowing() && w instanceof MonitorDialog) {
                monitorDialog = (MonitorDialog) w;
            }
        }
    }

    @AfterEach
    void close() {
        monitorDialog.dispose();
    }

    String states(int count) {
        // Builds BD 06, a count byte, then count states cycling 0 to 7, so the last state is 7 for
        // both 16 and 64 channels (15 % 8 and 63 % 8).
        StringBuilder line = new StringBuilder(String.format("BD 06 %02x", count));
        for (int k = 0; k < count; k++) {
            line.append(String.format(" %02x", k % 8));
        }
        return line.toString();
    }

    @Test
    void closingADialogStopsTheProgram() throws Exception {
        assertTrue(newMonitorDialog.isShowing());
        newMonitorDialog.dispatchEvent(new WindowEvent(newMonitorDialog, WindowEvent.WINDOW_CLOSING));
        assertTrue(waitFor(() -> !monitorDialog.isDisplayable()));
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("socketrun"))));
    }

    @Test
    void oldStatesFill16Or64Rows() throws Exception {
        recorder.line(states(16));
        assertTrue(waitFor(() -> monitorDialog.model.getRowCount() == 16 && Integer.valueOf(7).equals(monitorDialog.model.getValueAt(15, 1))));
        recorder.line(states(64));
        assertTrue(waitFor(() -> monitorDialog.model.getRowCount() == 64 && Integer.valueOf(7).equals(monitorDialog.model.getValueAt(63, 1))));
    }

    @Test
    void newStatusFillsItsChannelRow() throws Exception {
        String numbers = " 00 65 13 80 01 23 45 6f ff ff ff ff 00 66 88 88 ff ff ff ff ff ff ff ff 00 01 00 2c";
        // Length 0x1F = 31 covers the three bytes after it plus the 28 bytes in numbers. Channel 3
        // comes twice, so two rows are expected, with row 0 holding channel 3's later status 4.
        recorder.line("BD 0A 1F 03 00 02" + numbers);
        recorder.line("BD 0A 1F 05 00 01" + numbers);
        //一帧分两次到，前面还有一帧保活应答
        recorder.line("BD 00 00 BD 0A 1F 03 00 04" + numbers.substring(0, 12));
        Thread.sleep(200);
        // numbers.substring(0, 12) is the first four bytes; the 200 ms pause sends the rest of
        // that frame in a separate packet.
        recorder.line(numbers.substring(12));
        // 00 65 and 00 66 are expected as 101 and 102, and 00 01 00 2c as 65580 (0x0001002C).
        Object[] expected = {3, 4, 101, "13800123456", 102, "8888", 65580};
        assertTrue(waitFor(() -> newMonitorDialog.model.getRowCount() == 2
                && Arrays.equals(expected, newMonitorDialog.model.getDataVector().get(0).toArray())));
    }

    @Test
    void voicePlaysOnlyWhenMonitored() throws Exception {
        Path raw = Paths.get("voice.raw");
        Files.deleteIfExists(raw);
        byte[] voice = new byte[24000];
        new Random(2).nextBytes(voice);
        Path file = Files.write(down.resolve("voice.pcm"), voice);
        recorder.line("voice " + file);
        // 24000 bytes go out as three 8000-byte voice frames while the box is unticked. The state
        // table sent after them shows they were handled, so voice.raw must still be absent.
        recorder.line(states(16));
        assertTrue(waitFor(() -> monitorDialog.model.getRowCount() == 16));
        assertFalse(Files.exists(raw));
        monitorDialog.monitorBox.setSelected(true);
        recorder.line("voice " + file);
        assertTrue(waitFor(() -> raw.toFile().length() >= 8000));
        assertArrayEquals(Arrays.copyOf(voice, 8000), Arrays.copyOf(Files.readAllBytes(raw), 8000));
    }
}

/*
 * recorder() starts one RecorderStub with a temporary FTP root per JVM and clears its received
 * frames before each test. received() waits up to 5 s in total for a matching frame, and waitFor()
 * polls any condition for about as long. Messages from the program's logger collect in logs, which
 * the tests clear themselves.
 */
package velrilin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import recorder.RecorderStub;

/*测试共用的录音仪替身(整个测试JVM只启动一次)，和等待的办法*/
public class TestDevice {
    public static final String HOST = "127.0.0.1";
    public static final String NAME = "admin";
    public static final String PASSWORD = "123456";
    public static final String FTP_PASSWORD = "ftp123";
    public static Path ftpRoot;
    public static RecorderStub recorder;
    public static final List<String> logs = new CopyOnWriteArrayList<String>();
    /**
     * Holding the logger in a static field keeps it, and the handler added to it, from being
     * garbage-collected, since LogManager keeps loggers only weakly.
     */
    private static final Logger LOG = Logger.getLogger("VelriLin.LOG");

    public static synchronized RecorderStub recorder() throws Exception {
        if (recorder == null) {
            ftpRoot = Files.createTempDirectory("recorder");
            recorder = new RecorderStub(NAME, PASSWORD, FTP_PASSWORD, ftpRoot.toString());
            LOG.addHandler(new Handler() {
                public void publish(LogRecord record) {
                    logs.add(record.getMessage());
                }

                public void flush() {
                }

                public void close() {
                }
            });
        }
        recorder.frames.clear();
        return recorder;
    }

    /*等替身收到以hex开头的一帧，之前的帧丢弃*/
    public static boolean received(String hex) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String frame;
        // The timeout shrinks with each poll, so the 5 s covers the whole wait. Frames that don't
        // match are consumed and lost.
        while ((frame = recorder.frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (frame.startsWith(hex)) {
                return true;
            }
        }
        return false;
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 s in all.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}

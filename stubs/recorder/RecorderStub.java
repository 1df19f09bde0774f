/*
 * 录音仪的替身(stand-in)：本机没有录音仪设备，这个程序代替它做设备一方的事，供 README 的手动运行和测试使用。
 * TCP 9892(SocketClient.PORT)：一次一个客户端，断开后接下一个；打印收到的每一帧(十六进制)，应答登录和保活。
 * 标准输入的每一行按十六进制字节发给客户端；"voice 文件" 把文件按语音帧发出；"drop" 断开当前客户端。
 * FTP 21(Apache FtpServer)：用户 user，根目录为启动时给的目录。
 * 参数：用户名 密码 FTP密码 FTP根目录
 */
package recorder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import velrilin.socket.SocketClient;

public class RecorderStub implements Runnable {
    private final String name;
    private final String password;
    private final ServerSocket server;
    private Socket client;
    private int logins;
    /*收到的每一帧(十六进制)*/
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<String>();

    public RecorderStub(String name, String password, String ftpPassword, String ftpRoot) throws Exception {
        this.name = name;
        this.password = password;
        InetAddress local = InetAddress.getLoopbackAddress();
        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(local.getHostAddress());
        listener.setPort(21);
        ftp.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword(ftpPassword);
        user.setHomeDirectory(ftpRoot);
        ftp.getUserManager().save(user);
        ftp.createServer().start();
        server = new ServerSocket(SocketClient.PORT, 50, local);
        new Thread(this, "recorder").start();
    }

    public void run() {
        while (true) {
            try (Socket socket = server.accept()) {
                synchronized (this) {
                    client = socket;
                }
                System.out.println("客户端已连接");
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int head;
                while ((head = in.read()) != -1) {
                    int command = in.readUnsignedByte();
                    int length = in.readUnsignedByte();
                    byte[] frame = new byte[3 + length];
                    frame[0] = (byte) head;
                    frame[1] = (byte) command;
                    frame[2] = (byte) length;
                    in.readFully(frame, 3, length);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : frame) {
                        hex.append(String.format(" %02x", b));
                    }
                    System.out.println("收到:" + hex);
                    frames.add(hex.substring(1));
                    if (command == 0x01 && length == 60) {
                        String n = new String(frame, 3, 40, StandardCharsets.UTF_8).trim();
                        String p = new String(frame, 43, 20, StandardCharsets.UTF_8).trim();
                        int result = n.equals(name) && p.equals(password) ? 1 : 0;
                        send(new byte[]{(byte) 0xBD, 0x01, 0x02, (byte) result, (byte) (result * ++logins)});
                    } else if (command == 0x00 && length == 0) {
                        send(new byte[]{(byte) 0xBD, 0x00, 0x00});
                    }
                }
            } catch (IOException e) {
                System.out.println(e);
            }
            System.out.println("客户端已断开");
        }
    }

    public synchronized void send(byte[] bytes) throws IOException {
        if (client == null) {
            System.out.println("没有客户端");
            return;
        }
        OutputStream out = client.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /*处理输入的一行*/
    public void line(String text) throws IOException {
        text = text.trim();
        if (text.equals("drop")) {
            synchronized (this) {
                client.close();
            }
        } else if (text.startsWith("voice ")) {
            byte[] data = Files.readAllBytes(Paths.get(text.substring(6).trim()));
            for (int off = 0; off < data.length; off += 8000) {
                byte[] frame = new byte[8005];
                frame[0] = (byte) 0xBD;
                frame[1] = 0x05;
                frame[2] = 0x02;
                System.arraycopy(data, off, frame, 5, Math.min(8000, data.length - off));
                send(frame);
            }
        } else if (!text.isEmpty()) {
            String[] tokens = text.split("\\s+");
            byte[] bytes = new byte[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
            }
            send(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        RecorderStub recorder = new RecorderStub(args[0], args[1], args[2], args[3]);
        System.out.println("录音仪替身已启动");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String text;
        while ((text = in.readLine()) != null) {
            try {
                recorder.line(text);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }
}

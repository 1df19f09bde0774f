/*
 * Both methods print straight to System.out with printf formatting and add no newline, so tests
 * can capture the output by swapping System.out.
 */
package velrilin.socket;

/*调试输出：printfr打印收到的帧，printfc打印发送的字节和帧错误*/
public class Debug {

    public static void printfr(String format, Object... args) {
        System.out.printf(format, args);
    }

    public static void printfc(String format, Object... args) {
        System.out.printf(format, args);
    }
}

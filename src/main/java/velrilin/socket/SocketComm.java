/*
 * Fields have package access and no locking, so SocketClient in the same package reads and updates
 * them directly. Every buffer is fixed at 1024 bytes.
 */
package velrilin.socket;

/*收发状态，由SocketClient的socketRd、readDeal、socketWrtDeal、socketWrt使用*/
public class SocketComm {
    //接收
    boolean RxdBeginMark;
    boolean RxdVoiceMark;
    boolean RxdInUseMark;
    int RxdVoiceCounter;
    int RxdCounter;
    int RxdCommCounter;
    int RxdCounterTemp;
    byte HeadByte;
    byte FirstByte;
    byte SecondByte;
    byte[] RxdBuffer = new byte[1024];
    //socketRd自己的帧头和未收完的帧，跨次读取保留
    byte RxdHeadByte;
    byte RxdFirstByte;
    byte RxdSecondByte;
    byte[] RxdTmpBuffer = new byte[1024];
    //发送
    boolean TxdInUseMark;
    int TxdCounter;
    int TxdHeadCounter;
    int TxdTailCounter;
    byte[] TxdBuffer = new byte[1024];
}

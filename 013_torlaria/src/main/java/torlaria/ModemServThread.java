package torlaria;

import java.io.IOException;
import java.net.SocketTimeoutException;

import smpo.common.network.TCPConnector;
import smpo.common.toolbox.Log;

/**
 * Answers requests on one TCP connection on its own thread, started from the constructor. The loop
 * ends on interrupt, an I/O error or the end of the stream.
 */
public class ModemServThread implements Runnable {
    private TCPConnector connector = null;
    private final Thread thread;
    
    public ModemServThread(TCPConnector connector) {
        this.connector = connector;
        thread = new Thread(this);
        thread.setName("ModemServThread-" + connector.getAddress().getHostAddress() + ":" + connector.getPort());
        thread.start();
    }

    @Override
    public void run() {
        debug("start");

        try {
            // An interrupt during sleep throws InterruptedException and leaves through the catch
            // below.
            while (!thread.isInterrupted()) {
                Thread.sleep(10);
                // A fresh zero-filled buffer each pass, so bytes past len read as 0. Case 3 stops
                // its echo at the first 0.
                byte[] from = new byte[Constants.MAX_REC_BUF_SIZE_SERVICE];
                int len = 0;
                try {
                    // A read timeout leaves len at 0, so nothing is answered and the loop waits
                    // again.
                    len = connector.getReader().read(from);
                }
                catch(SocketTimeoutException ste) {
                    //таймаут чтения, продолжаем ожидание
                }
                if(len < 0) {
                    break;
                }
                if(len > 0) {
                    byte[] to = new byte[Constants.MAX_WRT_BUF_SIZE_SERVICE];
                    // Unknown request codes give length 0 and no reply is written.
                    int cnt = parseRequest(from, to);
                    if(cnt > 0) {
                        connector.writeData(to, cnt);
                    }
                }
            }

        } catch (IOException | InterruptedException ex) {
            logError( ex );
            debug( "exit run:" + ex.toString() );
        }

        debug( "exit" );

    }
    
    /**
     * The reply is 0xFE, the request code, then bytes taken from the request. Returns the reply
     * length, or 0 for unknown codes. Indexes 0 to 3 always exist because the buffer holds 3200
     * bytes.
     */
    private int parseRequest(byte[] in, byte[] out) {
        int cnt = 0;//длина накопленного ответа
        switch(in[0]) {
            case (byte)0xFF: {//выключение
                out[cnt++] = (byte)0xFE;//ответ
                out[cnt++] = (byte)0xFF;//код
                out[cnt++] = in[1];//время выключения
                break;
            }
            case 2: {//включить звук на миди выводе
                switch(in[1]) {
                }
                out[cnt++] = (byte)0xFE;//ответ
                out[cnt++] = 2;//код
                out[cnt++] = in[1];//активность
                out[cnt++] = in[2];//канал
                break;
            }
            case 3: {//процесс набора номера
                out[cnt++] = (byte)0xFE;//ответ
                out[cnt++] = 3;//код
                out[cnt++] = in[1];//активность
                out[cnt++] = in[2];//канал
                // Copies from byte 3 until a zero byte or the end of either buffer.
                for(int i = 3; i < in.length && cnt < out.length && in[i] != 0; ++i) {
                    out[cnt++] = in[i];//возвращаем как есть
                }
                break;
            }
            case 4: {//проигрывание звука
                byte ll = (in[2] > 5 ? 1 : in[2]);
                int sz = in[3];//размер данных в блоке
                
                // The byte is signed, so 0xC8 gives -56 and falls back to 0. The check keeps new
                // String inside the array.
                if(sz < 0 || sz > in.length - 4) {
                    sz = 0;
                }
                String sound = new String(in, 4, sz);//звук
                
                out[cnt++] = (byte)0xFE;//ответ
                out[cnt++] = 4;//код
                out[cnt++] = in[1];//активность
                out[cnt++] = in[2];//канал
                break;
            }
        }
        return cnt;
    }
    
    private void debug(String s) {
        Log.log(Constants.LOG_NAME, Constants.LOG_PREFIX_SERVICE).debug(Thread.currentThread().getId() + " " + s);
    }

    private void logError(Throwable ex) {
        Log.log(Constants.LOG_NAME, Constants.LOG_PREFIX_SERVICE).error(ex, ex);
    }
}

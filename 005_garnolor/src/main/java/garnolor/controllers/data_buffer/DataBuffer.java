/*
 * Holds the latest text block under a lock on the list; each update replaces the content and
 * returns it as read back.
 */
package garnolor.controllers.data_buffer;

import java.util.LinkedList;
import java.util.Objects;

public class DataBuffer {

    private LinkedList<String> buffer = new LinkedList<>();

    private static final int MAX_BUFFER_SIZE = 500;

    public String getBuffer() {
        synchronized (buffer){
            StringBuilder sb = new StringBuilder();
            buffer.stream()
                    .filter(s -> Objects.nonNull(s))
                    .forEach(s -> sb.append(s));
            return sb.toString();
        }
    }

    /**
     * метод перезаписи буффера.
     * @return полученный буфер после записи
     * */
    public String updateBuffer(String newText){
        // Text longer than 500 characters keeps only its second half; 801 characters keep the last
        // 401, and that half may still exceed 500.
        if(newText.length() > MAX_BUFFER_SIZE){
            int pos = newText.length()/2;
            //оставляем вторую половину строки
            newText = newText.substring(pos);
        }

        // Clearing and adding inside one synchronized block means getBuffer never sees the list
        // empty between the two steps.
        synchronized (buffer){
            buffer.clear();
            buffer.add(newText);
        }
        return getBuffer();
    }

}

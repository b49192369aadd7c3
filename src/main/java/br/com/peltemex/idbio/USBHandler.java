/*
 * Joins the text chunks that arrive from the serial port into one reply, and hands it to IDBio
 * when a chunk ends in a newline or carriage return. The reply is paired with lastCommand, which
 * callers set before the device answers. Handling runs on the Looper passed to the constructor.
 */
package br.com.peltemex.idbio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import br.com.peltemex.idbio.enums.EnumMessages;

public class USBHandler extends Handler {
    /**
     * Partial reply built so far. It is reset to "" after each delivered reply and after any empty
     * chunk.
     */
    private String response = "";
    private EnumMessages lastCommand;

    protected USBHandler(Looper looper) {
        super(looper);
    }

    /**
     * Returns a copy that leaves out one byte, e.g. {1,2,3} with index 1 gives {1,3}. A null array
     * or an out-of-range index returns the input unchanged.
     */
    private static byte[] removeIndex(byte[] bytes, int index) {
        if (bytes == null || index < 0 || index >= bytes.length) {
            return bytes;
        }
        byte[] result = new byte[(bytes.length - 1)];
        System.arraycopy(bytes, 0, result, 0, index);
        System.arraycopy(bytes, index + 1, result, index, (bytes.length - index) - 1);
        return result;
    }

    public void setLastCommand(EnumMessages lastCommand) {
        this.lastCommand = lastCommand;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == USBManager.MESSAGE_FROM_SERIAL_PORT) {
            try {

                boolean isEndOfMessage = false;

                String data = new String((byte[]) msg.obj);

                // USBManager posts empty reads here before it reconnects, so any partial reply is
                // dropped.
                if (data.isEmpty()) {
                    Log.d(IDBio.TAG,"Erro ao ler o dado da porta serial. Resposta vazia");
                    response = "";
                } else {

                    // Only the final character is checked. A terminator in the middle of a chunk
                    // does not end the message, and trim also strips leading whitespace, e.g.
                    // "OK\r\n" adds "OK".
                    char c = data.charAt(data.length() - 1);
                    if (c == '\n' || c == '\r') {
                        isEndOfMessage = true;
                        data = data.trim();
                    }

                    response = response.concat(data);

                }

                if (isEndOfMessage) {
                    IDBio.getInstance().receiveMessage(lastCommand, response);
                    response = "";
                }


            } catch (Exception e) {
                Log.d(IDBio.TAG, "Erro ao ler o dado da porta serial");
                e.printStackTrace();
            }
        }
    }
}

package br.com.peltemex.idbio.communication;

import android.util.Log;

import br.com.peltemex.idbio.IDBio;
import br.com.peltemex.idbio.enums.EnumMessages;
import br.com.peltemex.idbio.enums.EnumStatus;

/**
 * Holds the app callbacks. Exceptions thrown by a listener are caught and logged so they stay out
 * of the receive path.
 */
public class DeviceListeners extends SendController {
    private IDDeviceListeners.OnChangeConnectionListener onChangeConnection;
    private IDDeviceListeners.OnMessageWait onMessageWait;

    public IDDeviceListeners.OnChangeConnectionListener getOnChangeConnection() {
        return onChangeConnection;
    }

    public void setOnChangeConnection(IDDeviceListeners.OnChangeConnectionListener onChangeConnection) {
        this.onChangeConnection = onChangeConnection;
    }

    public IDDeviceListeners.OnMessageWait getOnMessageWaitListener() {
        return onMessageWait;
    }

    public void setOnMessageWaitListener(IDDeviceListeners.OnMessageWait onMessageWait) {
        this.onMessageWait = onMessageWait;
    }

    protected void sendOnChangeConnection(EnumStatus status) {
        if (onChangeConnection != null) {
            try {
                onChangeConnection.status(status);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(IDBio.TAG, "OnChangeConnectionListener not called");
            }
        }
    }

    private void sendOnMessageWaitListener(String response) {
        if (onMessageWait != null) {
            try {
                onMessageWait.complete(response);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(IDBio.TAG, "OnMessageWaitListener not called");
            }
        }
    }

    /**
     * Processa o tipo de mensagem recebida e envia para a interface de callback
     *
     * @param sendMessage Ultima mensagem enviada à interface
     * @param response    Mensagem recebida da iDBio
     */
    protected void receiveMessage(EnumMessages sendMessage, String response) {
        // With no command recorded, the response is dropped and the processing flag is left as it
        // was.
        if (sendMessage == null) {
            return;
        }

        // Libera para enviar a mensagem antes que a resposta acorde quem pode enviar a próxima
        IDBio.getInstance().setProcessing(false);

        // Only MESSAGE_RECEIVE responses reach the wait listener. Any other command just ends
        // processing.
        if (sendMessage.equals(EnumMessages.MESSAGE_RECEIVE)) {
            sendOnMessageWaitListener(response);
        }
    }

}

/*
 * Callbacks for connection status changes and for one awaited reply string.
 */
package br.com.peltemex.idbio.communication;

import br.com.peltemex.idbio.enums.EnumStatus;

public interface IDDeviceListeners {

    interface OnChangeConnectionListener {
        void status(EnumStatus status);
    }

    interface OnMessageWait {
        void complete(String response);
    }
}

// Replacement of com.felhr.usbserial (the UsbSerial library): the serial port's settings and read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    // Line settings as a CDC line coding carries them; flow control is off only.
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}

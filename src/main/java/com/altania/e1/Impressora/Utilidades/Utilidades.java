/*
 * Recognises supported USB printers by checking a device's vendor and product id against
 * dsImpressora's table. A supported printer must also have a printer-class interface.
 * isAltaniaPrinter tries each model through isCurrentPrinter, which finds the model's entry by
 * name with getPrinterInfo.
 */
package com.altania.e1.Impressora.Utilidades;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.altania.e1.Impressora.Config.dsImpressora;

public class Utilidades {
    /** O modelo do dispositivo, ou null quando não é uma impressora suportada. */
    public static String isAltaniaPrinter(UsbDevice device) {
        for (dsImpressora.infoHW info : dsImpressora.MODELOS_USB) {
            if (isCurrentPrinter(device, info.modelo)) return info.modelo;
        }
        return null;
    }

    public static dsImpressora.infoHW getPrinterInfo(String modelo) {
        for (dsImpressora.infoHW info : dsImpressora.MODELOS_USB) {
            if (info.modelo.equals(modelo)) return info;
        }
        return null;
    }

    /** Tem uma interface da classe impressora USB. */
    public static boolean isPrinter(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        }
        return false;
    }

    public static boolean isCurrentPrinter(UsbDevice device, String modelo) {
        dsImpressora.infoHW info = getPrinterInfo(modelo);
        // The device is rejected when it is null, when the model name is not in the table, or when
        // the ids match but it has no printer-class interface.
        return device != null && info != null && device.getVendorId() == info.VID
                && device.getProductId() == info.PID && isPrinter(device);
    }
}

/*
 * Wraps one serial port for a Flutter method channel. Opening a device path stores the port and
 * its two streams, and the write, read and close methods work through that shared state, replying
 * with an error if no port was opened. Port listing is separate and scans device nodes under /dev.
 * Replies go through the given result on the calling thread.
 */
package com.example.pre_touch;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortHandler {

    /**
     * Replaced on each successful open; the two streams below come from it.
     */
    private SerialPort serialPort;
    private FileOutputStream fileOutputStream;
    private FileInputStream fileInputStream;

    // Abre a porta serial
    public void openSerialPort(String devicePath, int baudRate, int flags, MethodChannel.Result result) {
        try {
            File device = new File(devicePath);
            SerialPort anterior = serialPort;
            // If the constructor throws, serialPort and both streams still refer to the previous
            // port, which stays open.
            serialPort = new SerialPort(device, baudRate, flags);
            // The casts require the port to hand out file streams.
            fileInputStream = (FileInputStream) serialPort.getInputStream();
            fileOutputStream = (FileOutputStream) serialPort.getOutputStream();
            // The port open before is closed once the new one has opened.
            if (anterior != null) anterior.close();

            result.success("Serial port opened successfully");
        } catch (SecurityException e) {
            result.error("ERROR", "SecurityException: " + e.getMessage(), null);
        } catch (IOException e) {
            result.error("ERROR", "IOException: " + e.getMessage(), null);
        }
    }

    // Escreve dados na porta serial
    public void writeData(String data, MethodChannel.Result result) {
        try {
            if (fileOutputStream != null) {
                // getBytes encodes with the platform default charset, and the flush follows every
                // write.
                fileOutputStream.write(data.getBytes());
                fileOutputStream.flush();
                result.success("Data written successfully");
            } else {
                result.error("ERROR", "Serial port not open", null);
            }
        } catch (IOException e) {
            result.error("ERROR", "Failed to write data: " + e.getMessage(), null);
        }
    }

    // Lê dados da porta serial
    public void readData(MethodChannel.Result result) {
        if (fileInputStream == null) {
            result.error("ERROR", "Serial port not open", null);
            return;
        }
        try {
            // Sizes the buffer to the bytes already available, so the read does not wait for more;
            // with nothing pending, the reply is an empty string decoded with the default charset.
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            String data = new String(buffer);
            result.success(data);
        } catch (IOException e) {
            result.error("ERROR", "Failed to read data: " + e.getMessage(), null);
        }
    }

    // Fecha a porta serial
    public void closeSerialPort(MethodChannel.Result result) {
        try {
            if (serialPort != null) {
                // The field and both streams keep their references after closing.
                serialPort.close();
                result.success("Serial port closed successfully");
            } else {
                result.error("ERROR", "Serial port not open", null);
            }
        } catch (Exception e) {
            result.error("ERROR", "Failed to close serial port: " + e.getMessage(), null);
        }
    }

    // Lista as portas disponíveis
    public void listAvailablePorts(MethodChannel.Result result) {
        try {
            File devDir = new File("/dev");
            File[] ttyFiles = devDir.listFiles();
            List<String> availablePorts = new ArrayList<>();

            if (ttyFiles != null) {
                for (File file : ttyFiles) {
                    // Collects absolute paths of /dev entries whose names start with tty; a null
                    // listing gives an empty list.
                    if (file.getName().startsWith("tty") || file.getName().startsWith("ttyUSB")) {
                        availablePorts.add(file.getAbsolutePath());
                    }
                }
            }
            result.success(availablePorts);
        } catch (Exception e) {
            result.error("ERROR", "Failed to list available ports: " + e.getMessage(), null);
        }
    }
}

/*
 * Opens a serial device node as one input and one output file stream, then runs the stty command
 * to set its baud rate and raw, no-echo mode. If stty fails, both streams are closed and the
 * constructor throws, so a constructed object always holds two open streams.
 */
package com.example.pre_touch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    // flags: the open flags of the classic class, which Java's file streams cannot take
    public SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        // Only an existing node is checked for permissions; a missing one passes here and
        // FileInputStream then throws FileNotFoundException, an IOException.
        if (device.exists() && (!device.canRead() || !device.canWrite())) {
            throw new SecurityException("Sem permissão de leitura/escrita em " + device.getAbsolutePath());
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device, true); // sem truncar, como o O_RDWR da classe clássica
        // Stderr is merged into stdout so the same text read below carries any error message from
        // stty.
        Process stty = new ProcessBuilder("stty", "-F", device.getAbsolutePath(), String.valueOf(baudRate), "raw", "-echo")
                .redirectErrorStream(true).start();
        // Reads until stty closes its output, so the process is finished or finishing before its
        // exit code is waited on.
        String output = new String(stty.getInputStream().readAllBytes()).trim();
        // On a non-zero exit the streams opened above are released before throwing, with stty's
        // own output as the message.
        if (stty.onExit().join().exitValue() != 0) {
            close();
            throw new IOException(output);
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() throws IOException {
        mFileInputStream.close();
        mFileOutputStream.close();
    }
}

/*
 * Bridges a serial port, named by the first program argument, to a single-connection TCP ComBus
 * server on port 12345. One thread moves bytes from the TCP side to the port one at a time, and
 * another moves whatever the port has buffered to the TCP side. Each thread prints the bytes in
 * hex with a direction label. Both threads loop without end, while main only opens the port,
 * starts them and sleeps.
 */
package se.obvano.jfs.sandbox.trash;

import java.io.File;
import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;

import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.combus.TCPIPSingleConnectionComBusServer;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.text.Text;

public final class Test1 {

    public static void main(String[] args) throws SerialPortException, IOException {
        // args[0] is required; with no arguments this line throws before anything is opened.
        final SerialPort serialPort = new SerialPort(args[0]);

        if (serialPort.openPort())
        {
            final TCPIPSingleConnectionComBusServer server = new TCPIPSingleConnectionComBusServer("Test", 12345,
                    ComBusType.GENERIC_SERIAL, CDLProtocol.UNDEFINED, 100, new File("."), 0);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Because the buffer holds one byte, each successful read carries exactly that
                    // byte, so writing the whole buffer sends only what was read.
                    byte[] buffer = new byte[1];
                    while (true) {
                        try {
                            int size = server.read(buffer, 100);
                            if (size > 0) {
                                System.out.println("To port->" +  Text.bytesToHex(buffer, false));
                                serialPort.writeBytes(buffer);
                            }
                        } catch (IOException e) {
                            // Errors are printed and the loop carries on, so a failed read or
                            // write costs one pass, not the bridge.
                            e.printStackTrace();
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            byte[] buffer = serialPort.readBytes();
                            // readBytes() with no count returns null when nothing is waiting, and
                            // such a poll is skipped.
                            if (buffer != null) {
                                System.out.println("To com ->" +  Text.bytesToHex(buffer, false));
                                server.write(buffer);
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            try {
                Thread.sleep(60 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else
        {
            System.out.println("Failed to open serial port");
        }
    }
}

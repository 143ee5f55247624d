/*
 * Closes readers, writers and sockets from finally blocks, skipping null arguments and printing
 * instead of rethrowing any IOException, so cleanup never disturbs the result already posted.
 */
package net.lorvira.SecuwaySSLU.ssl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class SocketCloser {

    public static void closeQuietly(BufferedReader bufferedReader) {
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeQuietly(OutputStreamWriter osw) {
        if (osw != null) {
            try {
                osw.close();
            } catch (IOException e) {
                // informative, but do not raise.
                e.printStackTrace();
            }
        }
    }

    public static void closeQuietly(Socket s) {
        // Sends close signal to terminate socket connection.
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An SSLSocket argument binds to this overload at compile time; its body does the same as the
     * Socket one.
     */
    public static void closeQuietly(SSLSocket s) {
        // Sends close signal to terminate socket connection.
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

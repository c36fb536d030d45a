package shell.process.stream;

import com.ixravio.ion.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and discards the error stream of a process, so the process cannot block on a full pipe
 * while its caller reads the output stream. Run it on its own thread; it ends at end of stream.
 */
public class ProcessStreamDrainer implements Runnable {

    private static final String TAG = ProcessStreamDrainer.class.getSimpleName();

    private final Process process;

    public ProcessStreamDrainer(Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try (InputStream errorStream = process.getErrorStream()) {
            while (errorStream.read(buffer) != -1) {
                // discard
            }
        } catch (IOException e) {
            Logger.w(TAG, "Could not drain the process error stream", e);
        }
    }
}

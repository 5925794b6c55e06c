package storage;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a file so that it is either fully replaced or left as it was: the data goes to a side
 * file that takes the file's place only on commit (android.util.AtomicFile).
 */
public class SafeFileWriter {

    private final AtomicFile mFile;

    public SafeFileWriter(File file) {
        mFile = new AtomicFile(file);
    }

    public FileOutputStream open() throws IOException {
        return mFile.startWrite();
    }

    public void commit(FileOutputStream stream) {
        mFile.finishWrite(stream);
    }

    /** Drops what was written; a null stream is ignored. */
    public void abort(FileOutputStream stream) {
        mFile.failWrite(stream);
    }
}

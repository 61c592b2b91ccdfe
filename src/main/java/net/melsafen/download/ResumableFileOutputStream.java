/*
 * OutputStream that writes into a file through a RandomAccessFile opened in "rws" mode, so each
 * write is synced to storage. Writing starts at the file's last full 10240-byte boundary, not its
 * end: a 25000-byte file resumes at 2 * 10240 = 20480, overwriting the partial tail.
 */
package net.melsafen.download;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class ResumableFileOutputStream extends OutputStream {
    
    private RandomAccessFile raf;

    public ResumableFileOutputStream(File file) throws IOException {
        super();
        raf = new RandomAccessFile(file, "rws");
        // resume at the last complete 10240-byte chunk
        raf.seek((file.length() / 10240L) * 10240L);
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }

    @Override
    public void write(int b) throws IOException {
        raf.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        raf.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        raf.write(b, off, len);
    }

}

/*
 * Provides a byte pipe whose reader side owns a fixed circular buffer that a connected
 * PipedOutputStream fills. Read and write positions are paired with lap counters, so equal
 * positions can mean either empty (same laps) or full (writer one lap ahead). Reads block on the
 * buffer's monitor until data arrives, the pipe is closed, or an optional timeout passes, and they
 * wake waiting threads after consuming space. The state fields are package-private, so the output
 * side in the same package can reach them.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class PipedInputStream extends InputStream {
    private static final String MSG_UNCONNECTED_PIPE = ResourceDictionary.getMessage("inputPipeUnconnected",PipedInputStream.class);
    private static final String MSG_PIPE_ALREADY_CONNECTED = ResourceDictionary.getMessage("inputPipeAlreadyConnected",PipedInputStream.class);
    private static final String MSG_READ_TIMED_OUT = ResourceDictionary.getMessage("inputPipeReadTimedOut",PipedInputStream.class);
    static final int DEFAULT_BUFFER_SIZE = 1024;
    byte[] _buffer;
    boolean _closed = false;
    /**
     * The lap counters increase each time the matching position wraps from the end of the buffer
     * back to zero.
     */
    int _readLaps = 0;
    int _readPosition = 0;
    PipedOutputStream _source;
    int _writeLaps = 0;
    int _writePosition = 0;
    byte[] _oneByte = new byte[1];
    /**
     * A negative value makes a starved read wait without limit.
     */
    private long _timeout = -1;
    public PipedInputStream(long timeout) throws IOException {
        this(null,timeout);
    }
    public PipedInputStream(PipedOutputStream source,long timeout) throws IOException {
          this(source,DEFAULT_BUFFER_SIZE,timeout);
    }
    public PipedInputStream(PipedOutputStream source, int bufferSize, long timeout) throws IOException {
        if (source != null) {
            // connect also sets the source's _sink back to this stream, and a second connect
            // fails.
            connect(source);
        }
        _buffer = new byte[bufferSize];
        _timeout = timeout;
    }
    public int available() throws IOException {
        // A buffer of 1024 with write position 100 and read position 900 gives 1024 - 900 + 100 =
        // 224 bytes. With equal positions the result is the full length if the writer is a lap
        // ahead, else 0.
        return (_writePosition > _readPosition ? _writePosition - _readPosition : (_writePosition < _readPosition ? _buffer.length - _readPosition + _writePosition : (_writeLaps > _readLaps ? _buffer.length : 0)));
    }
    public void close() throws IOException {
        if (_source == null) throw new IOException(MSG_UNCONNECTED_PIPE);
        synchronized (_buffer) {
            // Readers drain any bytes still buffered and then get -1 once the buffer is empty.
            _closed = true;
            _buffer.notifyAll();
        }
    }
    public void connect(PipedOutputStream source) throws IOException {
        if (_source != null) throw new IOException(MSG_PIPE_ALREADY_CONNECTED);
        _source = source;
        source._sink = this;
    }
    protected void finalize() throws Throwable {
        close();
    }
    public void mark(int readLimit) {
    }
    public boolean markSupported() {
        return false;
    }
    public int read() throws IOException {
        int result = read(_oneByte);
        // Masking gives 0 to 255, so a 0xFF byte is not confused with the -1 end marker.
        return (result == -1 ? -1 : _oneByte[0] & 0xFF);
    }
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    public int read(byte[] b, int off, int len) throws IOException {
        if (_source == null) throw new IOException(MSG_UNCONNECTED_PIPE);
        synchronized (_buffer) {
            int totalAmountRead = 0;
            // The loop keeps going until len bytes are copied, so a call blocks for the whole
            // request unless the pipe closes or a timeout ends it. A len of 0 returns 0 at once.
            while (len != 0) {
                // Are we starved for data?
                if ((_writePosition == _readPosition) && (_writeLaps == _readLaps)) {
                    // Okay, it could be we have reached end of stream
                    if (_closed) {
                        return (totalAmountRead == 0 ? -1 : totalAmountRead);
                    } else {
                        // or maybe we are temporarily starved for data
                        try {
                            if (_timeout < 0) {
                                _buffer.wait();
                            } else {
                                _buffer.wait(_timeout);
                                // the timeout passed and brought nothing: the read ends
                                if ((_writePosition == _readPosition) && (_writeLaps == _readLaps) && !_closed) {
                                    // Bytes already copied are returned rather than lost, and the
                                    // timeout exception comes only when nothing was read.
                                    if (totalAmountRead > 0) return totalAmountRead;
                                    throw new InterruptedIOException(MSG_READ_TIMED_OUT);
                                }
                            }
                        }
                        catch (InterruptedException e) {
                            // Only the interrupt's message is kept in the IOException.
                            throw new IOException(e.getMessage());
                        }
                    }
                } else {
                    // A data run exists -- either a switchback or a straight run where _writePosition is the length of available data
                    int amount = Math.min(len, (_writePosition > _readPosition ? _writePosition : _buffer.length) - _readPosition);
                    System.arraycopy(_buffer,_readPosition,b,off,amount);
                    _readPosition += amount;
                    if (_readPosition == _buffer.length) {
                        _readPosition = 0;
                        ++_readLaps;
                        // A writer waiting for space is woken as soon as the wrap frees the
                        // buffer's tail.
                        _buffer.notifyAll(); // we just freed almost an entire buffer's worth of space
                    }
                    off += amount;
                    len -= amount;
                    totalAmountRead += amount;
                }
            }
            // This wakes any writer waiting for the space this read just freed.
            _buffer.notifyAll();
            return totalAmountRead;
        }
    }
}

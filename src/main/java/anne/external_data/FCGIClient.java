/*
 * Speaks the client side of the FastCGI record protocol over one TCP socket. The constructor
 * connects right away, and request then sends records in a fixed order: BEGIN_REQUEST, one PARAMS
 * record per non-null parameter, an empty PARAMS record, the body as STDIN records, and finally an
 * empty STDIN record. Each outgoing record is built in a byte buffer, starting with
 * writeRecordHeader, and sendRecord writes and flushes it. The returned FCGIResponseInputStream
 * reads from the same socket and hands back only STDOUT content for its request id, stopping at
 * END_REQUEST.
 */
package anne.external_data;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FCGIClient implements Closeable {
    private Socket socket;
    private String host;
    private int port;
    private int timeout;
    private boolean requestSent;


    // FastCGI Protocol Constants
    private static int requestCounter = 0;
    /**
     * Version byte written first in every header; the constants below are record type codes placed
     * in header byte 1 and matched again by the response reader.
     */
    private static final int VERSION_1 = 1;
    private static final int BEGIN_REQUEST = 1;

    private static final int END_REQUEST = 3;
    private static final int PARAMS = 4;
    private static final int STDIN = 5;
    private static final int STDOUT = 6;
    private static final int STDERR = 7;

    public FCGIClient(String host, int port) throws IOException {
        // Uses a default read timeout of 30000 milliseconds.
        this(host, port, 30000);
    }

    public FCGIClient(String host, int port, int timeout) throws IOException {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        // Connecting here means an unreachable host fails the constructor itself, not the first
        // request.
        this.connect();
    }

    private void connect() throws IOException {
        this.socket = new Socket(host, port);
        // The timeout applies to every blocking read on this socket, including the reads done by
        // the response stream.
        this.socket.setSoTimeout(timeout);
    }

    /**
     * Make a FastCGI request
     *
     * @param params   Request parameters
     * @param postData POST data as InputStream (pass null for GET requests)
     * @return Response as InputStream
     * @throws IOException if communication fails
     */
    public InputStream request(Map<String, String> params, InputStream postData) throws IOException {
        // Ensure connection is still alive
        if (socket == null || socket.isClosed() || !socket.isConnected() || requestSent) {
            // Reconnects with the host, port and timeout kept from construction.
            close();
            connect();
        }
        requestSent = true;

        // The counter wraps within 1..65535, so the first request gets id 1, id 0 is never used,
        // and the result always fits the two id bytes of the header.
        requestCounter = requestCounter % 65535 + 1;
        int requestId = requestCounter;

        // Send BEGIN_REQUEST record
        ByteArrayOutputStream beginRequest = new ByteArrayOutputStream();
        // A content length of 8 matches the eight role, flag and reserved bytes written below.
        writeRecordHeader(beginRequest, BEGIN_REQUEST, requestId, 8);
        beginRequest.write(0);      // role (high byte)
        beginRequest.write(1);      // role (low byte) = FCGI_RESPONDER
        beginRequest.write(0);      // flags (not keep-alive)
        beginRequest.write(0);      // reserved
        beginRequest.write(0);      // reserved
        beginRequest.write(0);      // reserved
        beginRequest.write(0);      // reserved
        beginRequest.write(0);      // reserved
        sendRecord(beginRequest.toByteArray());

        // Send PARAMS records
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are dropped here, so each remaining pair becomes its own PARAMS record.
            if (entry.getValue() == null) continue;
            sendNameValuePair(requestId, entry.getKey(), entry.getValue());
        }
        // A zero-length PARAMS record closes the parameter stream.
        sendEmptyRecord(requestId, PARAMS);

        // Send STDIN data (POST body)
        // If postData is null or empty, we still must send the STDIN stream
        // to terminate it and signal the server to start processing.
        if (postData != null) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Each chunk of at most 8192 bytes becomes one STDIN record, which keeps it within the
            // 16-bit content length; the loop stops when read returns 0 or -1.
            while ((bytesRead = postData.read(buffer)) > 0) {
                sendStreamData(requestId, STDIN, buffer, bytesRead);
            }
        }
        sendEmptyRecord(requestId, STDIN);

        // Return response stream
        return new FCGIResponseInputStream(socket.getInputStream(), requestId);
    }

    /**
     * Example: name "A" with a 200-byte value encodes as 0x01, then 0x80 0x00 0x00 0xC8, then the
     * 201 bytes, giving a content length of 206.
     */
    private void sendNameValuePair(int requestId, String name, String value) throws IOException {
        if (value == null) return;

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // Encode name length
        encodeLength(data, nameBytes.length);
        // Encode value length
        encodeLength(data, valueBytes.length);
        // Write name and value
        data.write(nameBytes);
        data.write(valueBytes);

        ByteArrayOutputStream record = new ByteArrayOutputStream();
        writeRecordHeader(record, PARAMS, requestId, data.size());
        record.write(data.toByteArray());
        sendRecord(record.toByteArray());
    }

    /**
     * Lengths under 128 take one byte; larger ones take four big-endian bytes with the top bit
     * set. For example, 300 becomes 0x80 0x00 0x01 0x2C.
     */
    private void encodeLength(ByteArrayOutputStream out, int length) throws IOException {
        if (length < 128) {
            out.write(length);
        } else {
            out.write((length >> 24) | 0x80);
            out.write((length >> 16) & 0xFF);
            out.write((length >> 8) & 0xFF);
            out.write(length & 0xFF);
        }
    }

    private void sendStreamData(int requestId, int type, byte[] data, int length) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        writeRecordHeader(record, type, requestId, length);
        // Copies only the first length bytes, so bytes left in the shared read buffer from an
        // earlier, longer read are not sent.
        record.write(data, 0, length);
        sendRecord(record.toByteArray());
    }

    private void sendEmptyRecord(int requestId, int type) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        writeRecordHeader(record, type, requestId, 0);
        sendRecord(record.toByteArray());
    }

    /**
     * Always eight bytes with padding 0, so the content starts right after the header.
     */
    private void writeRecordHeader(ByteArrayOutputStream out, int type, int requestId, int contentLength) {
        out.write(VERSION_1);                           // version
        out.write(type);                                 // type
        out.write((requestId >> 8) & 0xFF);             // requestId high
        out.write(requestId & 0xFF);                    // requestId low
        out.write((contentLength >> 8) & 0xFF);         // contentLength high
        out.write(contentLength & 0xFF);                // contentLength low
        out.write(0);                                    // paddingLength
        out.write(0);                                    // reserved
    }

    private void sendRecord(byte[] record) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(record);
        // Flushing after each record hands it to the socket at once instead of leaving it in a
        // stream buffer.
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // The guard makes a second close call do nothing.
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

    // Custom InputStream to handle FCGI response protocol
    private static class FCGIResponseInputStream extends InputStream {
        /**
         * Raw socket input that is shared with the client; the stream reads whole records from it
         * one at a time.
         */
        private InputStream socketIn;
        private int requestId;
        /**
         * Holds STDOUT content that has been read from the socket but not yet returned to the
         * caller.
         */
        private ByteArrayOutputStream buffer;
        /**
         * Set when the socket reaches end of stream or END_REQUEST arrives; endReceived is set
         * only for END_REQUEST.
         */
        private boolean streamClosed;
        private boolean endReceived;

        public FCGIResponseInputStream(InputStream socketIn, int requestId) {
            this.socketIn = socketIn;
            this.requestId = requestId;
            this.buffer = new ByteArrayOutputStream();
            this.streamClosed = false;
            this.endReceived = false;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int count = read(b, 0, 1);
            // The mask maps the signed byte to 0..255, so a data byte 0xFF comes back as 255
            // rather than looking like end of stream.
            return count > 0 ? b[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (endReceived && buffer.size() == 0) {
                return -1;
            }

            // The socket is read only once the buffer is drained, so bytes already buffered are
            // returned first.
            if (buffer.size() == 0 && !streamClosed) {
                readNextRecord();
            }

            byte[] data = buffer.toByteArray();
            int available = data.length;

            // Still empty after a refill means the socket ended, or END_REQUEST came with no
            // further output.
            if (available == 0) {
                return -1;
            }

            // Example: with 100 buffered bytes and len 30, it copies 30, resets the buffer and
            // writes back the other 70.
            int toRead = Math.min(len, available);
            System.arraycopy(data, 0, b, off, toRead);

            // Remove consumed bytes from buffer
            buffer.reset();
            if (toRead < available) {
                buffer.write(data, toRead, available - toRead);
            }

            return toRead;
        }

        private void readNextRecord() throws IOException {
            // Keeps reading until some STDOUT content is buffered or the stream closes, because
            // STDERR records and records for other ids add nothing to the buffer.
            while (buffer.size() == 0 && !streamClosed) {
                byte[] header = new byte[8];
                int bytesRead = 0;
                // A socket read can return fewer bytes than asked for, so this loops until all
                // eight header bytes are in.
                while (bytesRead < 8) {
                    int count = socketIn.read(header, bytesRead, 8 - bytesRead);
                    if (count == -1) {
                        streamClosed = true;
                        return;
                    }
                    bytesRead += count;
                }

                // Byte positions follow the layout that writeRecordHeader produces: type in byte
                // 1, id in bytes 2 and 3, content length in bytes 4 and 5, padding in byte 6.
                int type = header[1] & 0xFF;
                int reqId = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                int contentLength = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                int paddingLength = header[6] & 0xFF;

                // Read content
                byte[] content = new byte[contentLength];
                bytesRead = 0;
                while (bytesRead < contentLength) {
                    int count = socketIn.read(content, bytesRead, contentLength - bytesRead);
                    if (count == -1) {
                        streamClosed = true;
                        return;
                    }
                    bytesRead += count;
                }

                // Skip padding
                if (paddingLength > 0) {
                    socketIn.skip(paddingLength);
                }

                // Process record based on type and requestId
                if (reqId == requestId) {
                    switch (type) {
                        case STDOUT:
                            buffer.write(content);
                            break;
                        case STDERR:
                            // Log stderr output but don't include in response
                            System.err.write(content);
                            System.err.flush();
                            break;
                        // The END_REQUEST body is not examined; receiving the record only ends the
                        // stream.
                        case END_REQUEST:
                            endReceived = true;
                            streamClosed = true;
                            break;
                    }
                }
            }
        }
    }
}

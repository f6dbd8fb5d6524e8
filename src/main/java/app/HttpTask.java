/*
 * Runs one HTTP request on a worker thread and keeps the response bytes for the caller to take. A
 * caller may build a multipart form body with addField, addFile and endMultipart, then sets the
 * URL and calls startThread or startAsync. The run method sends a POST when a body exists and a
 * GET otherwise. It tries HttpConnection first, and when that yields nothing and the status was
 * not 404, it sends a hand-written request over the socket object. A failed attempt can retry
 * against another HostPool host, up to the pool's host count. The caller polls isFinished and then
 * calls takeResponse, while cancel, finish and the volatile flags coordinate the threads and
 * static counters total bytes across every task.
 */
package app;

import app.galaxy.GalaxyCanvas;
import app.galaxy.Loader;
import app.galaxy.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

import lib.Connector;

public final class HttpTask implements Runnable {
    
    /**
     * Line separator for the hand-built socket requests; initStatics sets it to CRLF, which HTTP
     * needs between header lines and before the body.
     */
    public static String NEW_LINE;
    
    /**
     * Running total over all tasks, increased by the form body size and by the bytes the socket
     * reports written; nothing in this class resets it.
     */
    public static int bytesSent;
    
    /**
     * Running total of response bytes over all tasks, added only when a response is non-null.
     */
    public static int bytesReceived;
    
    public static String baseUrl;
    
    /**
     * Last value computed by addRandomParam; being static, it is shared by every task.
     */
    public static int randSuffix;
    
    /**
     * Upper bound on the bytes requested per read call when the response length is known;
     * initStatics sets 64.
     */
    public static int chunkSize;

    /**
     * When true, run moves the request to the fixed backup host and does not retry on failure.
     */
    private boolean fallback;

    /**
     * Volatile because the worker sets it while other threads poll it through isFinished.
     */
    private volatile boolean finished;

    /**
     * Volatile flag polled inside the read loops and after socket reads; once set, any data read
     * so far is discarded. finish clears it again.
     */
    private volatile boolean cancelled;

    /**
     * Set by addRandomParam when the URL carried a "?rand=" query; httpGet then adds the p2
     * header.
     */
    private boolean hasRandParam;

    /**
     * Reset to 0 when HttpConnection returns data, and increased once per socket attempt.
     */
    private int failCount;

    private int runCount;

    /**
     * Outcome of the last attempt: 0 after a successful read, the HTTP status when it was not 200,
     * 1 after an exception or an empty socket read, and -1 when the socket could not open. run
     * skips the socket fallback only on 404.
     */
    private int responseCode;

    private String url;

    /**
     * Failed attempts in the current run; startThread resets it, and run uses it both to choose
     * another pool host and to stop once it exceeds the host count.
     */
    private int retries;

    private byte[] response;

    /**
     * Multipart body under construction; null means run sends a GET instead of a POST. run,
     * sendBody and cancel clear it.
     */
    private ByteArrayOutputStream body;

    /**
     * Socket connection of the fallback path, kept in a field so cancel can abort a blocking read
     * from another thread.
     */
    private AchievementData socket;

    private lib.Thread worker;

    /**
     * When false, run skips HttpConnection and goes straight to the socket path.
     */
    private boolean httpFirst;

    /**
     * Set by startMultipart and used in every part separator and in the Content-Type header, so it
     * belongs to the body currently being built.
     */
    private String boundary = null;

    private Loader loader;

    public HttpTask() {
    }
    
    public final String getUrl() {
        return url;
    }
    
    public final void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * A task built this way runs the loader instead of a network request on its first run; run
     * then drops the loader, so a later run requests the URL.
     */
    public final void initWithUrl(String url) {
        this.loader = new Loader(this);
        this.url = url;
    }
    
    public final void setKind(int kind) {
    }
    
    public final void setFallback(boolean fallback) {
        this.fallback = fallback;
    }
    
    public final lib.Thread startAsync() {
        return startThread(true);
    }
    
    /**
     * Each call starts a new thread on this task and resets retries and finished; the thread is
     * also kept in worker until finish or cancel clears it.
     */
    public final lib.Thread startThread(final boolean httpFirst) {
        retries = 0;
        finished = false;
        ++runCount;
        this.httpFirst = httpFirst;
        worker = new lib.Thread(this);
        worker.start();
        return worker;
    }
    
    public final boolean isFinished() {
        return finished;
    }
    
    /**
     * Hands the response to the caller and clears it, so a second call returns null until another
     * run stores data.
     */
    public final byte[] takeResponse() {
        final byte[] response = this.response;
        this.response = null;
        return response;
    }
    
    /**
     * Sends the current body as a POST on the calling thread, without the host switching or socket
     * fallback of run; the body must already exist, and it is cleared afterwards.
     */
    public final void sendBody() {
        try {
            response = httpPost(url, body.toByteArray());
            if (response != null) {
                bytesReceived += response.length;
            }
        } catch (Exception e) {
            response = null;
        }
        body = null;
    }

    private static String replaceHost(final String url, final String newHost) {
        final int pathStart = url.indexOf("/", 7 + 1);
        return new StringBuffer("http://").append(newHost).append(
                url.substring(pathStart)).toString();
    }
    
    public static void setBaseUrl(final String baseUrl) {
        HttpTask.baseUrl = baseUrl;
    }
    
    /**
     * Marks completion for pollers and clears cancelled, so the flag does not carry into the next
     * run.
     */
    private void finish() {
        finished = true;
        worker = null;
        cancelled = false;
    }

    /**
     * A single pass normally ends the loop with finish and return; the loop repeats only when an
     * exception occurs and another pool host is left to try.
     */
    public final void run() {
        while (true) {
            responseCode = 0;
            try {
                // A URL ending in "rms" makes no request: the task clears the ResourceManager
                // cache and finishes.
                if (url != null && url.endsWith("rms")) {
                    ResourceManager.clearCache();
                    finish();
                    return;
                }
                if (loader != null) {
                    body = null;
                    loader.load();
                    loader = null;
                    finish();
                    return;
                }
                if (fallback) {
                    url = replaceHost(url, "backup-host.example");
                } else if (HostPool.isAvailable() && retries > 0) {
                    // on a retry, switch the request to another host of the pool
                    String nextUrl = url;
                    String currentHost = HostPool.getHost(0);
                    int start = 7;
                    String urlHost = nextUrl.substring(start,
                            nextUrl.indexOf("/", start + 1));
                    if (currentHost.equals(urlHost)) {
                        if (HostPool.getHostCount() != 1) {
                            String nextHost = HostPool.getHost(1);
                            HostPool.rotate();
                            nextUrl = replaceHost(nextUrl, nextHost);
                        } else {
                            nextUrl = null;
                        }
                    } else {
                        HostPool.rotate();
                        nextUrl = replaceHost(nextUrl, currentHost);
                    }
                    url = nextUrl;
                }
                if (url != null) {
                    String current = url;
                    if (baseUrl == null || baseUrl.length() == 0) {
                        url = current;
                    } else {
                        url = new StringBuffer().append(baseUrl).append(
                                current.substring(7)).toString();
                    }
                    if (body != null) {
                        try {
                            bytesSent += body.size();
                            if (httpFirst) {
                                response = httpPost(url, body.toByteArray());
                                if (response != null) {
                                    failCount = 0;
                                }
                            } else {
                                response = null;
                            }
                            // The socket path runs only when HttpConnection produced nothing or
                            // was skipped because httpFirst is false, the status was not 404 and
                            // the task is not cancelled.
                            if (responseCode != HttpConnection.HTTP_NOT_FOUND && response == null && !cancelled) {
                                String target = url;
                                byte[] payload = body.toByteArray();
                                String port = "121";
                                // Dropping the seven-character scheme leaves the host followed by
                                // the path, and the host ends at the first slash.
                                if (target.startsWith("http")) {
                                    target = target.substring(7);
                                }
                                
                                int slash = target.indexOf("/");
                                
                                String host = target.substring(0, slash);
                                String path = target.substring(slash);
                                Midlet.sout(new StringBuffer(
                                        "POST via socket, host: ")
                                        .append(host).append(", url: ")
                                        .append(path).toString());
                                responseCode = 0;
                                // A new socket object is made for each attempt, with UTF-8 text
                                // encoding, and opened on the port string 121.
                                socket = new AchievementData("UTF-8",
                                        1024);
                                socket.open(host, port);
                                if (socket.isOpen()) {
                                    // The request carries the same custom headers as httpPost,
                                    // plus the multipart boundary and the exact payload length;
                                    // the empty line after the headers separates them from the
                                    // body.
                                    String request = new StringBuffer()
                                            .append("POST ")
                                            .append(path)
                                            .append(" HTTP/1.1")
                                            .append(NEW_LINE)
                                            .append("Host: ")
                                            .append(host)
                                            .append(NEW_LINE)
                                            .append("KBversion: 126")
                                            .append(NEW_LINE)
                                            .append("Connection: close")
                                            .append(NEW_LINE)
                                            .append("w: ")
                                            .append(GalaxyCanvas.screenWidth)
                                            .append(NEW_LINE)
                                            .append("p1: ")
                                            .append(ChunkData.getClientParam())
                                            .append(NEW_LINE)
                                            .append("Content-Type: multipart/form-data, boundary=")
                                            .append(boundary)
                                            .append(NEW_LINE)
                                            .append("Content-Length: ")
                                            .append(payload.length)
                                            .append(NEW_LINE)
                                            .append(NEW_LINE).toString();
                                    socket.writeText(request);
                                    socket.writeBytes(payload);
                                    bytesSent += socket.getBytesWritten();
                                    
                                    // The result is discarded if cancel ran meanwhile, and a null
                                    // result sets responseCode to 1, which tells it apart from a
                                    // failed open (-1).
                                    response = socket.readBlock();
                                    if (cancelled) {
                                        response = null;
                                    }
                                    
                                    if (response == null) {
                                        responseCode = 1;
                                    }
                                    socket.close();
                                    socket = null;
                                } else {
                                    responseCode = -1;
                                    response = null;
                                }
                                failCount++;
                            }
                        } catch (SecurityException ex) {
                        }
                    } else {
                        try {
                            if (httpFirst) {
                                response = httpGet(url);
                                if (response != null) {
                                    failCount = 0;
                                }
                            } else {
                                response = null;
                            }
                            if (responseCode != HttpConnection.HTTP_NOT_FOUND && response == null && !cancelled) {
                                // Unlike the POST path, the GET socket request carries the same
                                // rand suffix that httpGet appends.
                                String target = addRandomParam(url);
                                if (target.startsWith("http")) {
                                    target = target.substring(7);
                                }
                                int slash = target.indexOf("/");
                                
                                String host = target.substring(0, slash);
                                String path = target.substring(slash);
                                
                                Midlet.sout(new StringBuffer(
                                        "GET via socket, host: ").append(
                                        host).append(", url: ").append(path)
                                        .toString());
                                responseCode = 0;
                                socket = new AchievementData("UTF-8", 1024);
                                socket.open(host, "121");
                                if (socket.isOpen()) {
                                    String request = new StringBuffer()
                                            .append("GET ")
                                            .append(path)
                                            .append(" HTTP/1.1")
                                            .append(NEW_LINE)
                                            .append("Host: ")
                                            .append(host)
                                            .append(NEW_LINE)
                                            .append("KBversion: 126")
                                            .append(NEW_LINE)
                                            .append("Connection: close")
                                            .append(NEW_LINE)
                                            .append("w: ")
                                            .append(GalaxyCanvas.screenWidth)
                                            .append(NEW_LINE)
                                            .append(NEW_LINE).toString();
                                    socket.writeText(request);
                                    response = socket.readBlock();
                                    if (cancelled) {
                                        response = null;
                                    }
                                    if (response == null) {
                                        responseCode = 1;
                                    }
                                    socket.close();
                                    socket = null;
                                } else {
                                    responseCode = -1;
                                    response = null;
                                }
                                failCount++;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // On failure without fallback or cancel, run calls itself to try another pool
                    // host, so the host switching above runs again with retries already increased;
                    // the nested call finishes the task itself, hence the return.
                    if (response != null) {
                        bytesReceived += response.length;
                    } else if (!fallback && !cancelled) {
                        retries++;
                        if (HostPool.isAvailable() && retries <= HostPool.getHostCount()) {
                            run();
                            return;
                        }
                    }
                }
                body = null;
            } catch (Exception ex2) {
                // Exceptions also retry while hosts remain, by looping instead of recursing;
                // otherwise the task finishes with no response and responseCode 1.
                if (!fallback && !cancelled) {
                    retries++;
                    if (HostPool.isAvailable() && retries <= HostPool.getHostCount()) {
                        continue;
                    }
                }
                response = null;
                finish();
                responseCode = 1;
            }
            finish();
            return;
        }
    }
    
    /**
     * Adds a form field holding a system property; StringBuffer.append turns a missing (null)
     * property into the text "null".
     */
    public final void addSystemProperty(final String key) {
        addField(key, System.getProperty(key));
    }
    
    /**
     * Appends a number derived from the URL after the "?rand=" text: the sum of the character
     * codes from "?rand=" to the end, plus that tail's length plus 2. For a URL ending in
     * "?rand=", the codes 63+114+97+110+100+61 sum to 545, and the tail length 6 plus 2 adds 8, so
     * 553 is appended. A match at index 0 is ignored.
     */
    private String addRandomParam(String url) {
        hasRandParam = false;
        int randAt = -1;
        if ((randAt = url.indexOf("?rand=")) > 0) {
            int sum = 0;
            final String randPart = url.substring(randAt);
            int j = 0;
            while (j < randPart.length()) {
                sum += randPart.charAt(j);
                ++j;
            }
            randSuffix = sum + (url.length() - randAt + 2);
            url = new StringBuffer().append(url).append(randSuffix).toString();
            hasRandParam = true;
        }
        return url;
    }
    
    private byte[] httpGet(String url) throws IOException {
        ByteArrayOutputStream buffer = null;
        HttpConnection connection = null;
        InputStream inputStream = null;
        byte[] data = null;
        responseCode = 0;
        // Records how far the request got; the catch block prints it with the error message.
        String steps = "1 ";
        try {
            int offset = 0;
            int length = -1;
            url = addRandomParam(url);
            steps = new StringBuffer().append(steps).append("2 ").toString();
            connection = (HttpConnection) Connector.open(url);
            steps = new StringBuffer().append(steps).append("3 ").toString();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("KBversion", "126");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("w", new StringBuffer().append(
                    GalaxyCanvas.screenWidth).toString());
            connection.setRequestProperty("p1", new StringBuffer().append(
                    ChunkData.getClientParam()).toString());
            if (hasRandParam) {
                connection.setRequestProperty("p2", new StringBuffer().append(
                        GalaxyCanvas.inviteCode).toString());
            }
            steps = new StringBuffer().append(steps).append("4 ").toString();
            // A non-200 status returns null and keeps the status in responseCode, which run checks
            // for 404.
            if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
                Midlet.sout(new StringBuffer("response code = ").append(
                        responseCode).append(", url = ").append(url).toString());
                return null;
            }
            responseCode = 0;
            length = (int) connection.getLength();
            inputStream = connection.openInputStream();
            steps = new StringBuffer().append(steps).append("5 ").toString();
            // A positive Content-Length fills an array of exactly that size; otherwise the stream
            // is read byte by byte until its end.
            if (length > 0) {
                data = new byte[length];
                int count;
                // reads at most chunkSize bytes per call
                for (int read = 0; offset != length && read != -1 && !cancelled;
                        read = inputStream.read(data, offset, count), offset += read) {
                    // For length 150 and chunkSize 64, the calls request 64, 64 and then 22 bytes.
                    if ((count = length - offset) > chunkSize) {
                        count = chunkSize;
                    }
                }
            } else {
                buffer = new ByteArrayOutputStream();
                while (true) {
                    final int b;
                    if ((b = inputStream.read()) == -1 || cancelled) {
                        if (!cancelled) {
                            buffer.flush();
                            data = buffer.toByteArray();
                            break;
                        }
                        break;
                    } else {
                        buffer.write((byte) b);
                    }
                }
            }
            // Cancelling during the read discards the partial data.
            if (cancelled) {
                data = null;
            }
        } catch (Exception ex) {
            data = null;
            responseCode = 1;
            Midlet.sout(new StringBuffer("getHTTP error, url: ").append(url)
                    .append(", reason: ").append(ex.getMessage())
                    .append(", steps: ").append(steps).toString());
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (buffer != null) {
                buffer.close();
            }
        }
        return data;
    }
    
    /**
     * Follows the same flow as httpGet but writes the payload first, sends Connection: close and
     * the multipart boundary in Content-Type, logs nothing and adds no rand suffix.
     */
    private byte[] httpPost(final String url, final byte[] payload) throws IOException {
        ByteArrayOutputStream buffer = null;
        HttpConnection connection = null;
        InputStream inputStream = null;
        OutputStream out = null;
        byte[] data = null;
        responseCode = 0;
        int length = 0;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    new StringBuffer("multipart/form-data, boundary=").append(
                            boundary).toString());
            connection.setRequestProperty("KBversion", "126");
            connection.setRequestProperty("w", new StringBuffer().append(
                    GalaxyCanvas.screenWidth).toString());
            connection.setRequestProperty("p1", new StringBuffer().append(
                    ChunkData.getClientParam()).toString());
            connection.setRequestProperty("Content-Length", String
                    .valueOf(payload.length));
            connection.setRequestProperty("Connection", "close");
            (out = connection.openOutputStream()).write(payload);
            out.close();
            out = null;
            if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
                return null;
            }
            responseCode = 0;
            length = (int) connection.getLength();
            inputStream = connection.openInputStream();

            if (length > 0) {
                data = new byte[length];
                int offset = 0;
                int count;
                // reads at most chunkSize bytes per call
                for (int read = 0; offset != length && read != -1 && !cancelled;
                        read = inputStream.read(data, offset, count), offset += read) {
                    if ((count = length - offset) > chunkSize) {
                        count = chunkSize;
                    }
                }
            } else {
                buffer = new ByteArrayOutputStream();
                while (true) {
                    final int b;
                    if ((b = inputStream.read()) == -1 || cancelled) {
                        if (!cancelled) {
                            buffer.flush();
                            data = buffer.toByteArray();
                            break;
                        }
                        break;
                    } else {
                        buffer.write((byte) b);
                    }
                }
            }
            if (cancelled) {
                data = null;
            }
        } catch (Exception ex) {
            data = null;
            responseCode = 1;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return data;
    }
    
    /**
     * Starts a new body whose boundary is the current time in milliseconds, and writes it as the
     * opening "--boundary" line.
     */
    private void startMultipart() {
        body = new ByteArrayOutputStream();
        boundary = String.valueOf(System.currentTimeMillis());
        final String boundaryLine = new StringBuffer("--").append(boundary).append(
                "\r\n").toString();
        try {
            body.write(boundaryLine.getBytes());
        } catch (Exception ex) {
        }
    }
    
    /** What goes before the next part: nothing for the first (startMultipart writes its boundary), else the boundary line. */
    private String nextPart() {
        if (body == null) {
            startMultipart();
            return "";
        }
        return new StringBuffer("\r\n--").append(boundary).append("\r\n")
                .toString();
    }

    /**
     * Writes a part header and then the value as UTF-8; the first call on an empty task also
     * creates the body. Write errors are ignored.
     */
    public final void addField(final String name, final String value) {
        String separator = nextPart();
        final String header = new StringBuffer().append(separator).append(
                "content-disposition: form-data; name=\"").append(name).append(
                "\"\r\n").append("\r\n").toString();
        try {
            body.write(header.getBytes());
            body.write(AchievementData.encodeUtf8(new StringBuffer().append(value)
                    .toString()));
        } catch (Exception ex) {
        }
    }
    
    /**
     * Writes a file part typed application/octet-stream, followed by all of data.
     */
    public final void addFile(String name, final String fileName, final byte[] data) {
        name = new StringBuffer().append(name).toString();
        String file = new StringBuffer().append(fileName).toString();
        int length = data.length;
        if (data.length < length) {
            length = data.length;
        }
        String separator = nextPart();
        final String header = new StringBuffer(separator).append(
                "content-disposition: form-data; name=\"")
                .append(name).append("\"; filename=\"").append(file).append("\"")
                .append("\r\n").append("Content-Type: ").append(
                        "application/octet-stream").append("\r\n\r\n")
                .toString();
        try {
            body.write(header.getBytes());
            body.write(data, 0, length);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Closes the multipart body with the "--boundary--" line; it belongs after the last addField
     * or addFile and before the request is sent, and does nothing when no part was added.
     */
    public final void endMultipart() {
        if (body == null) {
            return;
        }
        final String closing = new StringBuffer("\r\n--").append(boundary)
                .append("--\r\n").toString();
        try {
            body.write(closing.getBytes());
        } catch (Exception ex) {
        }
    }
    
    /**
     * Can be called from any thread: it aborts an open socket so a blocked read returns, marks the
     * task finished at once and drops response and body. The worker thread is not stopped and only
     * reacts when it checks the flag.
     */
    public final void cancel() {
        cancelled = true;
        if (socket != null) {
            socket.abort();
        }
        if (worker != null) {
            worker = null;
        }
        finished = true;
        response = null;
        body = null;
    }
    
    /**
     * Sets the shared defaults; the static initializer calls it when the class loads.
     */
    public static void initStatics() {
        HttpTask.NEW_LINE = "\r\n";
        HttpTask.randSuffix = 0;
        HttpTask.chunkSize = 64;
    }
    
    static {
        Static.regClass(21);
        initStatics();
    }

}

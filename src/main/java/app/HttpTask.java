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
    
    public static String NEW_LINE;
    
    public static int bytesSent;
    
    public static int bytesReceived;
    
    public static String baseUrl;
    
    public static int staticIndex;
    
    public static int chunkSize;

    private boolean fallback;

    private volatile boolean finished;

    private volatile boolean cancelled;

    private boolean hasRandParam;

    private int failCount;

    private int runCount;

    private int responseCode;

    private String url;

    private int retries;

    private byte[] response;

    private ByteArrayOutputStream body;

    private AchievementData socket;

    private lib.Thread worker;

    private boolean httpFirst;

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
    
    public final void initWithUrl(String url) {
        this.loader = new Loader(this);
        this.url = url;
    }
    
    public final void setLimit(int limit) {
    }
    
    public final void setFallback(boolean fallback) {
        this.fallback = fallback;
    }
    
    public final lib.Thread startAsync() {
        return startThread(true);
    }
    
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
    
    public final byte[] takeResponse() {
        final byte[] response = this.response;
        this.response = null;
        return response;
    }
    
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

    private static String buildUrl(final String s, final String newHost) {
        final int index = s.indexOf("/", 7 + 1);
        return new StringBuffer("http://").append(newHost).append(
                s.substring(index)).toString();
    }
    
    public static void setBaseUrl(final String baseUrl) {
        HttpTask.baseUrl = baseUrl;
    }
    
    private void finish() {
        finished = true;
        worker = null;
        cancelled = false;
    }

    public final void run() {
        while (true) {
            responseCode = 0;
            try {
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
                    url = buildUrl(url, "backup-host.example");
                } else if (HostPool.isAvailable() && retries > 0) {
                    // on a retry, switch the request to another host of the pool
                    String nextUrl = url;
                    String currentHost = HostPool.getHost(0);
                    int start = 7;
                    String currentUrl = nextUrl.substring(start,
                            nextUrl.indexOf("/", start + 1));
                    if (currentHost.equals(currentUrl)) {
                        if (HostPool.getHostCount() != 1) {
                            String alt = HostPool.getHost(1);
                            HostPool.rotate();
                            nextUrl = buildUrl(nextUrl, alt);
                        } else {
                            nextUrl = null;
                        }
                    } else {
                        HostPool.rotate();
                        nextUrl = buildUrl(nextUrl, currentHost);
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
                            if (responseCode != 404 && response == null && !cancelled) {
                                String target = url;
                                byte[] payload = body.toByteArray();
                                String port = "121";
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
                                socket = new AchievementData("UTF-8",
                                        1024);
                                socket.open(host, port);
                                if (socket.isOpen()) {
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
                            if (responseCode != 404 && response == null && !cancelled) {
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
    
    public final void addSystemProperty(final String s) {
        addField(s, System.getProperty(s));
    }
    
    private String addRandomParam(String url) {
        hasRandParam = false;
        int i = -1;
        if ((i = url.indexOf("?rand=")) > 0) {
            int n = 0;
            final String substring = url.substring(i);
            int n2 = 0;
            while (n2 < substring.length()) {
                n += substring.charAt(n2);
                ++n2;
            }
            staticIndex = n + (url.length() - i + 2);
            url = new StringBuffer().append(url).append(staticIndex).toString();
            hasRandParam = true;
        }
        return url;
    }
    
    private byte[] httpGet(String url) throws IOException {
        Object o = null;
        HttpConnection connection = null;
        InputStream inputStream = null;
        byte[] array = null;
        responseCode = 0;
        String string = "1 ";
        try {
            int offset = 0;
            int length = -1;
            url = addRandomParam(url);
            string = new StringBuffer().append(string).append("2 ").toString();
            connection = (HttpConnection) Connector.open(url);
            string = new StringBuffer().append(string).append("3 ").toString();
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
            string = new StringBuffer().append(string).append("4 ").toString();
            if ((responseCode = connection.getResponseCode()) != 200) {
                Midlet.sout(new StringBuffer("response code = ").append(
                        responseCode).append(", url = ").append(url).toString());
                return null;
            }
            responseCode = 0;
            length = (int) connection.getLength();
            inputStream = connection.openInputStream();
            string = new StringBuffer().append(string).append("5 ").toString();
            if (length > 0) {
                array = new byte[length];
                int count;
                // reads at most chunkSize bytes per call
                for (int read = 0; offset != length && read != -1 && !cancelled;
                        read = inputStream.read(array, offset, count), offset += read) {
                    if ((count = length - offset) > chunkSize) {
                        count = chunkSize;
                    }
                }
            } else {
                o = new ByteArrayOutputStream();
                while (true) {
                    final int read2;
                    if ((read2 = inputStream.read()) == -1 || cancelled) {
                        if (!cancelled) {
                            ((ByteArrayOutputStream) o).flush();
                            array = ((ByteArrayOutputStream) o).toByteArray();
                            break;
                        }
                        break;
                    } else {
                        ((ByteArrayOutputStream) o).write((byte) read2);
                    }
                }
            }
            if (cancelled) {
                array = null;
            }
        } catch (Exception ex) {
            array = null;
            responseCode = 1;
            Midlet.sout(new StringBuffer("getHTTP error, url: ").append(url)
                    .append(", reason: ").append(ex.getMessage())
                    .append(", steps: ").append(string).toString());
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (o != null) {
                ((ByteArrayOutputStream) o).close();
            }
        }
        return array;
    }
    
    private byte[] httpPost(final String s, final byte[] array) throws IOException {
        Object o = null;
        HttpConnection connection = null;
        InputStream inputStream = null;
        OutputStream bstream = null;
        byte[] array2 = null;
        responseCode = 0;
        int n = 0;
        try {
            connection = (HttpConnection) Connector.open(s);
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
                    .valueOf(array.length));
            connection.setRequestProperty("Connection", "close");
            (bstream = connection.openOutputStream()).write(array);
            bstream.close();
            bstream = null;
            if ((responseCode = connection.getResponseCode()) != 200) {
                return null;
            }
            responseCode = 0;
            n = (int) connection.getLength();
            inputStream = connection.openInputStream();

            if (n > 0) {
                array2 = new byte[n];
                int offset = 0;
                int count;
                // reads at most chunkSize bytes per call
                for (int read = 0; offset != n && read != -1 && !cancelled;
                        read = inputStream.read(array2, offset, count), offset += read) {
                    if ((count = n - offset) > chunkSize) {
                        count = chunkSize;
                    }
                }
            } else {
                o = new ByteArrayOutputStream();
                while (true) {
                    final int read2;
                    if ((read2 = inputStream.read()) == -1 || cancelled) {
                        if (!cancelled) {
                            ((ByteArrayOutputStream) o).flush();
                            array2 = ((ByteArrayOutputStream) o).toByteArray();
                            break;
                        }
                        break;
                    } else {
                        ((ByteArrayOutputStream) o).write((byte) read2);
                    }
                }
            }
            if (cancelled) {
                array2 = null;
            }
        } catch (Exception ex) {
            array2 = null;
            responseCode = 1;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (bstream != null) {
                bstream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return array2;
    }
    
    private void startMultipart() {
        body = new ByteArrayOutputStream();
        boundary = String.valueOf(System.currentTimeMillis());
        final String string = new StringBuffer("--").append(boundary).append(
                "\r\n").toString();
        try {
            body.write(string.getBytes());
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

    public final void addField(final String s, final String s2) {
        String s3 = nextPart();
        final String bytes = new StringBuffer().append(s3).append(
                "content-disposition: form-data; name=\"").append(s).append(
                "\"\r\n").append("\r\n").toString();
        try {
            body.write(bytes.getBytes());
            body.write(AchievementData.encodeUtf8(new StringBuffer().append(s2)
                    .toString()));
        } catch (Exception ex) {
        }
    }
    
    public final void addFile(String name, final String fileName, final byte[] data) {
        name = new StringBuffer().append(name).toString();
        String file = new StringBuffer().append(fileName).toString();
        int n = data.length;
        if (data.length < n) {
            n = data.length;
        }
        String s3 = nextPart();
        final String bytes = new StringBuffer(s3).append(
                "content-disposition: form-data; name=\"")
                .append(name).append("\"; filename=\"").append(file).append("\"")
                .append("\r\n").append("Content-Type: ").append(
                        "application/octet-stream").append("\r\n\r\n")
                .toString();
        try {
            body.write(bytes.getBytes());
            body.write(data, 0, n);
        } catch (Exception ex) {
        }
    }
    
    public final void endMultipart() {
        if (body == null) {
            return;
        }
        final String bytes = new StringBuffer("\r\n--").append(boundary)
                .append("--\r\n").toString();
        try {
            body.write(bytes.getBytes());
        } catch (Exception ex) {
        }
    }
    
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
    
    public static void initStatics() {
        HttpTask.NEW_LINE = "\r\n";
        HttpTask.staticIndex = 0;
        HttpTask.chunkSize = 64;
    }
    
    static {
        Static.regClass(21);
        initStatics();
    }

}

/*
 * Downloads HTTP GET response bodies into local files through Apache HttpClient. Unauthenticated
 * calls share one client, built at startup over a pooled connection manager and shut down on
 * destroy. Authenticated calls build a throwaway client over a single-connection manager with
 * Basic and Digest credentials, and shut it down when the call ends. Both paths run the same
 * private loop, which streams the body in 16384-byte chunks, counts bytes against the optional
 * limit, and removes the partial file through LocalFileSystemService when the body goes over the
 * limit or a read or write fails.
 */
package ru.cysavio.vird.logic.service.http.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.cysavio.vird.logic.service.file.LocalFileSystemService;
import ru.cysavio.vird.logic.service.http.HttpService;
import ru.cysavio.vird.logic.transfer.exception.FileVeryBigException;

@Service
public class HttpServiceImpl implements HttpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServiceImpl.class);

    /**
     * Used both as the stream buffer size and as the size of the read array.
     */
    private static final int BUFSIZE = 16384;
    /**
     * Caps total connections in the shared pool; it limits only the shared client, not the
     * per-call authenticated ones.
     */
    private static final int THREAD_COUNT = 10;
    /**
     * Milliseconds allowed for establishing a connection.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7";
    private static final String CONTENT_CHARSET = "utf-8";

    /**
     * Built in init and used by every unauthenticated download; its manager is thread safe, so
     * concurrent calls may share it.
     */
    private DefaultHttpClient httpClient;

    @Autowired private LocalFileSystemService localFileSystemService;


    @PostConstruct
    private void init() {
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager();
        // Only the total is raised here; the per-route limit stays at the manager's default.
        cm.setMaxTotal(THREAD_COUNT);

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        HttpProtocolParams.setContentCharset(params, CONTENT_CHARSET);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpProtocolParams.setUseExpectContinue(params, false);

        this.httpClient = new DefaultHttpClient(cm, params);
    }

    @PreDestroy
    private void destroy() {
        httpClient.getConnectionManager().shutdown();
    }


    /**
     * Streams the body of a 200 response into file. Going over limit deletes the file and throws
     * FileVeryBigException. Any other failure while reading or writing deletes the file and is
     * rethrown.
     */
    private void downloadFile(DefaultHttpClient httpClient, String url, File file, Integer limit) throws IOException, FileVeryBigException {
        HttpGet httpGet = new HttpGet(url);
        // The status is checked before anything is written, so a non-200 response never creates or
        // touches the file.
        HttpResponse response = httpClient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            DataInputStream dis = null;
            DataOutputStream dos = null;
            try {
                dis = new DataInputStream(new BufferedInputStream(response.getEntity().getContent(), BUFSIZE));
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), BUFSIZE));

                byte[] buffer = new byte[BUFSIZE];
                // A long counter keeps the running total from overflowing on bodies larger than 2
                // GB.
                long count = 0;
                int n = 0;
                while (-1 != (n = dis.read(buffer))) {
                    dos.write(buffer, 0, n);
                    count += n;
                    // The check runs after each chunk is written, so the file can briefly exceed
                    // the limit. Example: limit 20000 with two full reads gives count 16384, which
                    // passes, then 32768, which is over, so the file is deleted and the exception
                    // thrown. A null limit disables the check.
                    if (limit != null && count > limit) {
                        // Streams are closed before deleting so the file handle is released;
                        // closing them again in finally does nothing further.
                        IOUtils.closeQuietly(dis);
                        IOUtils.closeQuietly(dos);
                        localFileSystemService.deleteTempFile(file);
                        throw new FileVeryBigException();
                    }
                }
            }
            catch (FileVeryBigException e) {
                // Rethrown as is so the catch-all below does not try to delete the already removed
                // file a second time.
                throw e;
            }
            catch (Throwable e) {
                // Any other failure drops the partial file and reaches the caller
                localFileSystemService.deleteTempFile(file);
                // Rethrowing a Throwable compiles because Java's precise rethrow knows the try
                // block can only throw IOException, FileVeryBigException or unchecked errors.
                throw e;
            }
            finally {
                IOUtils.closeQuietly(dis);
                IOUtils.closeQuietly(dos);
            }
        }
        else {
            // Consuming the entity releases the connection back to its manager before the
            // unchecked exception leaves.
            EntityUtils.consume(response.getEntity());
            throw new IllegalStateException("Response code: " + response.getStatusLine().getStatusCode());
        }
    }

    @Override
    public void downloadFile(String url, File file, Integer limit) throws IOException, FileVeryBigException {
        // Goes through the shared pooled client, so no credentials are ever sent on this path.
        this.downloadFile(httpClient, url, file, limit);
    }

    @Override
    public void downloadFile(String url, String username, String password, File file, Integer limit) throws IOException, FileVeryBigException {
        // A fresh manager per call keeps these credentials out of the shared client; it serves one
        // connection at a time.
        ClientConnectionManager cm = new SingleClientConnManager();

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        HttpProtocolParams.setContentCharset(params, CONTENT_CHARSET);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpProtocolParams.setUseExpectContinue(params, false);

        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
        // Sets the order in which the client tries authentication schemes when a server offers
        // several of them.
        List<String> authpref = new ArrayList<String>();
        authpref.add("Basic");
        authpref.add("Digest");
        authpref.add("NTLM");
        authpref.add("negotiate");
        httpClient.getParams().setParameter("http.auth.target-scheme-pref", authpref);

        // Credentials are set only when both values are present; otherwise the request goes out
        // unauthenticated, and a 401 ends in the IllegalStateException from the status check.
        if (username != null && password != null) {
            httpClient.getCredentialsProvider()
                    .setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "Basic"),
                            new UsernamePasswordCredentials(username, password));
            httpClient.getCredentialsProvider()
                    .setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "Digest"),
                            new UsernamePasswordCredentials(username, password));
        }
        try {
            this.downloadFile(httpClient, url, file, limit);
        }
        finally {
            // Runs even when the download throws, so the per-call client's connection is always
            // closed; this client is never reused.
            cm.shutdown();
        }

    }

}

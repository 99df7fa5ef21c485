/*
 * Sends one HTTP request per exec call over HttpURLConnection and records the status code and body
 * into a Response attached to the Request. request() opens the connection and adds fixed and
 * caller headers. writeRequestContent then writes either a multipart JPEG upload or a UTF-8 body,
 * and the reply is read line by line. A static error listener, set through init or
 * setErrorListener, is shared by all instances and is told of any status of 400 or above. init can
 * install an SSL socket factory built by loadSSLContext as the process-wide HTTPS default, so it
 * should run before requests are made.
 */
package com.tordavan.angellive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Request;
import com.tordavan.angellive.http.Response;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClient {
    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";
    public static final String REQUEST_METHOD_DELETE = "DELETE";
    public static final String MTYPE_APPLICATION_JSON = "application/json";
    public static final String HEADER_CONTENTTYPE = "Content-Type";
    public static final String HEADER_AUTH_NONCE = "X-Auth-Nonce";
    public static final String HEADER_AUTH_TOKEN = "X-Auth-Token";
    private static final String USER_AGENT = "AngelLive/1.0";
    private static final String TAG = HttpClient.class.getSimpleName();

    /**
     * Holds the result of loadSSLContext from init; its socket factory is what gets installed as
     * the HttpsURLConnection default.
     */
    private static SSLContext sslContext;
    /**
     * Static, so one listener serves every HttpClient instance, and replacing it affects any
     * request that has not yet reached the status check.
     */
    private static IErrorListener sErrorListener;
    /**
     * A per-instance field that request() and both write helpers read, so one instance should not
     * run two requests at the same time.
     */
    private HttpURLConnection httpURLConnection;

    private static void disableSSLCertificateChecking() {
        Logger.d(TAG, "disableSSLCertificateChecking#");
        X509TrustManager trustManager = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        TrustManager[] trustAllCerts = new TrustManager[]{ trustManager };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    Logger.d(TAG, "disableSSLCertificateChecking#verify:" + hostname);

                    if (hostname == null)
                        return true;
                    else if (hostname.contains(""))
                        return true;
                    else
                        return true;
                }
            });

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * request() calls onError with the status code whenever the reply status is 400 or higher.
     */
    public interface IErrorListener {
        void onError(int statusCode);
        void onResponse(Request response);
    }

    /**
     * Stores the listener and, when Settings.USING_SSL is on, replaces the default HTTPS socket
     * factory for the whole process. If loadSSLContext returns null, the platform default stays in
     * place.
     */
    public static void init(Context context, IErrorListener errorListener) {
        sErrorListener = errorListener;
        if (Settings.USING_SSL) {
            sslContext = loadSSLContext(context);
            if (sslContext != null)
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    public static void setErrorListener(IErrorListener errorListener) {
        sErrorListener = errorListener;
    }

    /**
     * Blocks until the reply is read or fails, and returns the same Request object that was passed
     * in, with its response filled in or cleared.
     */
    public Request exec(Request request) {
        return request(request);
    }

    private Request request(Request request) {
        Logger.d(TAG, "---> " + request.getMethod() + ":" + request.getUrl());
        Logger.d(TAG, "---> headers:" + request.getRequestHeaders());
        Logger.d(TAG, "---> Params:" + request.getRequestBody());

        BufferedReader in = null;
        // Status 0 and null content mean no reply was received. They stay that way when an
        // exception happens before getResponseCode, and since 0 is below 400 such failures never
        // reach the error listener.
        Response response = new Response(0, null);
        request.setResponse(response);
            StringBuffer sb = new StringBuffer();
            int responseCode;
            try {
                URL url = new URL(request.getUrl());
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod(request.getMethod());
                httpURLConnection.addRequestProperty("User-Agent", USER_AGENT);
                httpURLConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.5");
                httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                httpURLConnection.addRequestProperty("platform", "Android " + android.os.Build.VERSION.SDK_INT);

                if (request.getBitmap() == null)
                    Logger.d(TAG, new Gson().toJson(request));

                // Caller headers go in after the defaults, and addRequestProperty appends rather
                // than replaces, so a repeated name such as User-Agent ends up carrying both
                // values.
                Iterator<String> keys = request.getHeaders().keySet().iterator();
                while(keys.hasNext()) {
                    String key = keys.next();
                    httpURLConnection.addRequestProperty(key, request.getHeaders().get(key));
                }

                // The body must be written before getResponseCode, because that call sends the
                // request and request properties can no longer be changed afterwards.
                writeRequestContent(request);

                // For a status of 400 or more, getInputStream throws, so control jumps to the
                // catch with the status already recorded and the content still null.
                responseCode = httpURLConnection.getResponseCode();
                response.setStatusCode(responseCode);

                Logger.d(TAG, "<--- responseCode:" + responseCode);

                in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));


                String inputLine = null;
                // readLine strips line endings, so each line is re-terminated with \n: a body
                // "a\r\nb" is stored as "a\nb\n".
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine + "\n");
                }
                in.close();

                String content = sb.toString();
                response.setContent(content);

                Logger.d(TAG, "<--- " + request.getMethod() + ":" + request.getUrl());
                Logger.d(TAG, "<--- " + request.getRequestBody());
                Logger.d(TAG, "<--- content:" + content);

            } catch (Exception e) {
                // Every exception, including a malformed URL or an I/O failure, is only logged
                // here. The caller sees the outcome as status 0 or an error code with no content.
                Logger.e(TAG, "<--- error:" + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "<--- error:" + e.getMessage());
                    e.printStackTrace();
                }
                // Releases this call's connection; the next exec assigns a fresh one to the field.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }

            }

            // For an error status the Request's response is set to null after the listener runs.
            // For example, a 404 triggers onError(404) and leaves no response, while a status of 0
            // from a failed connection keeps its empty Response.
            if (response.getStatusCode() >= 400) {
                Logger.e(TAG, "<--- call error listner!");
                if (sErrorListener != null)
                    sErrorListener.onError(response.getStatusCode());
                request.setResponse(null);
            }


            return request;
    }

    /**
     * A bitmap takes priority, and when one is present the params are not written at all.
     */
    private void writeRequestContent(Request request) {
        if (request.getBitmap() != null)
            writeImage(request);
        else
            writeParameters(request);
    }

    /**
     * With no params nothing is written and doOutput stays false, so the request goes out without
     * a body. When params exist, the bytes sent come from getRequestBody rather than from the
     * params map directly.
     */
    private void writeParameters(Request request) {
        if (request.getParams() == null || request.getParams().size() == 0)
            return;

        httpURLConnection.setDoOutput(true);

        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            String string = request.getRequestBody();
            if (!TextUtils.isEmpty(string)) {
                // Encoding to UTF-8 bytes keeps multi-byte characters intact, unlike
                // DataOutputStream.writeBytes, which keeps only the low byte of each char.
                byte[] bytes = string.getBytes("UTF8");
                dataOutputStream.write(bytes, 0, bytes.length);
                dataOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
        } finally {
            try {
            if (dataOutputStream != null)
                dataOutputStream.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

    }

    private void writeImage(Request request) {
        Bitmap bitmap = request.getBitmap();
        if (bitmap == null)
            return;

        // The fixed boundary delimits the single part, so the JPEG bytes must not contain CRLF,
        // two hyphens and this string, or the server would end the part early.
        String boundary = "WebKitFormBoundary7MA4YWxkTrZu0gW";
        String end = "\r\n";
        String twoHyphens = "--";

        // The uploaded filename is the file's name when a file is set; otherwise it is "img"
        // followed by the bitmap's hash code, for example img12345678.
        String imageName = request.getFile() != null ? request.getFile().getName() : "img" + bitmap.hashCode();
        // This header is added after the caller headers from request(), so a caller-supplied
        // Content-Type would sit beside it rather than be replaced.
        httpURLConnection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpURLConnection.addRequestProperty("cache-control", "no-cache");
        httpURLConnection.addRequestProperty("postman-token", "6d65f389-668f-ad96-6a49-d9b257d0a8c6");
        httpURLConnection.setDoOutput(true);

        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            // The part is laid out as the boundary line, a Content-Disposition header naming field
            // img, a blank line, the raw JPEG bytes, CRLF, and finally the closing boundary with
            // trailing hyphens.
            dataOutputStream.writeBytes(twoHyphens + boundary + end);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"img\";filename=\"" + imageName + "\"" + end);
            dataOutputStream.writeBytes(end);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is re-encoded as JPEG at quality 100 and held fully in memory before
            // sending. JPEG has no alpha channel, so transparent pixels are not carried over.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] buf = baos.toByteArray();
            Logger.d(TAG, "Image Data Length:" + buf.length);
            dataOutputStream.write(baos.toByteArray());

            dataOutputStream.writeBytes(end);
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + end);
            dataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
        } finally {
            try {
                if (dataOutputStream != null)
                    dataOutputStream.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    private Bitmap loadBitmap(Request request) {
        if (request == null)
            return null;

        Bitmap bitmap = null;
        if (request.getFile() != null)
            bitmap = BitmapFactory.decodeFile(request.getFile().getAbsolutePath());
        else if (request.getBitmap() != null)
            bitmap = request.getBitmap();

        return bitmap;
    }

    private void printCers(HttpsURLConnection con){
        if(con!=null){

            try {

                System.out.println("Cipher Suite : "+con.getCipherSuite());
                System.out.println("\n");

                Certificate[] certs = con.getServerCertificates();
                for(Certificate cert : certs){
                    System.out.println("Cert Type : "+cert.getType());
                    System.out.println("Cert Hash Code : "+cert.hashCode());
                    System.out.println("Cert Public Key Algorithm : "
                            +cert.getPublicKey().getAlgorithm());
                    System.out.println("Cert Public Key Format : "
                            +cert.getPublicKey().getFormat());
                    System.out.println("\n");
                }

            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a TLSv1.2 context that trusts the certificate bundled as an asset, by loading it into
     * an empty key store under alias "ca" and deriving trust managers from that store. Any checked
     * error while loading falls back to SSLContext.getDefault(). Null is returned when no key
     * store instance can be created or when the default context cannot be obtained.
     */
    public static SSLContext loadSSLContext(Context context) {
        SSLContext sslc = null;
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        if (keyStore == null)
            return null;

        // Any failure while loading the bundled certificate falls back to the default context
        boolean failed = false;
        InputStream certificateInputStream = null;
        try {
            final String certificateFileName = "angellive.cer";
            certificateInputStream = context.getApplicationContext().getAssets().open(certificateFileName);
            BufferedInputStream bis = new BufferedInputStream(certificateInputStream);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(bis);
            // load(null, null) initializes an empty store; without it, setCertificateEntry would
            // throw KeyStoreException on an uninitialized store.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslc = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // leaves the default source in use.
            sslc.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            failed = true;
        } catch (CertificateException e) {
            e.printStackTrace();
            failed = true;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            // Close errors are ignored because by this point the certificate has either been read
            // or loading has already failed.
            if (certificateInputStream != null)
                try {
                    certificateInputStream.close();
                } catch (IOException e) {
                }
        }

        if (failed) {
            try {
                sslc = SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return sslc;
    }
}

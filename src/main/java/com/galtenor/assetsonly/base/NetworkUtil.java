/*
 * Sends HTTP and HTTPS GET requests and reports network state. get picks a certificate channel
 * from the URL and routes to requestHttp or requestHttps. When plain HTTP is refused as cleartext,
 * switchToHttps rewrites the URL and saves a USE_HTTP_OR_HTTPS mode that later requestHttps calls
 * read. In mode 1, requestHttps trusts only a certificate loaded from the app assets through
 * createSslContext, readStream and xorTransform. openConnection2 and applySslFactory prepare
 * connections for other callers: below API 21 they install TlsSocketFactory, and every HTTPS
 * connection gets a per-host verifier.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.galtenor.assetsonly.TlsSocketFactory;
import com.galtenor.assetsonly.log.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * 网络工具类
 */
public class NetworkUtil {

    public static final String LOG_TAG = "NetworkUtil";
    /**
     * Gates only the logging of the replaced default socket factory class in openConnection2;
     * requestHttps and requestHttp log the response whatever its value.
     */
    public static boolean logEnabled;

    /**
     * A new verifier is built for the host the connection was opened for, so each connection is
     * checked against its own host.
     */
    private static HostnameVerifier hostnameVerifier(final String host) {
        return new SslHostnameVerifier(host);
    }

    /**
     * Non-HTTPS connections pass through unchanged. For HTTPS, TlsSocketFactory is set only when
     * forSdk21Down is true, while the hostname verifier is always set. The same object is returned
     * so the call can be chained.
     */
    public static HttpURLConnection applySslFactory(HttpURLConnection httpUrlConn, boolean forSdk21Down) {
        // 如果是https协议
        if (httpUrlConn instanceof HttpsURLConnection) {
            if (forSdk21Down) {
                // 设置ssl
                ((HttpsURLConnection) httpUrlConn).setSSLSocketFactory(new TlsSocketFactory());
            }
            // 设置hostname校验
            ((HttpsURLConnection) httpUrlConn).setHostnameVerifier(hostnameVerifier(httpUrlConn.getURL().getHost()));
        }
        return httpUrlConn;
    }

    /**
     * 如果是https协议，api 21 以下，设置ssl信任所用tls证书
     *
     * @param url     url
     * @param context 上下文
     * @return HttpURLConnection
     * @throws IOException IOException
     */
    public static HttpURLConnection openConnection2(URL url, Context context) throws IOException {

        String protocolHttps = "https://";

        // Cuts the literal at "://" to get "https", so the check below matches any protocol that
        // starts with those letters.
        String fetchedProtocol = protocolHttps.substring(0, protocolHttps.indexOf("://"));
        String urlProtocol = url.getProtocol();

        // 如果是https协议且不属于排除的域名，api 21 以下设置默认ssl
        if (urlProtocol.startsWith(fetchedProtocol) && !url.getHost().contains(".minibundle.example")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The default factory is global to the process, so it is replaced once; later
                // calls find a TlsSocketFactory already installed and leave it alone.
                if (!(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsSocketFactory)) {
                    if (logEnabled) {
                        Logger2.log(LOG_TAG, HttpsURLConnection.getDefaultSSLSocketFactory().getClass().toString());
                    }
                    // sdk版本小于21时 设置tls
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                }
            }
        }

        // openConnection does not connect yet, so the per-connection settings applied next still
        // take effect when the request connects.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        String checkProtocolHttps = url.getProtocol();
        boolean isHttps = checkProtocolHttps.startsWith(protocolHttps.substring(0, protocolHttps.indexOf
                ("://")));
        if (isHttps) {
            con = applySslFactory(con, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        }
        return con;
    }

    /**
     * Returns false when there is no active network, instead of dereferencing a null NetworkInfo.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Ethernet counts like Wi-Fi, so a wired link also returns true; any other type, or no
     * connected active network, gives false.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET));
    }

    /**
     * Each output byte is the input byte XORed with key[i % key.length], cycling through the three
     * key bytes; for example, index 4 uses key[1]. The output has the input's length, and an empty
     * input gives an empty array.
     */
    private static byte[] xorTransform(byte[] source) {
        byte[] key = new byte[]{0, 0, 0}; // 占位密钥
        byte[] dest = new byte[source.length];

        for (int i = 0; i < source.length; i++) {
            dest[i] = (byte) (source[i] ^ key[i % key.length]);
        }

        return dest;
    }

    /**
     * Reads 4 KiB chunks until read returns -1 and writes only the n bytes read on each pass, so a
     * short final chunk adds no stale buffer bytes. The stream is left open for the caller.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        while (-1 != (n = inputStream.read(buffer))) {
            bout.write(buffer, 0, n);
        }
        return bout.toByteArray();
    }

    /**
     * Returns null on any failure, such as a missing asset, an unparsable certificate or an
     * unavailable provider; requestHttps treats null as an error.
     */
    private static SSLContext createSslContext(Context context, String channel) {
        SSLContext sslContext = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The asset path is lebian/crt/<channel>.bin, so each channel produced by get needs
            // its own asset. Its bytes go through xorTransform before being parsed as X.509.
            byte[] encodedContent = readStream(context.getAssets().open("lebian/crt" + File.separator + channel + ".bin"));
            byte[] decodedContent = xorTransform(encodedContent);
            InputStream caInput = bytesToStream(decodedContent);
            Log.d(LOG_TAG, "getSSL: crt=" + "crt" + File.separator + channel + ".crt");
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore, which then holds the single certificate
            // under the alias "ca".
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // Create a KeyManagerFactory from the KeyStore
            String keyAlgorithm = "X509";
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyAlgorithm);
            kmf.init(keyStore, null);
            KeyManager[] keyManagers = kmf.getKeyManagers();
            // Create a TrustManagerFactory that returns a TrustManager
            // which trusts the CAs in our KeyStore
            String tmfAlgorithm = "X509";
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // These trust managers accept only chains that lead to the keystore's certificate, in
            // place of the system roots, for connections made with this context.
            tmf.init(keyStore);
            // Get the trusted CAs which are in the keystore
            TrustManager[] trustManagers = tmf.getTrustManagers();

            // Create an SSLContext that trusts the CAs in the TrustManager
            String protocol = "TLS";
            // getInstance throws when the AndroidOpenSSL provider is absent, which ends in the
            // null return.
            String provider = "AndroidOpenSSL"; // Android-specific!
            sslContext = SSLContext.getInstance(protocol, provider);
            sslContext.init(keyManagers, trustManagers, null);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "getSSL: " + ex);
        }
        return sslContext;
    }

    private static InputStream bytesToStream(byte[] buff) {
        return new ByteArrayInputStream(buff);
    }

    /**
     * The returned code stays -1 when the request fails before a status arrives; a non-200 status
     * is returned with content left unset.
     */
    public static HttpResult requestHttps(String uri, Context context, String channel) {
        HttpResult response = new HttpResult();
        response.code = -1;

        InputStream is = null;
        SSLContext sslContext;
        HttpsURLConnection https = null;
        try {
            // 使用自签名证书校验https
            int useHttpOrHttps = SettingsStore.getInt(context, "USE_HTTP_OR_HTTPS", 0);
            // Only the value 1 selects the asset certificate; 0, and the 2 that switchToHttps
            // stores for area 2, take the default branch.
            if (useHttpOrHttps == 1) {
                Log.d(LOG_TAG, "reqHttps: HTTPS_SELF");
                sslContext = createSslContext(context, channel);
                // This throw lands in the catch below, so a certificate failure returns code -1
                // rather than connecting with default trust.
                if (sslContext == null) {
                    throw new RuntimeException("Self Certificate Error");
                }
                URL url = new URL(uri);
                // The cast throws ClassCastException for a non-HTTPS uri, and the catch turns that
                // into code -1.
                https = (HttpsURLConnection) url.openConnection();
                https.setSSLSocketFactory(sslContext.getSocketFactory());
                https.setHostnameVerifier(hostnameVerifier(url.getHost()));
            } else {
                URL url = new URL(uri);
                https = (HttpsURLConnection) url.openConnection();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    https.setSSLSocketFactory(new TlsSocketFactory());
                }
            }
            https.setRequestMethod("GET");
            https.setConnectTimeout(60000);

            // getResponseCode performs the connection, so every setting above must be applied
            // before this call.
            response.code = https.getResponseCode();
            if (response.code == HttpURLConnection.HTTP_OK) {
                byte[] bytes = new byte[1024];
                is = https.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int temp = -1;
                while ((temp = is.read(bytes)) != -1) {
                    baos.write(bytes, 0, temp);
                }
                // The body is decoded with the platform default charset.
                response.content = new String(baos.toByteArray());

                Logger2.log(LOG_TAG, "response=%s", response.content);
                is.close();

                baos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Disconnect runs on every path, including after a failure.
            if (https != null) {
                https.disconnect();
            }
        }
        return response;
    }

    /**
     * A plain GET with no socket or verifier changes; channel is used only if the request is
     * retried over HTTPS.
     */
    public static HttpResult requestHttp(String uri, Context context, String channel) {
        HttpResult response = new HttpResult();
        response.code = -1;

        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(60000);

            response.code = conn.getResponseCode();
            if (response.code == HttpURLConnection.HTTP_OK) {
                byte[] bytes = new byte[1024];
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int temp = -1;
                while ((temp = is.read(bytes)) != -1) {
                    baos.write(bytes, 0, temp);
                }

                response.content = new String(baos.toByteArray());

                Logger2.log(LOG_TAG, "response=%s", response.content);

                is.close();

                baos.close();
            }
        } catch (Exception ex) {
            // 明文http被拒绝时改用https重试
            if (ex.toString().toLowerCase().contains("cleartext")) {
                // The exception text is matched case-insensitively for "cleartext". On a match the
                // HTTPS retry result replaces the -1 response; any other failure keeps -1.
                String changedUrl = switchToHttps(context, uri);
                Logger2.log(LOG_TAG, "reqHttp: change url to https");
                response = requestHttps(changedUrl, context, channel);
            } else {
                ex.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    private static String switchToHttps(Context context, String uri) {
        String httpsUrl = uri.replace("http://", "https://");
        int selectedArea = SettingsStore.getInt(context, "SELECTED_AREA", 0);
        int httpOrHttpsEnum;
        if (selectedArea == 2) {
            httpOrHttpsEnum = 2;
            httpsUrl = httpsUrl
                    .replace("sdktw.updatehub-tw.example", "sdktwssl.updatehub-tw.example");
        } else {
            httpOrHttpsEnum = 1;
            httpsUrl = httpsUrl
                    .replace(".updatehub.example", ".secureupdate.example");
        }
        // The mode is saved in settings, so later requests see it too, not only this retry.
        SettingsStore.putInt(context, "USE_HTTP_OR_HTTPS", httpOrHttpsEnum);
        return httpsUrl;
    }

    public static HttpResult get(String uri, Context context) {
        int locStart = uri.indexOf(".") + 1;
        String channel;
        if (uri.contains("aishengji")) {
            channel = "aishengji";
        } else {
            // Math.min keeps the end index inside the string, so fewer than four characters after
            // the dot yield a shorter channel instead of an exception.
            channel = uri.substring(locStart, Math.min(locStart + 4, uri.length()));
        }

        if (uri.startsWith("https://")) {
            return requestHttps(uri, context, channel);
        } else {
            return requestHttp(uri, context, channel);
        }
    }
}

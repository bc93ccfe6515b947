package com.mivedor.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UploadClient {
    private static final String TAG = UploadClient.class.getName();
    
    public static final Set<Integer> SUCCESS_CODES =  
        new HashSet<Integer>() {
            {
                add(HttpURLConnection.HTTP_OK);
                add(HttpURLConnection.HTTP_CREATED);
                add(HttpURLConnection.HTTP_ACCEPTED);
                add(HttpURLConnection.HTTP_NOT_AUTHORITATIVE);
                add(HttpURLConnection.HTTP_NO_CONTENT);
                add(HttpURLConnection.HTTP_RESET);
                add(HttpURLConnection.HTTP_PARTIAL);
            }
        };

    private static final String BOUNDARY = 
            "***MIVEDOR_" + Long.toHexString(System.currentTimeMillis()) + "_MIVEDOR***";
    private static final String CRLF = "\r\n";
    private static final String DELIMITER = "--";    
    private static final int LEN_BUFFER = 1024;
    
    private static final int ERR_OTHER = -1;
    private static final int ERR_NULL_URL = -2;
    private static final int ERR_NO_PAYLOAD = -3;
    public static final int ERR_IO = -4;

    private Map<String, String> mRequestHeaders;
    private Map<String, List<String>> mResponseHeaders = null;
    private URL mUrl;
    private List<Part> mParamParts;
    private List<Part> mFileParts;
    private Proxy mProxy = null;
    private String mMethod = "POST";
    private String mUserAgent = null;
    private SSLSocketFactory mSslSocketFactory = null;
    private HostnameVerifier mHostnameVerifier = null;
    
    private Response mResponse;
    
    public class Response {
        private int mCode;
        private String mData;

        public Response(int code) {
            this(code, null);
        }
        
        public Response(int code, HttpURLConnection hconn) {
            mCode = code;
            
            if (hconn != null) {
                try {
                    mResponseHeaders = hconn.getHeaderFields();
                    
                    StringBuilder data = new StringBuilder();
                    InputStream in = 
                            (SUCCESS_CODES.contains(mCode)) ? 
                            hconn.getInputStream() : hconn.getErrorStream();
                    // An error with no body has no error stream: its data is empty.
                    InputStreamReader streamReader = new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0]));
                    BufferedReader reader = new BufferedReader(streamReader);
                    String line;
                    
                    for (line = reader.readLine(); line != null; line = reader.readLine()) {
                        data.append(line);
                    }
                    
                    mData = data.toString();
                }
                catch(IOException e) {
                    e.printStackTrace();                    
                }
            }
        }

        public int getCode() {
            return mCode;
        }
        
        public String getData() {
            return mData;
        }
        
        public Map<String, List<String>> getResponseHeaders() {
            return mResponseHeaders;
        }
        
        public String getResponseCookie(String name) {
            if (mResponseHeaders == null || !mResponseHeaders.containsKey("Set-Cookie")) {
                return null;
            }
            
            String[] cookieData = mResponseHeaders.get("Set-Cookie").get(0).split(";");
            
            for (String cookie : cookieData) {
                String[] keyValue = cookie.split("=");
                
                if (keyValue[0].trim().equals(name)) {
                    return keyValue[1].trim();
                }
            }
            
            return null;
        }
    }

    private class Part {
        public String name;
        public String value;
        
        public Part(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
    
    private UploadClient(String url) {
        mParamParts = new ArrayList<Part>(1);
        mFileParts = new ArrayList<Part>(1);
        mRequestHeaders = new HashMap<String, String>();
    
        try {
            mUrl = new URL(url);
        }
        catch (MalformedURLException e) {
            mUrl = null;
            e.printStackTrace();
        }
    }
    
    public UploadClient(String url, boolean allowBadCerts) {
        this(url);

        // configure to ignore bad certs if requested.
        // NOTE: ignoring bad certs is a major security vulnerability; should
        // NOT be done in production.
        if (allowBadCerts) {
            Log.w(TAG, "Ignoring bad certificates: don't do this in production !");
            // Create a trust manager that does not validate certificate chains
            try {
                TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        }
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        }
                    }
                };
            
                // Use the all-trusting trust manager for this client's connections
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom());
                mSslSocketFactory = sc.getSocketFactory();
                
                // Create all-trusting host name verifier
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };
            
                // Use the all-trusting host verifier for this client's connections
                mHostnameVerifier = allHostsValid;
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
            }
            
        }
    }
    
    public void setMethod(String method) {
        mMethod = method;
    }
    
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }
    
    public void setProxy(String host, int port) {
        mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)); 
    }
    
    public void addHeader(String key, String value) {
        mRequestHeaders.put(key, value);
    }

    public void setCookie(String cookieName, String cookieValue) {
        String existing = mRequestHeaders.get("Cookie");
        if (existing != null) {
            mRequestHeaders.put("Cookie", existing + "; " + cookieName + "=" + cookieValue);
        }
        else {
            mRequestHeaders.put("Cookie", cookieName + "=" + cookieValue);
        }
    }
    
    public void addParam(String name, String value) {
        mParamParts.add(new Part(name, value));
    }
    
    public void addFile(String name, String path) {
        mFileParts.add(new Part(name, path)); 
    }
    
    public int doUpload() {
        execute(false);
        return mResponse.getCode();
    }
    
    public Response execute(boolean includeRawHttpResponse) {
        if (mUrl == null) {
            Log.e(TAG, "null url");
            mResponse = new Response(ERR_NULL_URL);
            return mResponse;
        }
        
        if (!mMethod.equals("GET") && mFileParts.size() == 0 && mParamParts.size() == 0) {
            Log.w(TAG, "nothing to upload: ignoring upload");
            mResponse = new Response(ERR_NO_PAYLOAD);
            return mResponse;
        }
     
        HttpURLConnection urlConn = null;
        
        try {
            urlConn = (HttpURLConnection)((mProxy == null) ? mUrl.openConnection() : mUrl.openConnection(mProxy));
            if (urlConn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) urlConn;
                if (mSslSocketFactory != null) {
                    httpsConn.setSSLSocketFactory(mSslSocketFactory);
                }
                if (mHostnameVerifier != null) {
                    httpsConn.setHostnameVerifier(mHostnameVerifier);
                }
            }
            urlConn.setRequestMethod(mMethod);
            urlConn.setDoInput(true);
            
            if (!mMethod.equals("GET")) {
                urlConn.setDoOutput(true);                
                urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            }
            
            if (mUserAgent != null) {
                urlConn.setRequestProperty("User-Agent", mUserAgent);
            }
            
            for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                urlConn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            
            urlConn.connect();
            
            if (!mMethod.equals("GET")) {
                OutputStream dos = urlConn.getOutputStream();
                
                for (Part param : mParamParts) {
                    dos.write((DELIMITER + BOUNDARY + CRLF).getBytes());
                    dos.write(("Content-Disposition: form-data; name=\"" + param.name + "\"" + CRLF).getBytes());
                    dos.write(("Content-Type: text/plain; charset=UTF-8" + CRLF).getBytes());
                    dos.write((CRLF + param.value + CRLF).getBytes());
                }
                
                for (Part file : mFileParts) {
                    File filePath = new File(file.value);
                    dos.write((DELIMITER + BOUNDARY + CRLF).getBytes());
                    dos.write(("Content-Disposition: form-data; name=\"" + file.name + "\"; filename=\"" + filePath.getName() + "\"" + CRLF).getBytes());
                    dos.write(("Content-Type: application/octet-stream" + CRLF).getBytes());
                    dos.write(("Content-Transfer-Encoding: binary" + CRLF).getBytes());
                    dos.write(CRLF.getBytes());
                
                    FileInputStream fis = new FileInputStream(filePath);
                    byte[] buffer = new byte[LEN_BUFFER];
                    int len;

                    try {
                        while ((len = fis.read(buffer)) > 0) {
                            dos.write(buffer, 0, len);
                        }
                    }
                    finally {
                        fis.close();
                    }
                    dos.write(CRLF.getBytes());
                }
                
                dos.write((DELIMITER + BOUNDARY + DELIMITER + CRLF).getBytes());
            }

            int uploadStatus = urlConn.getResponseCode();
            mResponse = (includeRawHttpResponse) ? new Response(uploadStatus, urlConn) : new Response(uploadStatus);
        }
        catch (IOException e) {
            e.printStackTrace();
            mResponse = new Response(ERR_IO);
        }
        finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
              
        mParamParts.clear();
        mFileParts.clear();
        
        return mResponse;
    }
}

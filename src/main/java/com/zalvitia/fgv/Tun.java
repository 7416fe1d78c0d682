package com.zalvitia.fgv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.content.ContextCompat;

/**
 * Helpers for downloads through the local proxy, permissions and dump uploads.
 */
public class Tun {
    
    private static final int REQUEST_CODE_PERMISSION = 2;

    private static final String[] urlToIgnore = {
        "about:blank"
    };
    
    public static final String USER_AGENT_DEFAULT = "CURL";
    /**
     * google search URL.
     */
    public static final String GOOGLE_SEARCH = "http://www.google.com/search?q=";    
    /**
     * @brief check if the url is on pre-defined ignore set.
     * @param url
     * @return true if the input url is in ignore set, otherwise false.
     */
    public static boolean isIgnoredUrl(String url) {
        // The match is exact and case-sensitive. A null url returns false.
        for (String str : urlToIgnore) {
            if (str.equals(url)) {
                return true;
            }
        }
        return false;
    }
            
    /**
     * Copies the input stream to the output stream until no more bytes are read.
     * @param in
     * @param out
     * @throws IOException
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Stops at the first read that returns 0 or -1. Neither stream is closed here.
        for (int n; (n = in.read(buf)) > 0; out.write(buf, 0, n));
    }

    /**
     * If "a.txt" is taken, this tries "a(1).txt", then "a(2).txt", and so on. "x.tar.gz" becomes
     * "x.tar(1).gz". A name with no dot gets the counter at the end.
     */
    private static String findAvailableName(File dir, String fileName) {
        File f = new File(dir, fileName);
        if (!f.exists()) return fileName;
        int n = 1;
        int p = fileName.lastIndexOf('.');
        if (p < 0) {
            p = fileName.length();
        }
        String prefix = fileName.substring(0, p);
        String ext = fileName.substring(p);
        while (true) {
            String s = prefix + "(" + (n++) + ")" + ext;
            f = new File(dir, s);
            if (!f.exists()) {
                return s;
            }
        }
    }

    /**
     * The trailing separator stops "/dl" from matching "/dl2/f". A null dir is resolved as the
     * working directory.
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        File base = (dir == null) ? new File("") : dir;
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Always goes through the loopback proxy on LOCAL_PROXY_PORT, never the debug endpoint. It
     * sends the WebView cookies stored for the URL's host.
     */
    private static HttpURLConnection openConnection(String url) throws IOException {    
        int targetPort = ProxyUtils.LOCAL_PROXY_PORT;
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyUtils.LOCAL_PROXY_IP, targetPort));
        
        CookieManager webCookieMgr = CookieManager.getInstance(); 
        URL mURL = new URL(url);
        
        HttpURLConnection connection = (HttpURLConnection) mURL.openConnection(proxy);
        connection.setRequestProperty("Cookie", webCookieMgr.getCookie(mURL.getHost()));
        
        return connection;
    }
    
    /**
     * Downloads url through the local proxy into mDownloadDir, under a name not yet taken there.
     * @param mFileName wanted file name
     * @param url
     * @param mImageCache unused
     * @param mDownloadDir
     * @param ua user agent
     * @return the name the file was saved under, or null on failure
     */
    public static String downloadFile(String mFileName, String url,
                                      Object mImageCache, File mDownloadDir, String ua) {
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        String finalName;
        try {         
            connection = openConnection(url);
            connection.setRequestProperty("User-Agent", ua);
            input = new BufferedInputStream(connection.getInputStream());
            // The name is chosen only after the response stream opens, so a failed request creates
            // no file.
            finalName = findAvailableName(mDownloadDir, mFileName);
            File outFile = new File(mDownloadDir, finalName);
            // Names that resolve outside mDownloadDir, such as "../x", are rejected.
            if (!isInsideDir(mDownloadDir, outFile)) {
                input.close();
                throw new IOException("File name outside download directory: " + mFileName);
            }
            output = new FileOutputStream(outFile);
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            connection.disconnect();
            output.flush();
            output.close();
            input.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally { 
            if(null != connection) connection.disconnect();
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
            }
        }
        return finalName;
    }

    /**
     * request a permit for a specific permission 
     * @param act
     * @param permission
     * @return
     */
    public static int requestPermit(Activity act, String permission, int reqCode) {
        // Returns the status from before any request, so PERMISSION_GRANTED means no dialog was
        // shown.
        int checkPermission = ContextCompat.checkSelfPermission(act, permission);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            /* The permission is NOT already granted */
            ActivityCompat.requestPermissions(act, new String[] {permission}, reqCode);
        }
        return checkPermission;
    }
    
    /**
     * Wait for a permit. Currently always returns false.
     * 
     * @param act
     * @param ai
     * @return false
     */
    public static boolean waitForPermit(Activity act, AtomicInteger ai) {
        return false;
    }
    
    /** Status of a permission that has not been requested yet */
    public static final int PERMISSION_NOT_REQUESTED_YET = 0;

    /** The storage permission; requestPermit asks for the one it is given */
    private static String[] PERMISSIONS_REQ = {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    /**
     * try upload a dump file to server.
     * @return true if upload succeed, false otherwise
     */
    public static boolean uploadDump(File f) {
        // Posts the file's raw bytes through the local proxy. It reports true only when the first
        // response line starts with "OK". Any exception gives false.
        boolean uploadSuccess = false;
        HttpURLConnection conn = null;
        InputStream dumpis = null;
        try
        {            
            conn = openConnection("http://" + "192.168.0.1/upload.php");

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            
            dumpis = new FileInputStream(f);
            OutputStream os = conn.getOutputStream();
            copy(dumpis, os);
            dumpis.close();
            os.close();
            
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String result = br.readLine();
            if (result != null && result.startsWith("OK")) {
                uploadSuccess = true;
            }
            br.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) conn.disconnect();
            try {
                if (dumpis != null) dumpis.close();
            } catch (IOException e) {
            }
        }
        return uploadSuccess;
    }
}

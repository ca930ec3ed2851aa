/*
 * Posts form fields and one file as a hand-built multipart/form-data body over HttpURLConnection.
 * Steps run in a fixed order: open the connection, set the method and headers, write each field
 * part, write the file part and the closing boundary, then read the status and the reply. Each
 * point of failure returns its own short error string. A null return means a 2xx status and a
 * fully read reply, and FileUploader passes any non-null string on as the failure reason.
 */
package com.dalroren.sdk.util;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

class HttpRequest {
    private static final String TAG = "HttpReq";

    public static String multipartUpload(String reqUrl, Map<String, String> params, String fieldName, File uploadFile) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary is fixed, so the body parses correctly only if no field value or file
        // content contains this exact string.
        String boundary = "*****++++++************++++++++++++";

        Log.v(TAG, "Endpoint: " + reqUrl);
        Log.v(TAG, "File: " + uploadFile.toString() + " len=" + uploadFile.length());

        int bytesRead, bufferSize;

        byte[] buffer;
        Log.v(TAG, "  got it");

        URL url;

        try {
            url = new URL(reqUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            return "incorrect_url";
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return "no_internet_connection";
        }

        conn.setDoInput(true);
        // Output must be enabled before getOutputStream is called, or no request body can be
        // written.
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.e(TAG, e.getMessage());
            return "error_uploading1";
        }
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");

        // The boundary named here must match the separator lines written below, each of which is
        // the boundary prefixed by two hyphens.
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        DataOutputStream ds;
        try {
            // Getting the output stream opens the connection, so network failures after the URL
            // check surface here as error_uploading2.
            ds = new DataOutputStream(conn.getOutputStream());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return "error_uploading2";
        }

        FileInputStream fStream = null;

        try
        {
            Set<String> keys = params.keySet();

            for (String key : keys) {
                String value = params.get(key);
                ds.writeBytes(twoHyphens + boundary + lineEnd);
                // Each part is: a boundary line, then headers, then a blank line, then the value,
                // then CRLF, written as UTF-8 as the Charset header says.
                ds.write(("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd + lineEnd + value + lineEnd).getBytes("UTF-8"));
                Log.v(TAG, "form field key=" + key);
            }

            // The file part has the same layout as a field part, plus a filename attribute holding
            // the absolute local path. The blank line that follows ends its headers.
            ds.writeBytes(twoHyphens + boundary + lineEnd);
            ds.write(("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + uploadFile.getAbsolutePath() + "\"" + lineEnd).getBytes("UTF-8"));

            ds.writeBytes(lineEnd);

            fStream = new FileInputStream(uploadFile);

            // The file is streamed in 8192-byte chunks and flushed after each one. A 20,000-byte
            // file goes out as 8192, 8192 and 3616 bytes.
            bufferSize = 8192;
            buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = -1;
            try {
                while ((bytesRead = fStream.read(buffer)) != -1) {

                    ds.write(buffer, 0, bytesRead);
                    ds.flush();

                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.getMessage() + " No enough memory");
                return "insufficient_memory";
            }

            // A CRLF ends the file data. The closing boundary then carries two trailing hyphens,
            // which marks the end of the whole body.
            ds.writeBytes(lineEnd);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return "error_uploading3";
        } finally {
            if (fStream != null) {
                try {
                   fStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            try {
                ds.flush();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

            try {
                ds.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        ///responses from the server (code and message)
        int respCode;
        try {
            respCode = conn.getResponseCode();
            // Any status outside 200 to 299 fails. For example, 404 returns "error_uploading3
            // code=404", the same prefix used for write errors but with the code appended.
            if(respCode < 200 || respCode >= 300) {
                String err = "Upload HTTP failed. Code: " + respCode;
                Log.d(TAG, err);
                conn.disconnect();
                return "error_uploading3 code=" + respCode;
            } else {
                String err = "Upload HTTP. Code: " + respCode;
                Log.d(TAG, err);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            conn.disconnect();
            return "error_uploading4 " + e.getMessage();
        }

        StringBuffer b = new StringBuffer();
        String result = null;
        try {
            InputStream is = conn.getInputStream();
            byte[] data = new byte[1024];
            int length = -1;
            // The reply is read in 1024-byte chunks, and each chunk is turned into a String with
            // the platform default charset.
            while ((length = is.read(data)) != -1) {
                b.append(new String(data, 0, length));
            }
            result = b.toString();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return "error_uploading5 " + e.getMessage();
        } finally {
            // Closes the reply stream and the connection.
            conn.disconnect();
        }
        // The reply body is only logged. The caller receives null as the success signal, not the
        // body.
        Log.d(TAG, result);

        return null;
    }

}

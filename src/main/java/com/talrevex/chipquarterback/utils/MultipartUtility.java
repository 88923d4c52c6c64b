package com.talrevex.chipquarterback.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a multipart/form-data POST body straight to the connection. Create it, add fields and
 * files in order, then call finish exactly once; the object cannot be reused afterwards.
 */
public class MultipartUtility
{
    private final String boundary;
    private static final String LINE_FEED = "\r\n";
    private String charset;
    private HttpURLConnection connection;
    private PrintWriter writer;
    private OutputStream outputStream;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     */
    public MultipartUtility(String requestURL, String charset) throws IOException
    {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        // The boundary is set before the header below, and every part and the closing marker must
        // reuse this same value.
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
        // Once the output stream is opened, the request headers can no longer change, so every
        // request property must be set before this line.
        outputStream = connection.getOutputStream();
        // Text goes through this charset writer and file bytes go to the raw stream, so each text
        // write is flushed before raw bytes follow.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),true);
    }

    /**
     * Adds a form field to the request
     */
    public void addFormField(String fileinfo, String data)
    {
        writer.append("--" + boundary + LINE_FEED).append("Content-Disposition: form-data; name=\"" + fileinfo + "\"")
                .append(LINE_FEED).append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED)
                .append(LINE_FEED).append(data).append(LINE_FEED).flush();
    }
    /**
     * Adds a upload file section to the request
     */
    public void addFilePart(String fileinfo, InputStream inputstream) throws IOException
    {
        // Every file part is named with the current time and a .png extension whatever the stream
        // holds, so the guessed content type is always the PNG one.
        String fileName = System.currentTimeMillis() + ".png";

        writer.append("--" + boundary + LINE_FEED).append("Content-Disposition: form-data; name=\"" + fileinfo + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED).append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED)
                .append("Content-Transfer-Encoding: binary").append(LINE_FEED).append(LINE_FEED).flush();

        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputstream.read(buffer)) != -1)
            outputStream.write(buffer, 0, bytesRead);

        // Raw bytes are flushed before the part's closing line feed goes through the writer. The
        // input stream is closed here, so callers must not reuse it.
        outputStream.flush();
        inputstream.close();

        writer.append(LINE_FEED).flush();
    }

    /**
     * Completes the request and receives response from the server.
     * @return  a list of Strings as response in case the server returned status OK, otherwise a single line with the HTTP status.
     */
    public List<String> finish() throws IOException
    {
        List<String> response = new ArrayList<String>();

        writer.flush();
        // Closing delimiter is the boundary followed by two dashes; no part may be added after it.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        // Only 200 reads the body. Any other status, including other 2xx codes, returns a single
        // line such as "HTTP STATUS 500".
        if (status == HttpURLConnection.HTTP_OK)
        {
            // Decodes the response with the platform default charset, not the charset given to the
            // constructor.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try
            {
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    response.add(line);
                }
            } finally
            {
                reader.close();
                connection.disconnect();
            }
        } else
        {
            Log.d("KF","HTTP STATUS = "+status);
            response.add("HTTP STATUS "+status);
            connection.disconnect();
        }
        return response;
    }
}

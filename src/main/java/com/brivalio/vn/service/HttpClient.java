/*
 * Performs one blocking HTTP request per call with HttpURLConnection and folds every outcome into
 * a ServerResponse of code, message and body instead of throwing. request and requestWithUserAgent
 * follow the same path: they default the method to GET, put encoded parameters in the query string
 * for GET or in a UTF-8 body for POST, and connect with 20-second timeouts. They read the body
 * only on status 200. The open connection is kept in a field so cancel() can disconnect it. Codes
 * are 100 for success, 404 for a blank URL, 108 for a non-200 status, and 101 to 107 for
 * exceptions.
 */
package com.brivalio.vn.service;

import android.content.Context;

import com.brivalio.vn.application.AppController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpClient {

    /**
     * Set by each request and read by cancel(), so an instance tracks only its latest request; a
     * request started while another runs on the same instance overwrites it.
     */
    private HttpURLConnection httpURLConnection;

    public HttpClient() {
    }

    public HttpClient(Context context) {
    }

    /**
     * Disconnects the connection of the latest request, if any, and clears the field so a second
     * call does nothing.
     */
    public void cancel() {
        if (httpURLConnection != null) {
            try {
                httpURLConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            httpURLConnection = null;
        }
    }

    public ServerResponse request(String urlString, String method, List<RequestParam> requestParams) {
        ServerResponse result = new ServerResponse();

        // A null or whitespace-only URL never opens a connection and is reported as 404 with no
        // body.
        if (urlString == null || urlString.trim().isEmpty()) {
            result = new ServerResponse(404, "Vui lòng kiểm tra lại server (404)", null);
        } else {

            try {
                if (method == null || method.trim().isEmpty()) {
                    method = "GET";
                }

                /*
                    Tạo query string nếu phương thức GET
                 */
                String urlAddress;
                if (method.equalsIgnoreCase("GET") && requestParams != null) {
                    if (urlString.contains("?")) {
                        urlAddress = urlString + "&";
                    } else {
                        urlAddress = urlString + "?";
                    }

                    urlAddress += buildQuery(requestParams);
                } else {
                    urlAddress = urlString;
                }

                /*
                    Khởi tạo kết nối
                 */
                final URL url = new URL(urlAddress);
                // openConnection does not connect yet, so the method, headers and timeouts set
                // below still take effect.
                httpURLConnection = (HttpURLConnection) url.openConnection();

                /*
                    Setup tham số kết nối
                 */
                httpURLConnection.setRequestMethod(method);
                httpURLConnection.setDoInput(true);
                // Concatenating with "" turns a missing property into the text "null" rather than
                // passing null to setRequestProperty.
                httpURLConnection.setRequestProperty("User-Agent", "" + System.getProperty("http.agent"));
                // Both limits are 20000 ms, so a stalled connect or read fails after 20 seconds
                // and, as an IOException, is reported as code 102.
                httpURLConnection.setConnectTimeout(20000);
                httpURLConnection.setReadTimeout(20000);
                if (method.equalsIgnoreCase("POST") && requestParams != null) {
                    // setDoOutput must come before getOutputStream, which opens the connection.
                    // The body is the same form-encoded text buildQuery makes for GET, written as
                    // UTF-8 and closed before connect().
                    httpURLConnection.setDoOutput(true);
                    final OutputStream outputStream = httpURLConnection.getOutputStream();
                    if (outputStream != null) {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
                        writer.write(buildQuery(requestParams));
                        writer.close();
                        outputStream.close();
                    }
                }

                /*
                    Kết nối và đọc
                 */
                httpURLConnection.connect();
                final int responseCode = httpURLConnection.getResponseCode();
                // Only 200 counts as success, so any other status, 201 or 204 included, is
                // reported as 108 with the status in the message. Example: a 500 gives the message
                // ending "(108_500)".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    result = new ServerResponse(108, "Không thể kết nối đến server (108_" + responseCode + ")", null);
                } else {
                    String response = readStream(new BufferedInputStream(httpURLConnection.getInputStream()));
                    // readStream always gets a non-null stream here, so the body is always trimmed
                    // of leading and trailing whitespace.
                    result = new ServerResponse(100, "Success", (response != null ? response.trim() : response));
                }

            } catch (ProtocolException ex) {
                // ProtocolException and UnsupportedEncodingException are both IOExceptions, so
                // their handlers must stay above the IOException one or they would report 102
                // instead of 101 and 104. setRequestMethod throws ProtocolException for a method
                // name it does not accept.
                ex.printStackTrace();
                result = new ServerResponse(101, "Không thể kết nối đến server (101)", null);
            } catch (IllegalAccessError ex) {
                ex.printStackTrace();
                result = new ServerResponse(107, "Không thể kết nối đến server (107)", null);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                result = new ServerResponse(106, "Không thể kết nối đến server (106)", null);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                // A null key or value in the parameter list makes URLEncoder.encode throw
                // NullPointerException, which lands here as 105.
                result = new ServerResponse(105, "Không thể kết nối đến server (105)", null);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                result = new ServerResponse(104, "Không thể kết nối đến server (104)", null);
            } catch (IOException ex) {
                ex.printStackTrace();
                // Covers timeouts, refused connections, failed reads (including a read error
                // rethrown by readStream) and a malformed URL from new URL, all as 102.
                result = new ServerResponse(102, "Không thể kết nối đến server (102)", null);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any other exception becomes 103; of the Error types, only IllegalAccessError is
                // caught above, so other errors reach the caller.
                result = new ServerResponse(103, "Không thể kết nối đến server (103)", null);
            } finally {
                // Runs on every path, including after a failed connect. The field is not cleared
                // here, so a later cancel() call repeats the disconnect.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        return result;
    }

    /**
     * Follows the same steps, checks and result codes as request; only the choice of User-Agent
     * differs.
     */
    public ServerResponse requestWithUserAgent(String urlString, String method, List<RequestParam> requestParams, String agent) {
        ServerResponse result = new ServerResponse();

        if (urlString == null || urlString.trim().isEmpty()) {
            result = new ServerResponse(404, "Vui lòng kiểm tra lại server (404)", null);
        } else {

            try {
                if (method == null || method.trim().isEmpty()) {
                    method = "GET";
                }

                /*
                    Tạo query string nếu phương thức GET
                 */
                String urlAddress;
                if (method.equalsIgnoreCase("GET") && requestParams != null) {
                    if (urlString.contains("?")) {
                        urlAddress = urlString + "&";
                    } else {
                        urlAddress = urlString + "?";
                    }

                    urlAddress += buildQuery(requestParams);
                } else {
                    urlAddress = urlString;
                }

                /*
                    Khởi tạo kết nối
                 */
                final URL url = new URL(urlAddress);
                httpURLConnection = (HttpURLConnection) url.openConnection();

                /*
                    Setup tham số kết nối
                 */
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestMethod(method);

                // A null or blank agent sends the WebView's user agent as the User-Agent value
                // instead.
                if (agent != null && !agent.trim().isEmpty()) {
                    httpURLConnection.setRequestProperty("User-Agent", agent);
                } else {
                    String webViewUserAgent = AppController.getInstance().getWebViewUserAgent();
                    httpURLConnection.setRequestProperty("User-Agent", webViewUserAgent);
                }
                httpURLConnection.setConnectTimeout(20000);
                httpURLConnection.setReadTimeout(20000);
                if (method.equalsIgnoreCase("POST") && requestParams != null) {
                    httpURLConnection.setDoOutput(true);
                    final OutputStream outputStream = httpURLConnection.getOutputStream();
                    if (outputStream != null) {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
                        writer.write(buildQuery(requestParams));
                        writer.close();
                        outputStream.close();
                    }
                }

                /*
                    Kết nối và đọc
                 */
                httpURLConnection.connect();
                final int responseCode = httpURLConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    result = new ServerResponse(108, "Không thể kết nối đến server (108_" + responseCode + ")", null);
                } else {
                    String response = readStream(new BufferedInputStream(httpURLConnection.getInputStream()));
                    result = new ServerResponse(100, "Success", (response != null ? response.trim() : response));
                }

            } catch (ProtocolException ex) {
                ex.printStackTrace();
                result = new ServerResponse(101, "Không thể kết nối đến server (101)", null);
            } catch (IllegalAccessError ex) {
                ex.printStackTrace();
                result = new ServerResponse(107, "Không thể kết nối đến server (107)", null);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                result = new ServerResponse(106, "Không thể kết nối đến server (106)", null);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                result = new ServerResponse(105, "Không thể kết nối đến server (105)", null);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                result = new ServerResponse(104, "Không thể kết nối đến server (104)", null);
            } catch (IOException ex) {
                ex.printStackTrace();
                result = new ServerResponse(102, "Không thể kết nối đến server (102)", null);
            } catch (Exception ex) {
                ex.printStackTrace();
                result = new ServerResponse(103, "Không thể kết nối đến server (103)", null);
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        return result;
    }

    /**
     * Joins the pairs as key=value separated by "&", URL-encoding each side as UTF-8, so spaces
     * become "+" and "&" or "=" inside a value become %26 or %3D. Example: [("a","1"), ("b","x
     * y")] gives "a=1&b=x+y". A null or empty list gives "".
     */
    private String buildQuery(List<RequestParam> requestParams) throws UnsupportedEncodingException {
        String result = "";

        if (requestParams == null) {
            result = "";
        } else {
            StringBuilder query = new StringBuilder();
            boolean first = true;

            for (RequestParam requestParam : requestParams) {
                // The flag puts "&" only between pairs, never before the first.
                if (first) {
                    first = false;
                } else {
                    query.append("&");
                }

                query.append(URLEncoder.encode(requestParam.getKey(), "utf-8"));
                query.append("=");
                query.append(URLEncoder.encode(requestParam.getValue(), "utf-8"));
            }

            result = query.toString();
        }

        return result;
    }

    /**
     * Returns null only for a null stream. Lines are joined with "\n" and the final line ending is
     * dropped. A read error is thrown, so a cut-off body is never taken for the whole.
     */
    private String readStream(InputStream is) throws IOException {
        String result;
        if (is == null) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader;
            String line;
            try {
                // Decodes as UTF-8 with an 8-character buffer. readLine strips "\n", "\r" or
                // "\r\n", so a body sent with "\r\n" endings comes back with "\n" only.
                reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                while ((line = reader.readLine()) != null) {
                    // The separator goes before every line except the first, so "a\r\nb\r\n"
                    // becomes "a\nb".
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }
            } catch (UnsupportedEncodingException ex) {
                // An unsupported charset is only logged, and the method then returns whatever was
                // collected, here an empty string.
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                try {
                    // The stream is closed whether reading succeeded or failed; a close error is
                    // only logged and does not change the result.
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            result = sb.toString();
        }

        return result;
    }

}

/*
 * Turns an XQRequest description into an Apache HttpClient GET, DELETE or POST, sends it, and
 * passes the response body to a ResponseParser. Each execute call makes its own DefaultHttpClient,
 * with 10-second connect and read timeouts and an empty cookie store, and shuts it down
 * afterwards, so calls share no connection or cookie state. Errors while sending go into the
 * Result as httpException, and errors while parsing go in as responseParserException next to the
 * status. Request building happens before that try, so an unsupported parameter type throws out of
 * execute. A POST with any string or file entities is sent as multipart; otherwise it is sent as a
 * form-encoded body of the paras.
 */
package com.solrirel.xqb;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class XQHttpClient {

    public static final String METHOD_GET = "get";
    public static final String METHOD_POST = "post";
    public static final String METHOD_DELETE = "delete";
    /**
     * 10 * 1000 = 10000 ms, used as both the connect timeout and the socket read timeout.
     */
    private final int connectionTimeoutMillis = 10 * 1000;
    private final int socketTimeoutMillis = 10 * 1000;

    /**
     * Uses StringResponseParser, so the data is the body as text.
     */
    public Result<String> execute(XQRequest request) {
        return execute(request, new StringResponseParser());
    }

    public <T> Result<T> execute(XQRequest request, ResponseParser<T> parser) {
        Result<T> result = new Result<T>();
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpRequestBase httpReq = null;
        // The method is matched case-insensitively. Anything other than get or delete, including
        // null, takes the POST branch.
        if (METHOD_GET.equalsIgnoreCase(request.getMethod())) {
            httpReq = getHttpGetRequest(request.getUrl(),
                    request.getParas());
        } else if (METHOD_DELETE.equalsIgnoreCase(request.getMethod())) {
            // DELETE reuses the GET builder only to get a URI with the query string, e.g. url /a
            // with paras id=5 becomes /a?id=5.
            httpReq = new HttpDelete(getHttpGetRequest(request.getUrl(),
                    request.getParas()).getURI());
        } else {
            // In the multipart branch the paras map is not sent at all; only string and file
            // entities are.
            if (request.getFileEntities().isEmpty()
                    && request.getStringEntities().isEmpty()) {
                httpReq = getHttpPostRequest(request.getUrl(),
                        request.getParas());
            } else {
                httpReq = getHttpPostRequest(request.getUrl(),
                        request.getStringEntities(), request.getFileEntities());
            }
        }
        // Headers are added after the method object is built; setHeader replaces any header with
        // the same name.
        if (!request.getHeaders().isEmpty()) {
            for (String headName : request.getHeaders().keySet()) {
                httpReq.setHeader(headName, request.getHeaders().get(headName));
            }
        }
        try {
            HttpContext localContext = new BasicHttpContext();
            // A new store per call means cookies from one response are never sent on a later call.
            CookieStore cookieStore = new BasicCookieStore();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = client.execute(httpReq, localContext);
            int status = response.getStatusLine().getStatusCode();
            result.setHttpStatus(status);
            // This inner try keeps parser failures apart from transport failures, and the status
            // is already recorded, so a caller can see, for example, 200 together with a parser
            // exception.
            try {
                result.setData(parser.parse(response.getEntity().getContent()));
            } catch (Exception e) {
                result.setResponseParserException(e);
            }
        } catch (Exception e) {
            result.setHttpException(e);
        } finally {
            // The connection is released here, so a parser must finish reading the stream inside
            // parse; FileResponseParser copies the body to disk for that reason.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    public void cancelRequest() {

    }

    private HttpRequestBase getHttpGetRequest(String url,
            Map<String, Object> paramObject) {
        List<NameValuePair> params = generateNameValuePairList(paramObject);
        if (!params.isEmpty()) {
            String paramString = URLEncodedUtils.format(params, "utf-8");
            if (url.contains("?")) {
                url = url + "&" + paramString;
            } else {
                url = url + "?" + paramString;
            }

        }
        HttpGet httpRequest = new HttpGet(url);
        return httpRequest;
    }

    /**
     * The entity left on the request is the UTF-8 form encoding of the paras; an empty map gives
     * an empty form body.
     */
    private HttpRequestBase getHttpPostRequest(String url,
            Map<String, Object> paramObject) {
        HttpPost httpRequest = new HttpPost(url);
        try {
            httpRequest
                    .setEntity(new UrlEncodedFormEntity(
                            generateNameValuePairList(paramObject)));
            httpRequest
                    .setEntity(new UrlEncodedFormEntity(
                            generateNameValuePairList(paramObject),
                            "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return httpRequest;
    }

    /**
     * Each string entry becomes a UTF-8 text part. Each file in a list becomes its own part under
     * the shared name, so the key photos with two files yields two parts named photos. If both
     * maps are empty, the multipart body is empty.
     */
    private HttpRequestBase getHttpPostRequest(String url,
            Map<String, String> stringEntities,
            Map<String, List<FileInfo>> fileInfoEntities) {
        HttpPost httpRequest = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        if (stringEntities != null && !stringEntities.isEmpty()) {
            for (String key : stringEntities.keySet()) {
                try {
                    entity.addPart(
                            key,
                            new StringBody(stringEntities.get(key), Charset
                                    .forName("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        if (fileInfoEntities != null && !fileInfoEntities.isEmpty()) {
            for (String key : fileInfoEntities.keySet()) {
                List<FileInfo> fileList = fileInfoEntities.get(key);
                for (FileInfo fi : fileList) {
                    // The part's filename is the file's own name, with the caller's content type;
                    // the file is read when the entity is written.
                    entity.addPart(key, new FileBody(fi.file, fi.file.getName(),
                            fi.contentType, ""));
                }
            }
        }
        httpRequest.setEntity(entity);
        return httpRequest;
    }

    /**
     * Flattens the map into name/value pairs. A List repeats the key for each element, so
     * tags=[a,b] becomes tags=a and tags=b. Null values are skipped with a warning, and other
     * types throw a RuntimeException. List elements are cast to String, so a non-String element
     * throws ClassCastException. Order follows the HashMap iteration order, not insertion order.
     */
    private List<NameValuePair> generateNameValuePairList(
            Map<String, Object> parameters) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if (parameters == null || parameters.isEmpty()) {
            return params;
        }

        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value == null) {
                Log.w(XQHttRequestTask.class.getName(),
                        "parameter value is null of " + key);
            } else if (value instanceof List) {
                for (Object val : (List) value) {
                    params.add(new BasicNameValuePair(key, (String) val));
                }
            } else if (value instanceof String) {
                params.add(new BasicNameValuePair(key, (String) parameters.get(key)));
            } else {
                throw new RuntimeException("can not support this value type :"
                        + key + "," + ((value == null) ? null : value
                                .getClass()));
            }

        }
        return params;
    }

    /**
     * Fluent description of one request. The method defaults to GET, and all four maps start empty
     * rather than null, which execute depends on because it calls isEmpty on headers and both
     * entity maps.
     */
    public static class XQRequest {

        private String method = METHOD_GET;

        private String url;

        private Map<String, String> headers = new HashMap<String, String>();
        private Map<String, Object> paras = new HashMap<String, Object>();

        private Map<String, String> stringEntities = new HashMap<String, String>();
        private Map<String, List<FileInfo>> fileEntities = new HashMap<String, List<FileInfo>>();

        public static XQRequest create(){
            return new XQRequest();
        }

         public XQRequest() {
        }


        public XQRequest setMethod(String method) {
            this.method = method;
            return this;
        }

        /**
         * Replaces any files already stored under this name instead of adding to them.
         */
        public XQRequest addFileEntity(String name, File file, String contentType) {
            List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
            fileInfoList.add(new FileInfo(file, contentType));
            fileEntities.put(name, fileInfoList);
            return this;
        }

        /**
         * Every file in the list gets the same content type, and an empty list stores an empty
         * entry under the name.
         */
        public XQRequest addFileEntity(String name, List<File> files, String contentType) {
            List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
            for (File file : files) {
                FileInfo fileInfo = new FileInfo(file, contentType);
                fileInfoList.add(fileInfo);
            }
            fileEntities.put(name, fileInfoList);
            return this;
        }

        public XQRequest addStringEntity(String name, String value) {
            stringEntities.put(name, value);
            return this;
        }

        public XQRequest addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * Putting the same name again overwrites the earlier value.
         */
        public XQRequest addPara(String name, String value) {
            paras.put(name, value);
            return this;
        }

        /**
         * A list value is expanded into one repeated parameter per element when the request is
         * built.
         */
        public XQRequest addPara(String name, List<String> value) {
            paras.put(name, value);
            return this;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        public Map<String, Object> getParas() {
            return paras;
        }

        public void setParas(Map<String, Object> paras) {
            this.paras = paras;
        }

        public Map<String, String> getStringEntities() {
            return stringEntities;
        }

        public void setStringEntities(Map<String, String> stringEntities) {
            this.stringEntities = stringEntities;
        }

        public Map<String, List<FileInfo>> getFileEntities() {
            return fileEntities;
        }

        public void setFileEntities(Map<String, List<FileInfo>> fileEntities) {
            this.fileEntities = fileEntities;
        }

        public String getMethod() {
            return method;
        }

        public String getUrl() {
            return url;
        }

        public XQRequest setUrl(String url) {
            this.url = url;
            return this;
        }

    }

    /**
     * The fields are package-private and are read directly by the multipart builder.
     */
    public static class FileInfo {

        public FileInfo(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }

        File file;
        String contentType;
    }

    /**
     * httpStatus stays 0 when no response arrived; data stays null whenever parsing failed or was
     * never reached.
     */
    public static class Result<T> {

        private int httpStatus;
        private T data;
        private Exception responseParserException;
        private Exception httpException;

        public int getHttpStatus() {
            return httpStatus;
        }

        public void setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }

        public Exception getResponseParserException() {
            return responseParserException;
        }

        public void setResponseParserException(Exception responseParserException) {
            this.responseParserException = responseParserException;
        }

        public Exception getHttpException() {
            return httpException;
        }

        public void setHttpException(Exception httpException) {
            this.httpException = httpException;
        }
    }

    /**
     * Gets the raw response body stream; anything it throws is stored as responseParserException
     * instead of propagating.
     */
    public static interface ResponseParser<T> {
        T parse(InputStream in) throws Exception;
    }

    /**
     * Reads with the platform default charset and adds \r\n after every line, so a body a\nb comes
     * back as a\r\nb\r\n, including a trailing line break. The whole body is also written to the
     * debug log.
     */
    public static class StringResponseParser implements ResponseParser<String> {

        @Override
        public String parse(InputStream in) throws Exception {
            StringBuffer out = new StringBuffer();
            final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));
            String inLine = null;
            while ((inLine = bufferReader.readLine()) != null) {
                out.append(inLine + "\r\n");
            }
            String result = out.toString();
            Log.d("XQHttpRequest", result);
            return result;
        }
    }

    /**
     * Copies the body in 1024-byte chunks into a new temp file in the default temp directory,
     * named from a random UUID with the suffix tmp. On a read or write error it closes and deletes
     * the file, then rethrows, so no partial file is returned. The caller owns the returned file
     * and must delete it.
     */
    public static class FileResponseParser implements ResponseParser<File> {

        @Override
        public File parse(InputStream in) throws Exception {
            File file = File.createTempFile(UUID.randomUUID().toString(), "tmp");
            OutputStream outputStream = new FileOutputStream(file);
            try {
                BufferedInputStream bis = new BufferedInputStream(in);
                byte[] byt = new byte[1024];
                int num;
                while ((num = bis.read(byt)) != -1) {
                    outputStream.write(byt, 0, num);
                }
                outputStream.flush();
            } catch (Exception e) {
                outputStream.close();
                file.delete();
                throw e;
            }
            outputStream.close();
            return file;
        }
    }

    /**
     * Manual run outside the app: it downloads one file with a POST through FileResponseParser and
     * prints the Result fields.
     */
    public static void main(String[] args) {
        XQRequest r = new XQRequest()
                .setUrl("http://203.0.113.10:8081/user/register")
                .setMethod(METHOD_POST)
                .addStringEntity("phone", "13800000000")
                .addFileEntity("portrait",
                        new File("/Users/sampleuser/Downloads/2014-05-17 203741.jpg"),
                        "image/jpeg");
        XQHttpClient c = new XQHttpClient();
        r = new XQRequest().setMethod(METHOD_GET)
                .setUrl("http://203.0.113.10:8081/user/login")
                .addPara("phone", "159").addPara("password", "1");

        r = new XQRequest().setMethod(METHOD_POST)
                .setUrl("http://203.0.113.10:8081/user/login")
                .addPara("phone", "159").addPara("password", "1");

        try {
            XQRequest r2 = new XQRequest();
            r2.setMethod(METHOD_POST).setUrl(
                    "http://203.0.113.10:8081/upload/user1.jpg");
            Result<File> s = c.execute(r2, new FileResponseParser());
            printResult(s);
            File data = s.data;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints status, data and both exceptions one per line; the raw Result type lets it take any
     * data type.
     */
    public static void printResult(Result s) {
        System.out.println(s.httpStatus);
        System.out.println(s.data);
        System.out.println(s.httpException);
        System.out.println(s.responseParserException);
    }

}

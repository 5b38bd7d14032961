/*
 * Provides outbound HTTP calls, response writers and JSON message builders for the server.
 * httpRequest sends a request and returns its body or error text; for PATCH it uses a reflection
 * setter. The servlet and HttpExchange writers share one block of cache, CORS and P3P headers.
 * Login works either through the static tokens map (putToken issues a token, getCurrentUser finds
 * it, refreshToken applies idle, age and session limits) or through a Base64 cookie. The
 * string-returning send* methods wrap make* Gson builders in an action/result/id envelope, with
 * times shifted into the user's time zone.
 */
package smpo.server.toolbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeUtility;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.InvalidIndexException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.primitives.Address;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.UmkaAllSettings;
import smpo.server.primitives.User;

public class HttpHelper {

   /**
    * Token store shared by putToken, refreshToken and getCurrentUser. Each user id maps to a list
    * of token records. A record maps the token string to its issue Instant and also holds "ip"
    * (remote host), "session" (session start Instant) and, after first use, "lastquery" (Instant
    * of the latest request). The outer map is a ConcurrentHashMap; the inner lists are plain
    * ArrayLists.
    */
   static Map<Long, List<Map<String, Object>>> tokens = new ConcurrentHashMap<>();

   /**
    * Returns the response body decoded with the charset named by enc. timeout applies to both
    * connect and read, in milliseconds, and 0 means no limit. Failures are not thrown: the method
    * returns the server's error body if one can be read, otherwise the exception's toString.
    * Callers therefore cannot tell a failed call from a successful one by the return type alone.
    */
   public static String httpRequest(String url, String method, String message, String enc, int timeout, Map<String, String> headers) throws IOException, Exception {
      BufferedReader reader = null;
      URLConnection cn = null;
      boolean isHttps = false;
      InputStream errorStream = null;
      try {
         // The scheme is taken from the first eight characters. A URL shorter than that throws
         // StringIndexOutOfBoundsException here; the catch below turns it into a returned
         // e.toString(), because no connection exists yet.
         if (url.toLowerCase().substring(0, 8).equals("https://")) {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            // HttpURLConnection.setRequestMethod rejects PATCH with a ProtocolException, so PATCH
            // goes through the reflective setter in this class instead.
            if (method.equals("PATCH")) {
               setRequestMethod(conn, "PATCH");
            } else {
               conn.setRequestMethod(method);
            }
            cn = conn;
            isHttps = true;
         } else {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            if (method.equals("PATCH")) {
               setRequestMethod(conn, "PATCH");
            } else {
               conn.setRequestMethod(method);
            }
            cn = conn;
         }
         // Caching is off, so every call reaches the server rather than a cached copy.
         cn.setUseCaches(false);
         cn.setReadTimeout(timeout);
         cn.setConnectTimeout(timeout);
         // A null headers map sends only the connection's default headers.
         if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
               cn.setRequestProperty(e.getKey(), e.getValue());
            }
         }
         // Request properties must be set before connect(); once connected, setRequestProperty
         // throws IllegalStateException. That is why the header loop runs first.
         cn.connect();
         // A null message sends no body. A non-null one is written without a charset argument, so
         // it uses the platform default encoding.
         if (message != null) {
            OutputStreamWriter writer = new OutputStreamWriter(cn.getOutputStream());
            writer.write(message);
            writer.flush();
         }
         // getInputStream throws for HTTP status 400 and above, which moves control to the catch
         // block. Otherwise the whole body is read one char at a time until end of stream.
         reader = new BufferedReader(new InputStreamReader(cn.getInputStream(), enc));
         StringBuilder builder = new StringBuilder();
         int ch;
         while ((ch = reader.read()) != -1) {
            builder.append((char) ch);
         }
         String page = builder.toString();
         // Closed and set to null here so the finally block does not close it a second time.
         reader.close();
         reader = null;
         return (page);
      } catch (Exception e) {
         // An error stream exists only when the server answered with an error status. After a
         // connect or timeout failure it is null and the exception text is returned instead.
         if (cn != null) {
            if (isHttps) {
               errorStream = ((HttpsURLConnection) cn).getErrorStream();
            } else {
               errorStream = ((HttpURLConnection) cn).getErrorStream();
            }
         }
         String response = "";
         if (errorStream != null) {
            try (Scanner scanner = new Scanner(errorStream)) {
               // The \Z delimiter makes next() return all remaining input as one token, so the
               // full error body is captured.
               scanner.useDelimiter("\\Z");
               response = scanner.next();
            }
         }
         // An empty error body also falls back to the exception text, so the result is never an
         // empty string from this path.
         return response.isEmpty() ? e.toString() : response;
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException ignored) {
            }
         }
      }
   }

   /**
    * Writes the request method into HttpURLConnection's private "method" field directly. This
    * skips the validation in setRequestMethod, so verbs such as PATCH can be sent.
    */
   public static void setRequestMethod(HttpURLConnection connection, String value) {
      try {
         Object target;
         // The JDK's HTTPS connection class wraps a separate HttpURLConnection in its "delegate"
         // field, and that inner object sends the request, so the field is written there. Any
         // other class is written directly.
         if ("sun.net.www.protocol.https.HttpsURLConnectionImpl".equals(connection.getClass().getName())) {
            Field delegate = connection.getClass().getDeclaredField("delegate");
            delegate.setAccessible(true);
            target = delegate.get(connection);
         } else {
            target = connection;
         }
         Field f = HttpURLConnection.class.getDeclaredField("method");
         f.setAccessible(true);
         f.set(target, value);
      } catch (IllegalAccessException | NoSuchFieldException ex) {
         // Only missing or inaccessible fields are converted, and they become an AssertionError.
         // That is an Error, not an Exception, so it escapes httpRequest's catch block.
         throw new AssertionError(ex);
      }
   }

   /**
    * Writes a blank 1600 by 1200 SVG with status 200 and no-cache, then closes the writer.
    */
   public static void showEmptyPlan(HttpServletResponse resp) throws ObjectNotFoundException, IOException, InvalidIndexException {
      resp.addHeader("Content-Type", "image/svg+xml;charset=utf-8");
      resp.addHeader("Cache-Control", "no-cache");
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.getWriter().write("<svg width=\"1600\" height=\"1200\" xmlns=\"https://www.w3.org/2000/svg\"></svg>");
      resp.getWriter().close();
   }

   /**
    * Loads the stored plan bytes before any header is written, so a lookup or SQL failure
    * propagates to the caller with the response still untouched. The bytes are sent as UTF-8 SVG
    * text.
    */
   public static void showPlan(HttpServletResponse resp, long objectID, int index) throws ObjectNotFoundException, IOException, InvalidIndexException, SQLException {
      byte page[] = ObjectPlan.findByObjectID(objectID).getData();
      resp.addHeader("Content-Type", "image/svg+xml;charset=utf-8");
      resp.addHeader("Cache-Control", "no-cache");
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.getWriter().write(new String(page, "utf-8"));
      resp.getWriter().close();
   }

   /**
    * Validates one token record and returns its user, or null when the session is over. Three
    * limits are checked in order. A session older than 22 whole hours ends it. More than 60 idle
    * minutes since lastquery ends it and deletes the record. A token issued more than 30 minutes
    * ago is replaced through putToken, while the request still succeeds.
    */
   public static User refreshToken(Map<String, Object> paramsToken, String token, long idUser, HttpServletRequest req, HttpServletResponse resp) throws IOException, UserNotFoundException {
      User user = null;
      Object timeStartToken = paramsToken.get(token);
      Object timeStartSession = paramsToken.get("session");
      // Token age is taken before any stamping below. Duration.toMinutes and toHours truncate, so
      // 30 min 59 s counts as 30 and is not yet replaced, and 22 h 59 min counts as 22 and still
      // passes.
      long toMinutes = (Duration.between((Instant) timeStartToken, Instant.now()).toMinutes());
      // On session expiry the record is left in the list and only the header is changed. Only the
      // idle case below removes the record.
      if (Duration.between((Instant) timeStartSession, Instant.now()).toHours() > 22) {
         resp.addHeader("AuthToken", null);
         return user;
      }
      // The first request after issue has no lastquery yet, so it is only stamped. Each later
      // successful call restarts the 60-minute idle window.
      if (paramsToken.containsKey("lastquery")) {
         if ((Duration.between((Instant) paramsToken.get("lastquery"), Instant.now()).toMinutes()) > 60) {
            tokens.get(idUser).remove(paramsToken);
            resp.addHeader("AuthToken", null);
            return user;
         }
         paramsToken.put("lastquery", Instant.now());
      } else {
         paramsToken.put("lastquery", Instant.now());
      }
      // Example: a token issued 31 minutes ago gives toMinutes 31 > 30. putToken then sends a
      // fresh AuthToken header and drops records from the same host, including this one when its
      // ip matches. The old token stops working, but this request still returns the user.
      if (toMinutes > 30) {
         putToken(idUser, resp, req);
      }
      // UserNotFoundException from GuardFactory propagates; getCurrentUser catches it and keeps
      // scanning.
      return (User) GuardFactory.getInstance().getUser(idUser);
   }

   /**
    * Issues a new token from TokenManager for the user and returns it in the AuthToken response
    * header. First it removes that user's records holding the current remote host as any value, so
    * each host keeps at most one record per user while records from other hosts stay.
    */
   public static void putToken(long idUser, HttpServletResponse resp, HttpServletRequest req) throws IOException {
      List<Map<String, Object>> listTokens = tokens.get(idUser);
      // Either check failing means the user has no list yet; that case is handled when the record
      // is stored below.
      if (tokens.containsKey(idUser) && listTokens != null) {
         listTokens.removeIf(map -> map.containsValue(req.getRemoteHost()));
      }
      String token = TokenManager.generateToken(12);
      Map<String, Object> params = new HashMap<>();
      // The token string itself is the map key, which is how getCurrentUser finds the record with
      // containsKey(token).
      params.put(token, Instant.now());
      params.put("ip", req.getRemoteHost());
      params.put("session", Instant.now());
      // A new list is created only for a user's first token. An existing list is mutated in place,
      // so putting it back leaves the map unchanged.
      if (listTokens == null) {
         List<Map<String, Object>> listIfEmpty = new ArrayList<>();
         listIfEmpty.add(params);
         tokens.put(idUser, listIfEmpty);
      } else {
         listTokens.add(params);
         tokens.put(idUser, listTokens);
      }
      resp.addHeader("AuthToken", token);
   }

   /**
    * Stores the login in the SMPO_USER_ID cookie as Base64 of login + "[log_pass_splitter]" +
    * password; getCurrentUser splits on the same marker. getBytes and the later decode both use
    * the platform default charset. Max age is 23*60*60 = 82800 seconds, and HttpOnly keeps page
    * scripts from reading the cookie.
    */
   public static void putCurrentUser(String login, String pass, HttpServletResponse resp) throws IOException {
      String token = new String(Base64.getEncoder().encode((login + "[log_pass_splitter]" + pass).getBytes()));
      Cookie cookie = new Cookie("SMPO_USER_ID", token);
      cookie.setMaxAge(23 * 60 * 60);
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      resp.addCookie(cookie);
   }

   /**
    * Resolves the calling user and returns null on any failed lookup rather than throwing. It
    * tries the AuthToken header first and reads cookies only when no such header is sent. A header
    * that matches no record returns null without falling back to the cookie.
    */
   public static User getCurrentUser(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      User currentUser = null;
      if(req.getHeader("AuthToken") != null){
         String token = req.getHeader("AuthToken");
         // Linear scan over every user's records; the first record holding the token as a key is
         // used.
         for(Map.Entry<Long, List<Map<String, Object>>> tok : tokens.entrySet()) {
            for (Map<String, Object> map : tok.getValue()) {
               if (map.containsKey(token)){
                  try{
                     // Returning right after refreshToken matters. refreshToken and putToken may
                     // remove entries from the list being iterated, and the loop never advances
                     // past that change. A UserNotFoundException is swallowed and the scan goes
                     // on.
                     return currentUser = refreshToken(map, token, tok.getKey(), req, resp);
                  } catch (UserNotFoundException e) {
                  }
               }
            }
         }
      } else if (req.getCookies() != null) {
         for (Cookie c : req.getCookies()) {
            if (c.getName().equals("SMPO_USER_ID")) {
               // While GuardFactory reports blocked, or when the cookie value is empty, no cookie
               // login takes place and null is returned.
               if (GuardFactory.isBlocked() || c.getValue().isEmpty()) {
                  return currentUser;
               }
               try {
                  // Two formats are accepted: first the marker form written by putCurrentUser,
                  // then "login:password". Example: Base64 of "user1:pw" has no marker, so the
                  // first split gives one part, and the second gives ["user1","pw"]. A password
                  // containing ':' gives three parts and null. split drops trailing empty strings,
                  // so an empty password also ends in null.
                  String[] parts = new String(Base64.getDecoder().decode(c.getValue())).split("\\[log_pass_splitter\\]");
                  if (parts.length == 2) {
                     return (User) GuardFactory.getInstance().getUser(parts[0], parts[1]);
                  }
                  parts = new String(Base64.getDecoder().decode(c.getValue())).split("\\:");
                  if (parts.length != 2) {
                     return currentUser;
                  }
                  return (User) GuardFactory.getInstance().getUser(parts[0], parts[1]);
               } catch (IllegalArgumentException | UserNotFoundException e) {
                  Log.log("HTTP", "server").warn(e);
                  return currentUser;
               }
            }
         }
      } else
         return currentUser;

      return currentUser;
   }

   /**
    * Deletes the login cookie by resending it with max age 0. The browser drops it only when name
    * and path "/" match those set in putCurrentUser.
    */
   public static void dropCurrentUser(HttpServletResponse resp) throws IOException {
      Cookie cookie = new Cookie("SMPO_USER_ID", null);
      cookie.setMaxAge(0);
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      resp.addHeader("AuthToken", null);
      resp.addCookie(cookie);
   }

   /**
    * data is inserted raw as the value of result, so it must already be a JSON fragment: "\"ok\""
    * becomes {"result":"ok"} and "5" becomes {"result":5}. The writer is left open. IOExceptions
    * are logged, not thrown.
    */
   public static void sendJson(HttpServletResponse resp, String data) {
      try {
         String body = "{\"result\":" + data + "}";
         resp.setContentType("application/json; charset=UTF-8");
         resp.addHeader("Cache-Control", "no-cache");
         // This header set repeats in every servlet writer below. P3P is a compact privacy-policy
         // header, and the Access-Control headers allow cross-origin calls with credentials.
         resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
         resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
         resp.addHeader("Access-Control-Allow-Credentials", "true");
         resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
         resp.setStatus(HttpServletResponse.SC_OK);
         resp.getWriter().write(body);
      } catch (IOException ex) {
         Log.log("HTTP", "").error(ex, ex);
      }
   }

   /**
    * Status-200 form of the three-argument overload at the end of the class. It catches the
    * IOException that overload throws and logs it.
    */
   public static void sendJsonWithReadyData(HttpServletResponse resp, String data) {
      try {
         sendJsonWithReadyData(resp, data, HttpServletResponse.SC_OK);
      } catch (IOException ex) {
         Log.log("HTTP", "").error(ex, ex);
      }
   }

   /**
    * Same headers as sendJsonWithReadyData, but with a caller-chosen status and IOExceptions
    * caught and logged here. data is written unwrapped.
    */
   public static void sendJsonSpecialForUarm(HttpServletResponse resp, String data, int status) {
      try {
         String body = data;
         resp.setContentType("application/json; charset=UTF-8");
         resp.addHeader("Cache-Control", "no-cache");
         resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
         resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
         resp.addHeader("Access-Control-Allow-Credentials", "true");
         resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
         resp.setStatus(status);
         resp.getWriter().write(body);
      } catch (IOException ex) {
         Log.log("HTTP", "").error(ex, ex);
      }
   }

   /**
    * Writes an HTML page with status 200 and closes the writer. An IOException is dropped without
    * logging, despite the throws clause.
    */
   public static void sendHtmlPage(HttpServletResponse resp, String text) throws IOException {
      try {
         resp.addHeader("Content-Type", "text/html; charset=UTF-8");
         resp.addHeader("Cache-Control", "no-cache");
         resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
         resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
         resp.addHeader("Access-Control-Allow-Credentials", "true");
         resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
         resp.setStatus(HttpServletResponse.SC_OK);
         resp.getWriter().write(text);
         resp.getWriter().close();
      } catch (IOException ignored) {
      }
   }

   /**
    * Produces {"result":<text>,"description":"<description>"}. text must be a raw JSON fragment,
    * and description is placed between quotes as is, so it must not contain quotes or backslashes.
    */
   public static void sendJson(HttpServletResponse resp, String text, String description) throws IOException {
      try {
         text = "{\"result\":" + text + ",\"description\":\"" + description + "\"}";
         resp.addHeader("Content-Type", "text/html; charset=UTF-8");
         resp.addHeader("Cache-Control", "no-cache");
         resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
         resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
         resp.addHeader("Access-Control-Allow-Credentials", "true");
         resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
         resp.setStatus(HttpServletResponse.SC_OK);
         resp.getWriter().write(text);
         resp.getWriter().close();
      } catch (IOException ignored) {
      }
   }

   /**
    * Same {"result":...} wrapper, but for the JDK's built-in HttpServer exchange. The body is
    * encoded to UTF-8 first so its byte count can go into Content-Length.
    */
   public static void sendJson(HttpExchange httpExchange, String text) throws IOException {
      String context = httpExchange.getRemoteAddress().getAddress().getHostAddress();
      try {
         byte page[] = ("{\"result\":" + text + "}").getBytes("UTF-8");
         httpExchange.getResponseHeaders().put("Content-Type", Arrays.asList("application/json; charset=UTF-8"));
         httpExchange.getResponseHeaders().put("Cache-Control", Arrays.asList("no-cache"));
         httpExchange.getResponseHeaders().put("Content-Length", Arrays.asList("" + page.length));
         httpExchange.getResponseHeaders().put("Access-Control-Allow-Methods", Arrays.asList("GET. POST"));
         httpExchange.getResponseHeaders().put("Access-Control-Allow-Headers", Arrays.asList("Content-Type, *"));
         httpExchange.getResponseHeaders().put("Access-Control-Allow-Credentials", Arrays.asList("true"));
         httpExchange.getResponseHeaders().put("P3P", Arrays.asList("CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'"));
         // Copies the request's Origin header values into Access-Control-Allow-Origin, so the
         // calling origin may read the response.
         if (httpExchange.getRequestHeaders().get("Origin") != null) {
            httpExchange.getResponseHeaders().put("Access-Control-Allow-Origin", httpExchange.getRequestHeaders().get("Origin"));
         }
         // Response headers must be sent before getResponseBody is written. A length of 0 tells
         // HttpExchange that the body has no fixed length.
         httpExchange.sendResponseHeaders(HttpServletResponse.SC_OK, 0);
         // try-with-resources closes the body stream before the exchange itself is closed.
         try (OutputStream out = httpExchange.getResponseBody()) {
            out.write(page);
            out.flush();
         }
         httpExchange.close();
      } catch (IOException ex) {
         Log.log("HTTP", context).error(ex, ex);
      }
   }

   /**
    * Builds a fragment so the final body is {"result":"error","description":"<text>"}; for example
    * "no access" gives {"result":"error","description":"no access"}. text sits between quotes
    * unescaped.
    */
   public static void sendError(HttpExchange httpExchange, String text) throws IOException {
      sendJson(httpExchange, "\"error\",\"description\":\"" + text + "\"");
   }

   /**
    * Servlet twin of the HttpExchange sendError above; it gives the same body shape with status
    * 200.
    */
   public static void sendError(HttpServletResponse resp, String text) throws IOException {
      sendJson(resp, "\"error\",\"description\":\"" + text + "\"");
   }

   /**
    * Content-Length counts UTF-8 bytes, not chars: "ä" is one char but two bytes. IOExceptions are
    * logged with the caller's remote address.
    */
   public static void sendPage(HttpServletRequest req, HttpServletResponse resp, String text) throws IOException {
      String context = req.getRemoteAddr();
      try {
         resp.addHeader("Content-Type", "text/html; charset=UTF-8");
         resp.addHeader("Cache-Control", "no-cache");
         resp.addHeader("Content-Length", "" + text.getBytes("UTF-8").length);
         resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
         resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
         resp.addHeader("Access-Control-Allow-Credentials", "true");
         resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
         if (req.getHeader("Origin") != null) {
            resp.addHeader("Access-Control-Allow-Origin", "Origin");
         }
         resp.setStatus(HttpServletResponse.SC_OK);
         resp.getWriter().write(text);
         resp.getWriter().close();
      } catch (IOException ex) {
         Log.log("HTTP", context).error(ex, ex);
      }
   }

   /**
    * Sends bytes as a file download. A null or empty name becomes export.xml. The name is MIME
    * B-encoded with UTF-8 in the "=?UTF-8?B?...?=" form, so non-ASCII names survive inside the
    * header.
    */
   public static void uploadXML(HttpServletRequest req, HttpServletResponse resp, byte page[], String name, String enc) throws IOException {
      name = name != null && !name.isEmpty() ? name : "export.xml";
      String context = req.getRemoteAddr();
      try {
         resp.addHeader("Content-Type", "application/octet-stream");
         resp.addHeader("Content-Disposition", "attachment; filename=" + MimeUtility.encodeText(name, "UTF-8", "B"));
         resp.addHeader("Content-Transfer-Encoding", "binary");
         resp.addHeader("Cache-Control", "no-cache");
         resp.addHeader("Content-Length", "" + page.length);
         resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
         resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
         resp.addHeader("Access-Control-Allow-Credentials", "true");
         resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
         if (req.getHeader("Origin") != null) {
            resp.addHeader("Access-Control-Allow-Origin", "Origin");
         }
         resp.setStatus(HttpServletResponse.SC_OK);
         // The bytes go through the output stream, not the writer, so no charset conversion
         // touches them.
         resp.getOutputStream().write(page);
         resp.getOutputStream().flush();
         resp.getOutputStream().close();
      } catch (IOException ex) {
         Log.log("HTTP", context).error(ex, ex);
      }
   }

   /**
    * Same download response as uploadXML, with the same export.xml default. Here the name goes
    * into Content-Disposition unencoded, so it has to be header-safe ASCII.
    */
   public static void uploadBinary(HttpServletRequest req, HttpServletResponse resp, byte page[], String name, String enc) throws IOException {
      name = name != null && !name.isEmpty() ? name : "export.xml";
      String context = req.getRemoteAddr();
      try {
         resp.addHeader("Content-Type", "application/octet-stream");
         resp.addHeader("Content-Disposition", "attachment; filename=" + name);
         resp.addHeader("Content-Transfer-Encoding", "binary");
         resp.addHeader("Cache-Control", "no-cache");
         resp.addHeader("Content-Length", "" + page.length);
         resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
         resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
         resp.addHeader("Access-Control-Allow-Credentials", "true");
         resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
         if (req.getHeader("Origin") != null) {
            resp.addHeader("Access-Control-Allow-Origin", "Origin");
         }
         resp.setStatus(HttpServletResponse.SC_OK);
         resp.getOutputStream().write(page);
         resp.getOutputStream().flush();
         resp.getOutputStream().close();
      } catch (IOException ex) {
         Log.log("HTTP", context).error(ex, ex);
      }
   }

   /**
    * Returns {"action":"error","result":{"description":...},"id":...} as a string. Gson escapes
    * the text, unlike the servlet sendError variants.
    */
   public static String sendError(String error, String id) {
      JsonObject result = new JsonObject();
      result.addProperty("description", error);
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "error");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Same envelope as the Gson sendError above, with action "info".
    */
   public static String sendInfo(String info, String id) {
      JsonObject result = new JsonObject();
      result.addProperty("description", info);
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "info");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Envelope with action "add" and result.objects from makeObjects. An ObjectNotFoundException
    * for any one object aborts the whole message.
    */
   public static String sendObjects(IResponsible user, String id) throws ObjectNotFoundException {
      JsonObject result = new JsonObject();
      result.add("objects", makeObjects(user));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Same envelope as sendObjects, with result.alarmButtons from makeAlarmButtons.
    */
   public static String sendAlarmButtons(IResponsible user, String id) throws ObjectNotFoundException {
      JsonObject result = new JsonObject();
      result.add("alarmButtons", makeAlarmButtons(user));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Acknowledgement {"action":"done","result":"OK","id":id}.
    */
   public static String sendDone(String id) {
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "done");
      resp.addProperty("result", "OK");
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Pushed update with action "update" and no id field. Times are converted to the user's zone.
    */
   public static String sendObject(IGuardObject go, IResponsible user) throws ObjectNotFoundException {
      JsonObject result = new JsonObject();
      result.add("object", makeObject(go, user.getTimeZone()));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "update");
      resp.add("result", result);
      return resp.toString();
   }

   /**
    * Update message for a device-bound object, built from the given settings instead of the plain
    * object form.
    */
   public static String sendUmka(IGuardObject go, UmkaAllSettings u, String timezone) throws ObjectNotFoundException, IllegalArgumentException, IllegalAccessException {
      JsonObject result = new JsonObject();
      result.add("object", makeUmka(go, u, timezone));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "update");
      resp.add("result", result);
      return resp.toString();
   }

   /**
    * Builds the user's object list. makeUmka describes objects bound to the user's device (umka ID
    * other than -1), once for each settings row under the user's key whose responsible id equals
    * the user's id. Other objects, and bound ones with no matching row or with an error, fall back
    * to makeObject. Two matching rows give two entries for the same object.
    */
   private static JsonArray makeObjects(IResponsible user) throws ObjectNotFoundException {
      JsonArray objects = new JsonArray();
      List<Long> umkas = new ArrayList<>();
      try {
         // A failed device lookup is only logged and leaves the bound set empty, so every object
         // then takes the plain path.
         if (user.getUmkaID() != -1) {
            IDevice device = GuardFactory.getInstance().getDevice(user.getUmkaID());
            umkas.addAll(device.getObjects());
         }
      } catch (Exception ex) {
         Log.log("Websocket", "Umka").error(ex, ex);
      }

      for (Long id : user.getObjects()) {
         IGuardObject obj = GuardFactory.getInstance().getObject(id);
         if (umkas.contains(obj.getId())) {
            Log.log("Websocket", "Umka").info("\u0424\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0433\u043e \u043e\u0431\u044a\u0435\u043a\u0442\u0430");
            boolean found = false;
            try {
               // Keys longer than 10 characters are shortened through decode before the settings
               // lookup; shorter keys are used as is.
               List<UmkaAllSettings> umkaList = UmkaAllSettings.list(user.getUmkaKey().length() > 10 ? decode(user.getUmkaKey()) : user.getUmkaKey());
               if (umkaList.isEmpty()) {
                  Log.log("Websocket", "Umka").info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u043c\u043a\u0438 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b");
               } else {
                  Log.log("Websocket", "Umka").info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u043c\u043a\u0438 \u043d\u0430\u0439\u0434\u0435\u043d\u044b " + umkaList.size());
                  for (UmkaAllSettings u : umkaList) {
                     if (u.getIdResponsible() == user.getId()) {
                        objects.add(makeUmka(obj, u, user.getTimeZone()));
                        found = true;
                     } else {
                        Log.log("Websocket", "Umka").info("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0443\u043c\u043a\u0438 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442. ID \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f: " + user.getId() + ", ID \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u0443\u043c\u043a\u0438: " + u.getIdResponsible());
                     }
                  }
               }
            } catch (Exception ex) {
               Log.log("Websocket", "Umka").error(ex, ex);
            }
            // found stays false on an empty list, when no row matches, or when an exception hits
            // before any row was added. decode failing on a short key counts as such an exception.
            if (!found) {
               objects.add(makeObject(obj, user.getTimeZone()));
            }
         } else {
            objects.add(makeObject(obj, user.getTimeZone()));
         }
      }
      return objects;
   }

   /**
    * Same logic as makeObjects, but only objects with type ID 11 are included; all others are
    * skipped. Here the bound check sits inside the try, so type-11 objects not bound to the device
    * go straight to makeObject.
    */
   private static JsonArray makeAlarmButtons(IResponsible user) throws ObjectNotFoundException {
      JsonArray objects = new JsonArray();
      List<Long> umkas = new ArrayList<>();
      try {
         if (user.getUmkaID() != -1) {
            IDevice device = GuardFactory.getInstance().getDevice(user.getUmkaID());
            umkas.addAll(device.getObjects());
         }
      } catch (Exception ex) {
         Log.log("Websocket", "Umka").error(ex, ex);
      }

      for (Long id : user.getObjects()) {
         IGuardObject obj = GuardFactory.getInstance().getObject(id);
         if(obj.getTypeID() == 11L) {
            Log.log("Websocket", "Umka").info("\u0424\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0433\u043e \u043e\u0431\u044a\u0435\u043a\u0442\u0430");
            boolean found = false;
            try {
               if (umkas.contains(id)) {
                  List<UmkaAllSettings> umkaList = UmkaAllSettings.list(user.getUmkaKey().length() > 10 ? decode(user.getUmkaKey()) : user.getUmkaKey());
                  if (umkaList.isEmpty()) {
                     Log.log("Websocket", "Umka").info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u043c\u043a\u0438 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b");
                  } else {
                     Log.log("Websocket", "Umka").info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u043c\u043a\u0438 \u043d\u0430\u0439\u0434\u0435\u043d\u044b " + umkaList.size());
                     for (UmkaAllSettings u : umkaList) {
                        if (u.getIdResponsible() == user.getId()) {
                           objects.add(makeUmka(obj, u, user.getTimeZone()));
                           found = true;
                        } else {
                           Log.log("Websocket", "Umka").info("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0443\u043c\u043a\u0438 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442. ID \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f: " + user.getId() + ", ID \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u0443\u043c\u043a\u0438: " + u.getIdResponsible());
                        }
                     }
                  }
               }
            } catch (Exception ex) {
               Log.log("Websocket", "Umka").error(ex, ex);
            }
            if (!found) {
               objects.add(makeObject(obj, user.getTimeZone()));
            }
         }
      }
      return objects;
   }

   /**
    * Full object record with statuses as text. lastPacketTime is epoch milliseconds from makeTime,
    * shifted to the given zone.
    */
   private static JsonObject makeObject(IGuardObject obj, String timezone) {
      JsonObject object = new JsonObject();
      object.addProperty("objectID", obj.getId());
      object.addProperty("typeID", obj.getTypeID());
      object.addProperty("alarmStatus", obj.getAlarmStatus().toString());
      object.addProperty("guardStatus", obj.getGuardStatus().toString());
      object.addProperty("faultStatus", obj.getFaultStatus().toString());
      object.addProperty("lastPacketTime", makeTime(timezone, obj.getLastPacketTime()));
      object.addProperty("description", obj.getDescription());
      object.addProperty("customName", obj.getCustomName());
      object.addProperty("name", obj.getName());
      object.add("address", makeAddress(obj.getAddress()));
      object.add("location", makeLocation(obj.getLocation()));
      return object;
   }

   /**
    * Slimmer record without statuses or address, plus a nested "umka" object copied field by field
    * from the settings row.
    */
   private static JsonObject makeUmka(IGuardObject obj, UmkaAllSettings umkaSettings, String timezone) throws IllegalArgumentException, IllegalAccessException {
      JsonObject object = new JsonObject();
      JsonObject umka = new JsonObject();
      object.addProperty("objectID", obj.getId());
      object.addProperty("typeID", obj.getTypeID());
      object.addProperty("number", obj.getNumber());
      object.addProperty("customName", obj.getCustomName());
      object.addProperty("name", obj.getName());
      object.addProperty("lastPacketTime", makeTime(timezone, obj.getLastPacketTime()));
      object.add("location", makeLocation(obj.getLocation()));
      umka.addProperty("umkaKey", umkaSettings.getUmkaKey());
      umka.addProperty("name", umkaSettings.getNameDevice());
      umka.addProperty("sim", umkaSettings.getSim());
      umka.addProperty("profile", umkaSettings.getProfile());
      umka.addProperty("pedometr", umkaSettings.getPedometr());
      umka.addProperty("sossmsSwitch", umkaSettings.getSosSmsSwitch());
      umka.addProperty("removeAlarm", umkaSettings.getRemoveAlarm());
      umka.addProperty("batteAlarm", umkaSettings.getBatteAlarm());
      umka.addProperty("centerNumber", umkaSettings.getCenterNumber());
      umka.addProperty("phbNumber", umkaSettings.getPhbnNumber());
      umka.addProperty("phbNumber2", umkaSettings.getPhbnNumber2());
      umka.addProperty("phbNumber3", umkaSettings.getPhbnNumber3());
      umka.addProperty("phbNumber4", umkaSettings.getPhbnNumber4());
      umka.addProperty("langTimezone", umkaSettings.getLangTimezone());
      umka.addProperty("sosNumber1", umkaSettings.getSosNumber1());
      umka.addProperty("sosNumber2", umkaSettings.getSosNumber2());
      umka.addProperty("sosNumber3", umkaSettings.getSosNumber3());
      umka.addProperty("levelCarge", umkaSettings.getLevelCarge());
      object.add("umka", umka);
      return object;
   }

   /**
    * Builds a 10-character string from the characters at positions 1, 2, 4, 5, 7, 8, 9, 11, 12 and
    * 13 of c. It skips 0, 3, 6 and 10 and ignores anything after 13. The input needs at least 14
    * characters, or charAt throws StringIndexOutOfBoundsException. Example: "abcdefghijklmn" gives
    * "bcefhijlmn".
    */
   public static String decode(String c)
   {
      final StringBuilder sb = new StringBuilder();
      sb.append(c.charAt(1));
      sb.append(c.charAt(2));
      sb.append(c.charAt(4));
      sb.append(c.charAt(5));
      sb.append(c.charAt(7));
      sb.append(c.charAt(8));
      sb.append(c.charAt(9));
      sb.append(c.charAt(11));
      sb.append(c.charAt(12));
      sb.append(c.charAt(13));
      return sb.toString();
   }


   /**
    * Copies each address part to a same-named JSON property.
    */
   private static JsonObject makeAddress(Address addr) {
      JsonObject address = new JsonObject();
      address.addProperty("building", addr.getBuilding());
      address.addProperty("city", addr.getCity());
      address.addProperty("corpus", addr.getCorpus());
      address.addProperty("country", addr.getCountry());
      address.addProperty("flat", addr.getFlat());
      address.addProperty("house", addr.getHouse());
      address.addProperty("street", addr.getStreet());
      address.addProperty("zip", addr.getZip());
      return address;
   }

   /**
    * Rounds each coordinate to four decimals with Math.round, halves going up. Example: 55.755812
    * * 10000 = 557558.12, which rounds to 557558 and gives 55.7558.
    */
   public static JsonObject makeLocation(Location loc) {
      JsonObject location = new JsonObject();
      location.addProperty("lat", Math.round(loc.getLatitude() * 10000.0) / 10000.0);
      location.addProperty("lng", Math.round(loc.getLongitude() * 10000.0) / 10000.0);
      return location;
   }

   /**
    * Envelope with action "add" and result.contract. With withResponsibles set, the contract also
    * carries the collector flag and a short responsible list.
    */
   public static String sendContract(IResponsible user, boolean withResponsibles, String id) throws ContractNotFoundException {
      JsonObject result = new JsonObject();
      result.add("contract", makeContract(user, withResponsibles));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * The contract comes from GuardFactory for this user, and ContractNotFoundException propagates.
    * Status and both dates are sent as their toString text.
    */
   private static JsonObject makeContract(IResponsible user, boolean withResponsibles) throws ContractNotFoundException {
      JsonObject contract = new JsonObject();
      IContract cont = GuardFactory.getInstance().getContract(user);
      contract.addProperty("number", cont.getNumber());
      contract.addProperty("status", cont.getStatus().toString());
      contract.addProperty("dateStart", cont.getDateStart().toString());
      contract.addProperty("dateEnd", cont.getDateEnd().toString());
      if (withResponsibles) {
         contract.addProperty("collector", user.isCollector());
         contract.add("responsibles", makeResponsiblesShort(cont.getResponsibles()));
      }
      return contract;
   }

   /**
    * Keeps the contract's responsible order, one short record each.
    */
   private static JsonArray makeResponsiblesShort(List<IResponsible> resps) {
      JsonArray responsibles = new JsonArray();
      for (IResponsible responsible : resps) {
         responsibles.add(makeResponsibleShort(responsible));
      }
      return responsibles;
   }

   /**
    * Short form with only the id and the name parts; no login, keys or objects.
    */
   private static JsonObject makeResponsibleShort(IResponsible resp) {
      JsonObject responsible = new JsonObject();
      responsible.addProperty("responsibleID", resp.getId());
      responsible.addProperty("name", resp.getName());
      responsible.addProperty("lastName", resp.getLastName());
      responsible.addProperty("surname", resp.getSurname());
      responsible.addProperty("title", resp.getTitle());
      return responsible;
   }

   /**
    * Envelope with action "add" and result.devices, the short records from makeDevices.
    */
   public static String sendDevices(IResponsible user, String id) throws ObjectNotFoundException, DeviceNotFoundException {
      JsonObject result = new JsonObject();
      result.add("devices", makeDevices(user));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Single full device record under action "get".
    */
   public static String sendDevice(IDevice device, String id) throws ObjectNotFoundException, DeviceNotFoundException {
      JsonObject result = new JsonObject();
      result.add("device", makeDevice(device));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "get");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Union of the devices of all the user's objects. The HashSet removes ids shared by several
    * objects: objects with devices {1,2} and {2,3} give three entries. Output order follows
    * HashSet iteration, not object order.
    */
   private static JsonArray makeDevices(IResponsible user) throws ObjectNotFoundException, DeviceNotFoundException {
      JsonArray devices = new JsonArray();
      Set<Long> deviceIDs = new HashSet<>();
      for (Long objectID : user.getObjects()) {
         for (Long deviceID : GuardFactory.getInstance().getObject(objectID).getDeviceList()) {
            deviceIDs.add(deviceID);
         }
      }
      for (Long deviceID : deviceIDs) {
         devices.add(makeDeviceShort(GuardFactory.getInstance().getDevice(deviceID)));
      }
      return devices;
   }

   /**
    * Full device record with statuses as text and the ids of the objects it serves.
    */
   private static JsonObject makeDevice(IDevice dev) {
      JsonObject device = new JsonObject();
      device.addProperty("deviceID", dev.getId());
      device.addProperty("type", dev.getTypeID());
      device.addProperty("barcode", dev.getBarCode());
      device.addProperty("guardStatus", dev.getGuardStatus().toString());
      device.addProperty("alarmStatus", dev.getAlarmStatus().toString());
      device.addProperty("faultStatus", dev.getFaultStatus().toString());
      JsonArray objects = new JsonArray();
      for(Long objectID : dev.getObjects()){
         objects.add(new JsonPrimitive(objectID));
      }
      device.add("objects", objects);
      return device;
   }

   /**
    * Id, type and barcode only; used for device lists.
    */
   private static JsonObject makeDeviceShort(IDevice dev) {
      JsonObject device = new JsonObject();
      device.addProperty("deviceID", dev.getId());
      device.addProperty("type", dev.getTypeID());
      device.addProperty("barcode", dev.getBarCode());
      return device;
   }

   /**
    * Envelope with action "add" and result.sections for one object.
    */
   public static String sendSections(Long objectID, String id) throws ObjectNotFoundException, SectionNotFoundException {
      JsonObject result = new JsonObject();
      result.add("sections", makeSections(objectID));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Pushed section update with action "update" and no id.
    */
   public static String sendSection(ISection sec) throws ObjectNotFoundException, SectionNotFoundException {
      JsonObject result = new JsonObject();
      result.add("section", makeSection(sec));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "update");
      resp.add("result", result);
      return resp.toString();
   }

   /**
    * Sorts a copy of the section ids ascending, so the client sees a stable order and the list
    * from getSectionList is left unchanged.
    */
   private static JsonArray makeSections(Long objectID) throws ObjectNotFoundException, SectionNotFoundException {
      JsonArray sections = new JsonArray();
      List<Long> sectionsIDs = new ArrayList<>(GuardFactory.getInstance().getObject(objectID).getSectionList());
      Collections.sort(sectionsIDs);
      for (Long sectionID : sectionsIDs) {
         sections.add(makeSection(GuardFactory.getInstance().getSection(sectionID)));
      }
      return sections;
   }

   /**
    * deviceNumber needs a device lookup. A missing device leaves that key out and stores fixed
    * placeholder text instead, so one broken reference does not lose the section.
    */
   private static JsonObject makeSection(ISection sect) {
      JsonObject section = new JsonObject();
      section.addProperty("sectionID", sect.getId());
      section.addProperty("deviceID", sect.getDeviceID());
      try {
         section.addProperty("deviceNumber", GuardFactory.getInstance().getDevice(sect.getDeviceID()).getNumber());
      } catch (DeviceNotFoundException ex) {
         section.addProperty("objectName", "\u043f\u0440\u0438\u0431\u043e\u0440 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
      }
      section.addProperty("guardStatus", sect.getGuardStatus().toString());
      section.addProperty("faultStatus", sect.getFaultStatus().toString());
      section.addProperty("alarmStatus", sect.getAlarmStatus().toString());
      section.addProperty("index", sect.getIndex());
      section.addProperty("description", sect.getDescription());
      section.addProperty("customName", sect.getCustomName());
      section.addProperty("objectID", sect.getObjectID());
      return section;
   }

   /**
    * Example: section 42 with state true gives {"action":"spin","result":{"42":true}}; the id
    * becomes the property name.
    */
   public static String sendSpinnerState(long sectionID, boolean state) throws ObjectNotFoundException, SectionNotFoundException {
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "spin");
      resp.add("result", makeSpinnerState(sectionID, state));
      return resp.toString();
   }

   private static JsonObject makeSpinnerState(long sectionID, boolean state) {
      JsonObject object = new JsonObject();
      object.addProperty(String.valueOf(sectionID), state);
      return object;
   }

   /**
    * Envelope with the event list. The objectID and envelopeID used for the query are echoed back
    * in result.
    */
   public static String sendEvents(IResponsible user, int limit, long objectID, long envelopeID, Timestamp start, Timestamp stop, String id) throws TableNotFoundException, SQLException {
      JsonObject result = new JsonObject();
      result.add("events", makeEvents(user, limit, objectID, envelopeID, start, stop));
      result.addProperty("objectID", objectID);
      result.addProperty("envelopeID", envelopeID);
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Pushed single event with action "add" and no id.
    */
   public static String sendEvent(IEnvelope envelope, IResponsible user) throws TableNotFoundException, SQLException {
      JsonObject result = new JsonObject();
      result.add("event", makeEvent(envelope, user.getTimeZone()));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      return resp.toString();
   }

   /**
    * objectID -1 means all of the user's objects. envelopeID, start and stop are passed through to
    * Envelope.fastList unchanged.
    */
   private static JsonArray makeEvents(IResponsible user, int limit, long objectID, long envelopeID, Timestamp start, Timestamp stop) throws TableNotFoundException, SQLException {
      JsonArray events = new JsonArray();
      List<Long> objects = new ArrayList<>();
      if (objectID != -1) {
         objects.add(objectID);
      } else {
         objects.addAll(user.getObjects());
      }
      List<IEnvelope> tmp = new ArrayList<>();
      if (!objects.isEmpty()) {
         // Over-fetches ten times the limit so that envelopes rejected by the filter still leave
         // enough to fill it; limit 5 asks for up to 50. An empty object list skips the query
         // entirely.
         tmp.addAll(Envelope.fastList(objects, start, stop, limit * 10, envelopeID));
      }
      for (IEnvelope e : tmp) {
         try {
            // passThrow applies the user's table. A BlockedByFilterException drops that envelope
            // without counting it toward the limit.
            IEnvelope envelope = EventConverter.getInstance().passThrow(user.getTableID(), e);
            events.add(makeEvent(envelope, user.getTimeZone()));
            // limit counts accepted events only and is checked after each add. With limit 3, the
            // third accepted event brings it to 0 and stops the loop. With a limit of 0 or less,
            // the first accepted event is still added before the break.
            if (--limit > 0) {
               continue;
            }
            break;
         } catch (BlockedByFilterException e2) {
         }
      }
      return events;
   }

   /**
    * Builds one event record. A missing object or device is replaced by fixed placeholder text, so
    * one broken reference does not drop the event.
    */
   private static JsonObject makeEvent(IEnvelope envelope, String timezone) {
      JsonObject event = new JsonObject();
      event.addProperty("envelopeID", envelope.getId());
      event.addProperty("bgColor", envelope.getBgColor());
      event.addProperty("message", envelope.getMessage());
      event.addProperty("receiveTime", makeTime(timezone, envelope.getReceiveTime()));
      event.addProperty("objectID", envelope.getObjectID());
      try {
         event.addProperty("customName", GuardFactory.getInstance().getObject(envelope.getObjectID()).getCustomName());
         event.addProperty("objectName", GuardFactory.getInstance().getObject(envelope.getObjectID()).getName());
      } catch (ObjectNotFoundException ex) {
         event.addProperty("customName", "\u043e\u0431\u044a\u0435\u043a\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
         event.addProperty("objectName", "\u043e\u0431\u044a\u0435\u043a\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
      }
      try {
         event.addProperty("deviceNumber", GuardFactory.getInstance().getDevice(envelope.getDeviceID()).getNumber());
      } catch (DeviceNotFoundException ex) {
         event.addProperty("deviceNumber", "\u043f\u0440\u0438\u0431\u043e\u0440 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
      }
      event.addProperty("deviceID", envelope.getDeviceID());
      event.addProperty("section", envelope.getSection());
      event.addProperty("sensor", envelope.getSensor());
      event.addProperty("info", envelope.getInfo());
      return event;
   }

   /**
    * Shifts the timestamp into the named zone through AtomTime.toLocal and returns epoch
    * milliseconds. An unknown zone id makes TimeZone.getTimeZone return GMT.
    */
   private static long makeTime(String timezone, Timestamp time) {
      return AtomTime.toLocal(TimeZone.getTimeZone(timezone), time).getTime();
   }

   /**
    * Result is "success" when flag is true, otherwise "badToken".
    */
   public static String sendLogin(boolean flag, String id) {
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "login");
      resp.addProperty("result", flag ? "success" : "badToken");
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Envelope with action "add" whose track is a list of coordinate pairs.
    */
   public static String sendUmkaTrack(List<Location> locationData, String id) throws TableNotFoundException, SQLException {
      JsonObject result = new JsonObject();
      result.add("track", makeUmkaTrack(locationData));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Each point becomes a two-element [lat,lng] array rather than an object, rounded to four
    * decimals like makeLocation, for example [[55.7558,37.6173]].
    */
   private static JsonArray makeUmkaTrack(List<Location> locationData){
      JsonArray location = new JsonArray();
      for (Location loc : locationData) {
         JsonArray latlngArray = new JsonArray();
         latlngArray.add(new JsonPrimitive(Math.round(loc.getLatitude() * 10000) / 10000.0));
         latlngArray.add(new JsonPrimitive(Math.round(loc.getLongitude() * 10000) / 10000.0));
         location.add(latlngArray);
      }
      return location;
   }

   /**
    * Reframes a '*'-separated command: the second part becomes id, the third becomes content, and
    * anything after the third part is dropped. The length field is the content's char count as
    * four lowercase hex digits. Example: "a*123*UPLOAD,60" gives "[CS*123*0009*UPLOAD,60]", and a
    * 26-char content gets "001a". Empty text, or text with fewer than three parts, gives "".
    */
   public static String prepareCommand(String text) {
      if(!text.isEmpty() && text.split("\\*").length >= 3) {
         String arr[] = text.split("\\*");
         String id = arr[1];
         String content = arr[2];
         return String.format("[CS*%s*%04x*%s]", id, content.length(), content);
      } else {
         return "";
      }
   }

   /**
    * Delivers the command only to an active receiver, as a map under key "umkaCommand" with a null
    * first argument; inactive receivers get nothing.
    */
   public static void sendCommand(IReceiver receiver, String readData) {
      if(receiver.isActive()) {
         Map<String, Object> command = new HashMap<>();
         command.put("umkaCommand", readData);
         receiver.receive(null, command);
      }
   }

   /**
    * True only for exactly 11 characters, all digits: "12345678901" passes, while "+2345678901"
    * and a 10-digit string fail. A null number throws NullPointerException.
    */
   public static boolean checkPhoneNumber(String number) {
      return number.matches("\\d*") && (number.length() == 11);
   }

   /**
    * Envelope with action "get" and the full responsible records.
    */
   public static String sendResponsibles(List<IResponsible> responsibles, String id) throws ContractNotFoundException, ObjectNotFoundException {
      JsonObject result = new JsonObject();
      result.add("responsibles", makeResponsibles(responsibles));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "get");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Any ObjectNotFoundException while building one record aborts the whole list.
    */
   private static JsonArray makeResponsibles(List<IResponsible> resps) throws ObjectNotFoundException {
      JsonArray responsibles = new JsonArray();
      for (IResponsible responsible : resps) {
         responsibles.add(makeResponsible(responsible));
      }
      return responsibles;
   }

   /**
    * Full responsible record. Note the key mapping: "surname" takes getLastName, "patronymic"
    * takes getSurname and "umkaID" takes getUmkaKey. Objects are listed in order, while devices
    * are the HashSet union over those objects, so their order is unspecified.
    */
   private static JsonObject makeResponsible(IResponsible resp) throws ObjectNotFoundException {
      JsonObject responsible = new JsonObject();
      responsible.addProperty("responsibleID", resp.getId());
      responsible.addProperty("name", resp.getName());
      responsible.addProperty("surname", resp.getLastName());
      responsible.addProperty("patronymic", resp.getSurname());
      responsible.addProperty("login", resp.getLogin());
      responsible.addProperty("accessAlarmButton", resp.isAccessAlarmbutton());
      responsible.addProperty("accessCustomerAccount", resp.isAccessCustomeraccount());
      responsible.addProperty("accessUmka", resp.isAccessUmka());
      responsible.addProperty("umkaID", resp.getUmkaKey());
      responsible.addProperty("writeTrackOfMovement", resp.isWriteTrack());
      JsonArray keys = new JsonArray();
      for (IPassKey key : resp.getPassKeys()) {
         JsonObject keyObject = new JsonObject();
         keyObject.addProperty("keyID", key.getId());
         keyObject.addProperty("deviceID", key.getDeviceID());
         keyObject.addProperty("value", key.getKey());
         keys.add(keyObject);
      }
      responsible.add("deviceKeys", keys);
      JsonArray devicesArray = new JsonArray();
      JsonArray objects = new JsonArray();
      Set<Long> devices = new HashSet<>();
      for (Long objectID : resp.getObjects()) {
         objects.add(new JsonPrimitive(objectID));
         devices.addAll(GuardFactory.getInstance().getObject(objectID).getDeviceList());
      }
      devices.forEach(deviceID -> devicesArray.add(new JsonPrimitive(deviceID)));
      responsible.add("devices", devicesArray);
      responsible.add("objects", objects);
      return responsible;
   }

   /**
    * Alarm-button form of each responsible, in input order.
    */
   public static JsonArray makeABResponsibles(List<IResponsible> resps) {
      JsonArray responsibles = new JsonArray();
      for (IResponsible responsible : resps) {
         responsibles.add(makeABResponsible(responsible));
      }
      return responsibles;
   }

   /**
    * Record with the stored MD5 password, the first phone or "", and the number of the first
    * contract from getContracts. The contract number is "" when there are no contracts or the
    * lookup fails.
    */
   private static JsonObject makeABResponsible(IResponsible resp) {
      JsonObject responsible = new JsonObject();
      responsible.addProperty("responsibleID", resp.getId());
      responsible.addProperty("name", resp.getName());
      responsible.addProperty("lastName", resp.getLastName());
      responsible.addProperty("surname", resp.getSurname());
      responsible.addProperty("login", resp.getLogin());
      responsible.addProperty("password", resp.getMd5Password());
      responsible.addProperty("phone", resp.getPhones().isEmpty() ? "" : resp.getPhones().get(0).getPhone());
      String contract = "";
      try {
         contract = resp.getContracts().isEmpty() ? "" : GuardFactory.getInstance().getContract(resp.getContracts().iterator().next().longValue()).getNumber();
      } catch (ContractNotFoundException ex) {
      }
      responsible.addProperty("contract", contract);
      // Evaluates as deleted OR no alarm-button access: a live account without that access is also
      // reported as deleted.
      responsible.addProperty("deleted", resp.isDeleted() ? resp.isDeleted() : !resp.isAccessAlarmbutton());
      return responsible;
   }

   /**
    * Result holds only {"port":N}, under action "get".
    */
   public static String sendWaitingDevicePortInfo(int port, String id) {
      JsonObject ports = new JsonObject();
      ports.addProperty("port", port);
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "get");
      resp.add("result", ports);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * Track of time-stamped points for one object, under action "add".
    */
   public static String sendObjectLocation(String timezone, Long objectID, List<Location> locations, String id) {
      JsonObject result = new JsonObject();
      result.add("track", makeTrack(timezone, locations));
      JsonObject resp = new JsonObject();
      resp.addProperty("action", "add");
      resp.add("result", result);
      resp.addProperty("id", id);
      return resp.toString();
   }

   /**
    * A failure on one point is logged and that point skipped, so the rest of the track is still
    * sent.
    */
   private static JsonArray makeTrack(String timezone, List<Location> locations){
      JsonArray result = new JsonArray();
      locations.forEach(location -> {
         try {
            result.add(makeLocationWithTime(timezone, location));
         } catch (Exception ex){
            Log.log("Websocket", "makeTrack").error(ex, ex);
         }
      });
      return result;
   }

   /**
    * Like makeLocation, plus the point's time as epoch milliseconds in the given zone.
    */
   private static JsonObject makeLocationWithTime(String timezone, Location loc) {
      JsonObject location = new JsonObject();
      location.addProperty("time", makeTime(timezone, loc.getTime()));
      location.addProperty("lat", Math.round(loc.getLatitude() * 10000.0) / 10000.0);
      location.addProperty("lng", Math.round(loc.getLongitude() * 10000.0) / 10000.0);
      return location;
   }

   /**
    * Gson builds {"result":"error","description":...}, so the text is escaped. This form is sent
    * with the caller's status, not always 200.
    */
   public static void sendError(HttpServletResponse resp, String text, int status) throws IOException {
      JsonObject object = new JsonObject();
      object.addProperty("result", "error");
      object.addProperty("description", text);
      sendJsonWithReadyData(resp, object.toString(), status);
   }

   /**
    * Writes data unwrapped with the given status and leaves the writer open. IOExceptions
    * propagate to the caller, unlike most writers above.
    */
   public static void sendJsonWithReadyData(HttpServletResponse resp, String data, int status) throws IOException {
      resp.setContentType("application/json; charset=UTF-8");
      resp.addHeader("Cache-Control", "no-cache");
      resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
      resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
      resp.addHeader("Access-Control-Allow-Credentials", "true");
      resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
      resp.setStatus(status);
      resp.getWriter().write(data);
   }
}

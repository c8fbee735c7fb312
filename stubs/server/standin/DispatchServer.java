/*
 * Stand-in for the dispatch company's server, which this project cannot reach: its REST side
 * (login, login info, order list, one order, locations, assignment confirms, messages, error
 * reports) and its sync socket (login, alive, location reports), answering from its data file
 * (dispatch.json beside this file) and the request. Lines given to send() are pushed to the
 * logged-in apps as server packets: "1101 order_id=7 state_cd=2 dpt_locate_name=Cafe" (values
 * URL-encoded). Every request it gets is printed and kept in received.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import norsaria.driver.mobileapp.protocol_sync.NETHEAD;
import norsaria.driver.mobileapp.protocol_sync.PK_BASE_SYNC;
import norsaria.driver.mobileapp.protocol_sync.ProtocolSyncDriverApp;

public class DispatchServer {
    public static final String DATA_FILE = "stubs/server/dispatch.json";

    public final List<String> received = new CopyOnWriteArrayList<>();

    private final JSONObject m_data;
    private final HttpServer m_http;
    private final ServerSocket m_sync;
    private final Map<String, JSONObject> m_login_keys = new ConcurrentHashMap<>();
    private final Map<String, Integer> m_login_companies = new ConcurrentHashMap<>();
    private final List<Socket> m_clients = new CopyOnWriteArrayList<>();
    private int m_key_count = 0;

    public DispatchServer(int _http_port, int _sync_port) throws IOException, JSONException {
        m_data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        m_sync = new ServerSocket(_sync_port, 10, local);
        m_http = HttpServer.create(new InetSocketAddress(local, _http_port), 10);
        m_http.createContext("/", this::onHttp);
        m_http.start();
        Thread accept = new Thread(this::acceptLoop, "standin.sync.accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getHttpPort() { return m_http.getAddress().getPort(); }

    public int getSyncPort() { return m_sync.getLocalPort(); }

    public JSONObject getData() { return m_data; }

    public boolean hasClient() { return !m_clients.isEmpty(); }

    public void stop() {
        m_http.stop(0);
        try {
            m_sync.close();
            for (Socket client : m_clients) client.close();
        } catch (IOException e) {
        }
    }

    private void log(String _line) {
        received.add(_line);
        System.out.println("[stand-in] " + _line);
    }

    // ---- REST ----

    private void onHttp(HttpExchange _exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(_exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = _exchange.getRequestURI().getPath().substring(1);
        log(path + " " + params);
        JSONObject reply;
        try {
            reply = answer(path, params);
        } catch (JSONException e) {
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        _exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        _exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = _exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String _form, Map<String, String> _params) {
        if (_form == null || _form.isEmpty()) return;
        for (String pair : _form.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) _params.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String _path, Map<String, String> _params) throws JSONException {
        if (_path.equals("driver/login")) return login(_params);

        JSONObject driver = m_login_keys.get(_params.getOrDefault("login_key", ""));
        if (driver == null) return result(0).put("msg", "로그인 정보가 없습니다.");
        switch (_path) {
            case "driver/login_info":
                return result(1).put("login_info", loginInfo(driver, _params.get("login_key")));
            case "order/list2": {
                JSONArray orders = new JSONArray();
                JSONArray all = m_data.getJSONArray("orders");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject order = all.getJSONObject(i);
                    int driver_id = order.optInt("driver_id");
                    if (order.getInt("company_id") == m_login_companies.get(_params.get("login_key"))
                            && (driver_id == 0 || driver_id == driver.getInt("driver_key"))) orders.put(order);
                }
                return result(1).put("orders", orders);
            }
            case "order/obj_get":
                return result(1).put("order", find(m_data.getJSONArray("orders"), "order_id", _params.get("order_id")));
            case "message/company_get":
            case "message/shop_get": {
                JSONObject message = find(m_data.getJSONArray("messages"), "msg_id", _params.get("msg_id"));
                return message == null ? result(0).put("msg", "메시지가 없습니다.") : new JSONObject(message.toString()).put("result", 1);
            }
            default:
                return result(1);
        }
    }

    private JSONObject login(Map<String, String> _params) throws JSONException {
        if (!m_data.getJSONArray("app_keys").toString().contains("\"" + _params.get("app_key") + "\"")) {
            return result(0).put("msg_head", "인증 실패").put("msg", "등록되지 않은 앱 키입니다.");
        }
        String phone = new String(Base64.getDecoder().decode(_params.getOrDefault("phone", "")), StandardCharsets.UTF_8);
        if (phone.isEmpty()) return result(1003).put("msg", "휴대폰 번호가 필요합니다.");
        JSONObject driver = find(m_data.getJSONArray("drivers"), "phone", phone);
        if (driver == null) return result(1010).put("msg", "등록되지 않은 번호입니다.");
        if (driver.has("refuse")) return result(0).put("msg_head", "로그인 불가").put("msg", driver.getString("refuse"));
        if (driver.optBoolean("close")) return result(99);
        if (Integer.parseInt(_params.getOrDefault("app_version", "0")) < driver.optInt("min_app_version", m_data.getInt("min_app_version"))) {
            return result(1000).put("update_url", m_data.getString("update_url")).put("msg", "새 버전이 있습니다. 업데이트 후 이용해 주세요.");
        }
        JSONArray companies = driver.getJSONArray("companies");
        int company_id = Integer.parseInt(_params.getOrDefault("company_id", "0"));
        if (find(companies, "company_id", String.valueOf(company_id)) == null) {
            if (companies.length() > 1) return result(1004).put("companies", companies);
            company_id = companies.getJSONObject(0).getInt("company_id");
        }
        if (driver.has("start_url")) return result(1030).put("start_url", driver.getString("start_url"));
        if (driver.has("safety_msg")) return result(1020).put("driver_key", driver.getInt("driver_key")).put("msg", driver.getString("safety_msg"));

        String login_key;
        synchronized (this) {
            login_key = "LK" + driver.getInt("driver_key") + "-" + (++m_key_count);
        }
        m_login_keys.put(login_key, driver);
        m_login_companies.put(login_key, company_id);
        JSONObject reply = result(1).put("login_info", loginInfo(driver, login_key));
        if (driver.optBoolean("move_base_url")) reply.put("base_url", "http://localhost:" + getHttpPort());
        return reply;
    }

    private JSONObject loginInfo(JSONObject _driver, String _login_key) throws JSONException {
        return new JSONObject(_driver.optJSONObject("login_info") == null ? "{}" : _driver.getJSONObject("login_info").toString())
                .put("login_key", _login_key)
                .put("driver_key", _driver.getInt("driver_key"))
                .put("driver_name", _driver.getString("driver_name"))
                .put("company_id", m_login_companies.get(_login_key))
                .put("sync_ip", "127.0.0.1")
                .put("sync_port", getSyncPort());
    }

    private static JSONObject result(int _result) throws JSONException {
        return new JSONObject().put("result", _result);
    }

    private static JSONObject find(JSONArray _list, String _key, String _value) throws JSONException {
        for (int i = 0; i < _list.length(); i++) {
            if (_list.getJSONObject(i).optString(_key).equals(_value)) return _list.getJSONObject(i);
        }
        return null;
    }

    // ---- sync socket ----

    private void acceptLoop() {
        while (!m_sync.isClosed()) {
            try {
                final Socket client = m_sync.accept();
                Thread reader = new Thread(() -> readLoop(client), "standin.sync.client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket _client) {
        try {
            DataInputStream in = new DataInputStream(_client.getInputStream());
            while (true) {
                NETHEAD head = NETHEAD.read(in);
                byte[] body = new byte[head.data_len];
                in.readFully(body);
                onPacket(_client, head, body);
            }
        } catch (IOException e) {
            m_clients.remove(_client);
        }
    }

    private void onPacket(Socket _client, NETHEAD _head, byte[] _body) throws IOException {
        switch (_head.data_cmd) {
            case 1001: {
                ProtocolSyncDriverApp.PK_LOGIN_REQ request = new ProtocolSyncDriverApp.PK_LOGIN_REQ();
                request.parsingNetBuffer(_body, 0);
                log("sync login " + request.m_login_key);
                ProtocolSyncDriverApp.PK_LOGIN_RES answer = new ProtocolSyncDriverApp.PK_LOGIN_RES();
                Integer company_id = m_login_companies.get(request.m_login_key);
                if (company_id != null) {
                    answer.m_result_value = 1;
                    answer.m_driver_company_id = company_id;
                    answer.m_driver_baecha_hold_sec = 3;
                    answer.m_server_ticks_sec = System.currentTimeMillis() / 1000;
                    m_clients.add(_client);
                } else {
                    answer.m_msg_head = "접속 거부";
                    answer.m_msg_body = "인증되지 않은 로그인 키입니다.";
                }
                write(_client, answer);
                break;
            }
            case 7001:
                log("sync alive");
                write(_client, new ProtocolSyncDriverApp.PK_ALIVE(1, 1));
                break;
            case 1501: {
                ProtocolSyncDriverApp.PK_LOCATE locate = new ProtocolSyncDriverApp.PK_LOCATE();
                locate.parsingNetBuffer(_body, 0);
                log("sync locate driver=" + locate.m_driver_id + " x=" + locate.m_locate_x + " y=" + locate.m_locate_y
                        + " attend=" + locate.m_attend_state + " address=" + locate.m_address);
                break;
            }
            default:
                log("sync packet " + _head.data_cmd);
        }
    }

    private static void write(Socket _client, PK_BASE_SYNC _packet) throws IOException {
        byte[] buffer = new byte[8192];
        int length = _packet.makeNetBuffer(buffer);
        synchronized (_client) {
            _client.getOutputStream().write(buffer, 0, length);
        }
    }

    /**
     * Sends a packet, given as "cmd field=value ...", to every logged-in app. False when the line
     * names no packet or no app is logged in.
     */
    public boolean send(String _line) {
        String[] words = _line.trim().split("\\s+");
        try {
            PK_BASE_SYNC packet = null;
            for (Class<?> type : ProtocolSyncDriverApp.class.getClasses()) {
                if (!PK_BASE_SYNC.class.isAssignableFrom(type) || java.lang.reflect.Modifier.isAbstract(type.getModifiers())) continue;
                try {
                    PK_BASE_SYNC candidate = (PK_BASE_SYNC) type.getConstructor().newInstance();
                    if (String.valueOf(candidate.getHeadCmd()).equals(words[0])) packet = candidate;
                } catch (NoSuchMethodException e) {
                    // Base classes without a command of their own.
                }
            }
            if (packet == null) return false;
            for (int i = 1; i < words.length; i++) {
                int split = words[i].indexOf('=');
                Field field = packet.getClass().getField("m_" + words[i].substring(0, split));
                String value = URLDecoder.decode(words[i].substring(split + 1), StandardCharsets.UTF_8);
                Class<?> type = field.getType();
                if (type == int.class) field.setInt(packet, Integer.parseInt(value));
                else if (type == long.class) field.setLong(packet, Long.parseLong(value));
                else if (type == double.class) field.setDouble(packet, Double.parseDouble(value));
                else field.set(packet, value);
            }
            log("push " + _line);
            boolean is_sent = false;
            for (Socket client : m_clients) {
                try {
                    write(client, packet);
                    is_sent = true;
                } catch (IOException e) {
                    m_clients.remove(client);
                }
            }
            return is_sent;
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("[stand-in] not a packet: " + _line + " (" + e + ")");
            return false;
        }
    }
}

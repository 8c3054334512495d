package com.norvivan.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's logic (see {@link Backend}): users, units (clusters) and user-cluster relations (ucrs) from
 * the seed; statuses, vehicles, alarms, events, news, message channels and messages, direct messages, status plans,
 * geofences, reports, attachments and device tokens change with each call. Every answer is built from that state in
 * the JSON shapes the app's parsing code reads ({"success":…,"data":…}).
 */
final class Api extends Dispatcher {
  private static final String[] SECTIONS = {"alarm", "events", "news", "message_channel", "message"};
  private final Backend backend;
  private final JSONObject usergroups;
  private final Map<Integer, JSONObject> users = new TreeMap<>(), ucrs = new TreeMap<>(), clusters = new TreeMap<>();
  /** kind → id → item; kinds: alarm, events, news, message_channel, message, dm, statusplan, geofence, report, attachment, token. */
  private final Map<String, Map<Integer, JSONObject>> store = new HashMap<>();
  private final Map<Integer, byte[]> files = new HashMap<>();
  /** section key (kind:cluster or kind:ucr) → second of its last change, for the pull's ts. */
  private final Map<String, Long> changed = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private int nextId = 1000;

  Api(Backend backend, JSONObject seed) throws Exception {
    this.backend = backend;
    usergroups = seed.getJSONObject("usergroups");
    for (Object c : each(seed.getJSONArray("clusters"))) {
      JSONObject cluster = (JSONObject) c;
      cluster.put("key", Base64.getEncoder().encodeToString(bytes(32)));
      clusters.put(cluster.getInt("id"), cluster);
    }
    for (Object o : each(seed.getJSONArray("users"))) {
      JSONObject user = (JSONObject) o;
      users.put(user.getInt("id"), user);
      for (Object r : each(user.getJSONArray("ucrs"))) {
        JSONObject ucr = (JSONObject) r;
        int status = clusters.get(ucr.getInt("cluster_id")).getInt("status_default");
        ucr.put("user_id", user.getInt("id")).put("status", new JSONObject().put("status_id", status).put("status_set_date", now())
            .put("status_changes", new JSONArray()).put("status_reset_id", 0).put("status_reset_date", 0).put("note", "")
            .put("vehicle", 0).put("ts", now()));
        ucrs.put(ucr.getInt("id"), ucr);
      }
    }
  }

  /** One request as the handlers see it: the acting relation, its cluster, the path parts, query and body. */
  private static final class Req {
    String method;
    String[] path;
    Map<String, String> query = new HashMap<>();
    JSONObject body = new JSONObject();
    List<JSONObject> uploads = new ArrayList<>();
    JSONObject ucr, user;
    int u, c;
  }

  @Override
  public synchronized MockResponse dispatch(RecordedRequest r) {
    String p = r.getRequestUrl().encodedPath();
    if (p.equals("/ws")) return new MockResponse().withWebSocketUpgrade(backend.socket());
    try {
      Req q = new Req();
      q.method = r.getMethod();
      q.path = p.replaceFirst("^/api/(v2/)?", "").split("/");
      for (String name : r.getRequestUrl().queryParameterNames()) q.query.put(name, r.getRequestUrl().queryParameter(name));
      parseBody(r, q);
      if (q.path[0].equals("auth")) return auth(q);
      JSONObject jwt = backend.verify(r.getHeader("Authorization") == null ? null : r.getHeader("Authorization").replace("Bearer ", ""));
      if (jwt == null) return answer(401, fail("Token expired or invalid"));
      int wanted = q.query.containsKey("ucr") && !q.query.get("ucr").isEmpty() ? Integer.parseInt(q.query.get("ucr")) : jwt.getInt("ucr");
      if (!jwt.getJSONObject("allowed_ucr").has(String.valueOf(wanted))) return answer(401, new JSONObject().put("success", false).put("message", "Invalid ucr"));
      q.ucr = ucrs.get(wanted);
      q.u = wanted;
      q.c = q.ucr.getInt("cluster_id");
      q.user = users.get(q.ucr.getInt("user_id"));
      MockResponse res = route(q);
      return res != null ? res : answer(404, fail("Not found"));
    } catch (Exception e) {
      e.printStackTrace();
      return new MockResponse().setResponseCode(400).setBody("{\"success\":false,\"message\":\"Bad request\"}");
    }
  }

  private MockResponse route(Req q) throws Exception {
    String a = q.path[0], b = q.path.length > 1 ? q.path[1] : "", m = q.method;
    switch (a) {
      case "pull":
        return b.equals("ucrs") ? ok(pull(q)) : b.equals("encryption-keys") ? ok(keys(q)) : b.equals("vehicle-status") ? ok(vehicles(q.c)) : null;
      case "alarms": case "events": case "news":
        return items(q, a.equals("alarms") ? "alarm" : a, b);
      case "message-channels":
        return channels(q, b);
      case "messages":
        return messages(q, b);
      case "direct-messages":
        return directMessages(q, b);
      case "statusgeber":
        return setStatus(q, q.body.getJSONObject("Status"));
      case "fms":
        return fms(q);
      case "user-cluster-relation-status-plans":
        return crud(q, "statusplan", b, statusplan(q.body.optJSONObject("UserClusterRelationStatusPlan")), "statusplan:" + q.u);
      case "user-cluster-relation-geofences":
        return crud(q, "geofence", b, geofence(q.body.optJSONObject("UserClusterRelationGeofence")), "user:" + q.u);
      case "user-device-tokens":
        return crud(q, "token", b, q.body, null);
      case "reports":
        return report(q);
      case "attachments":
        return m.equals("DELETE") ? ok(remove(q, "attachment", id(b), null)) : m.equals("POST") ? upload(q, id(q.query.get("foreign_id"))) : null;
      case "file":
        return file(id(q.path[2]));
      case "dashboards":
        return answer(200, new JSONObject().put("success", true).put("ucr", q.u).put("ts", now())
            .put("data", obj(clusters.get(q.c), "dashboards", new JSONObject().put("sorting", new JSONArray()))));
      case "account":
        return account(q);
      case "push":
        return ok(put(q, "ack", q.body));
      case "ad-tracking":
        return ok(new JSONObject().put("ad", q.body.opt("Ad")));
      case "getcalendar":
        return ok(new JSONObject().put("calendar", calendar(q)));
      case "getlocalmonitor":
        return ok(localmonitor(q));
      default:
        return null;
    }
  }

  // ---- auth

  private MockResponse auth(Req q) throws Exception {
    JSONObject user = null;
    if (q.path[1].equals("login")) {
      JSONObject login = q.body.getJSONObject("Login");
      for (JSONObject u : users.values()) {
        if (u.getString("email").equalsIgnoreCase(login.optString("username").trim()) && u.getString("password").equals(login.optString("password"))) user = u;
      }
      if (user == null) {
        return answer(200, new JSONObject().put("success", false).put("errors", new JSONObject().put("password", new JSONArray().put("E-Mail-Adresse oder Passwort falsch."))));
      }
      JSONArray devices = user.optJSONArray("two_factor");
      if (devices != null && !(login.optString("code").equals(user.optString("code")) && !login.optString("code").isEmpty())) {
        if (devices.length() == 0) {
          return answer(403, new JSONObject().put("success", false).put("error_code", "2fa-missing-devices").put("jwt", jwtFor(user, 0)));
        }
        if (login.has("device_id")) { // the code goes out by e-mail; this stand-in's mail is the console
          user.put("code", String.format("%06d", random.nextInt(1000000)));
          System.out.println("[backend] 2FA code for " + user.getString("email") + ": " + user.getString("code"));
        }
        return answer(403, new JSONObject().put("success", false).put("error_code", "2fa-required").put("data", new JSONObject().put("devices", devices)));
      }
      user.remove("code");
      user.put("access_token", user.optString("access_token", hex(24)));
      JSONArray list = new JSONArray();
      for (JSONObject r : relations(user)) list.put(new JSONObject().put("id", r.getInt("id")).put("name", clusters.get(r.getInt("cluster_id")).getString("name")));
      String jwt = jwtFor(user, 0);
      return ok(new JSONObject().put("user", new JSONObject().put("id", user.getInt("id")).put("access_token", user.getString("access_token")))
          .put("jwt_api", jwt).put("jwt_ws", jwt).put("ucr", list).put("default_user_cluster_relation", list.getJSONObject(0).getInt("id")));
    }
    if (q.path[1].equals("jwt")) {
      for (JSONObject u : users.values()) if (u.has("access_token") && u.getString("access_token").equals(q.body.optString("accesskey"))) user = u;
      if (user == null) return answer(401, fail("Invalid access key"));
      int wanted = q.query.containsKey("ucr") ? Integer.parseInt(q.query.get("ucr")) : 0;
      if (wanted != 0 && (!ucrs.containsKey(wanted) || ucrs.get(wanted).getInt("user_id") != user.getInt("id"))) return answer(403, fail("Forbidden"));
      String jwt = jwtFor(user, wanted);
      return ok(new JSONObject().put("jwt_api", jwt).put("jwt_ws", jwt));
    }
    return null;
  }

  private String jwtFor(JSONObject user, int ucr) throws Exception {
    JSONObject allowed = new JSONObject();
    for (JSONObject r : relations(user)) allowed.put(r.getString("id"), r.getInt("cluster_id"));
    return backend.jwt(user.getInt("id"), ucr != 0 ? ucr : relations(user).get(0).getInt("id"), allowed);
  }

  private List<JSONObject> relations(JSONObject user) throws Exception {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject r : ucrs.values()) if (r.getInt("user_id") == user.getInt("id")) list.add(r);
    return list;
  }

  // ---- pull

  private JSONObject pull(Req q) throws Exception {
    long ts = Long.parseLong(q.query.getOrDefault("ts", "0"));
    JSONObject items = new JSONObject();
    for (JSONObject r : relations(q.user)) {
      int u = r.getInt("id"), c = r.getInt("cluster_id");
      JSONObject cluster = clusters.get(c), one = new JSONObject();
      boolean all = ts == 0 || changed.getOrDefault("user:" + u, 0L) >= ts;
      if (all) {
        one.put("user", userJson(r)).put("cluster", clusterJson(c))
            .put("ucr", new JSONObject().put("id", u).put("usergroup_id", r.getInt("usergroup_id")).put("cluster_id", c)
                .put("cluster_name", cluster.getString("name")).put("shortname", cluster.getString("shortname")));
      }
      if (all || q.query.containsKey("ts_status") || changed.getOrDefault("status:" + u, 0L) >= ts) one.put("status", status(r));
      if (all || changed.getOrDefault("cluster:" + c, 0L) >= ts) one.put("cluster", clusterJson(c));
      if (all || q.query.containsKey("ts_localmonitor")) {
        one.put("localmonitor", obj(cluster, "localmonitor", new JSONObject().put("sorting", new JSONArray()).put("items", new JSONObject())));
        if (r.getInt("usergroup_id") == 3 || r.getInt("usergroup_id") == 7) {
          one.put("centralmonitor", obj(cluster, "centralmonitor", new JSONObject().put("sorting", new JSONArray()).put("items", new JSONObject())));
        }
      }
      for (String kind : SECTIONS) {
        String param = kind.equals("events") ? "ts_event" : "ts_" + kind;
        if (all || q.query.containsKey(param) || changed.getOrDefault(kind + ":" + c, 0L) >= ts) one.put(kind, section(kind, r, c));
      }
      if (all || q.query.containsKey("ts_direct_message") || changed.getOrDefault("dm:" + u, 0L) >= ts) one.put("dm", section("dm", r, c));
      if (all || q.query.containsKey("ts_statusplan") || changed.getOrDefault("statusplan:" + u, 0L) >= ts) one.put("statusplan", section("statusplan", r, c));
      items.put(String.valueOf(u), one);
    }
    JSONObject user = new JSONObject().put("id", q.user.getInt("id")).put("security", q.user.getJSONObject("security"));
    return new JSONObject().put("ts", now()).put("user", user)
        .put("ucr", new JSONObject().put("default", relations(q.user).get(0).getInt("id")).put("items", items));
  }

  private JSONObject userJson(JSONObject r) throws Exception {
    JSONObject user = users.get(r.getInt("user_id")), cluster = clusters.get(r.getInt("cluster_id"));
    JSONArray fences = new JSONArray();
    for (JSONObject g : kind("geofence").values()) if (g.getInt("ucr") == r.getInt("id")) fences.put(g);
    return new JSONObject().put("email", user.getString("email")).put("firstname", user.getString("firstname"))
        .put("lastname", user.getString("lastname")).put("status_default", cluster.getInt("status_default"))
        .put("hide_name_in_monitor", false).put("push_alarm", r.optBoolean("push_alarm", true))
        .put("push_message", r.optBoolean("push_message", true)).put("push_message_channel", r.optBoolean("push_message_channel", true))
        .put("push_statuschange", r.optBoolean("push_statuschange", false)).put("phonenumbers", obj(user, "phonenumbers", new JSONObject()))
        .put("access", obj(usergroups, r.getString("usergroup_id"), new JSONObject())).put("geofences", fences).put("ts", now());
  }

  private JSONObject clusterJson(int c) throws Exception {
    JSONObject cluster = new JSONObject(clusters.get(c).toString()), consumer = new JSONObject();
    JSONArray sorting = new JSONArray();
    cluster.remove("key");
    for (JSONObject r : ucrs.values()) {
      if (r.getInt("cluster_id") != c) continue;
      JSONObject user = users.get(r.getInt("user_id"));
      consumer.put(r.getString("id"), new JSONObject().put("firstname", user.getString("firstname")).put("lastname", user.getString("lastname"))
          .put("groups", r.getJSONArray("groups")).put("qualification", r.getJSONArray("qualification")).put("phonenumbers", new JSONArray()));
      sorting.put(r.getInt("id"));
    }
    return cluster.put("ts", now()).put("consumer", consumer).put("consumersorting", sorting);
  }

  /** {sorting, items} of one kind as relation r sees it. */
  private JSONObject section(String kind, JSONObject r, int c) throws Exception {
    JSONArray sorting = new JSONArray();
    JSONObject items = new JSONObject();
    List<JSONObject> list = new ArrayList<>(kind(kind).values());
    java.util.Comparator<JSONObject> newest = (x, y) -> y.optLong("date") != x.optLong("date") ? Long.compare(y.optLong("date"), x.optLong("date")) : Integer.compare(y.optInt("id"), x.optInt("id"));
    list.sort(kind.equals("events") ? java.util.Comparator.<JSONObject>comparingLong(x -> x.optLong("start")).thenComparing(newest) : newest); // events by their start
    for (JSONObject item : list) {
      JSONObject view = view(kind, item, r);
      if (view == null || item.optBoolean("archived")) continue;
      sorting.put(item.getInt("id"));
      items.put(item.getString("id"), view);
    }
    return new JSONObject().put("sorting", sorting).put("items", items);
  }

  /** An item as relation r sees it, or null when r may not see it. */
  private JSONObject view(String kind, JSONObject item, JSONObject r) throws Exception {
    int u = r.getInt("id"), c = r.getInt("cluster_id");
    switch (kind) {
      case "dm": case "statusplan":
        return item.getInt("ucr") == u ? item : null;
      case "message":
        JSONObject channel = kind("message_channel").get(item.getInt("message_channel_id"));
        return channel != null && view("message_channel", channel, r) != null ? item : null;
      case "message_channel":
        if (item.getInt("cluster_id") != c) return null;
        boolean member = item.optBoolean("access_all") || item.getInt("author_id") == u || contains(item.getJSONObject("entities").optJSONArray("user_cluster_relation"), u);
        if (!member) return null;
        JSONObject access = new JSONObject(obj(item.getJSONObject("config"), "default", new JSONObject()).toString());
        JSONObject relation = item.getJSONObject("ucr_access").optJSONObject(String.valueOf(u)); // this relation's notification settings
        if (relation != null) for (String key : relation.keySet()) access.put(key, relation.get(key));
        boolean own = item.getInt("author_id") == u || isSuper(r);
        return new JSONObject(item.toString()).put("editable", own).put("self_access", access.put("user_cluster_relation_id", u)
            .put("joined", true).put("access", true).put("editable", own || access.optBoolean("editable")));
      default:
        if (item.getInt("cluster_id") != c || !(contains(item.getJSONArray("ucr_addressed"), u) || item.getInt("author_id") == u || isSuper(r))) return null;
        JSONObject v = new JSONObject(item.toString());
        v.put("new", !contains(item.getJSONArray("ucr_read"), u)).put("ucr_self_addressed", contains(item.getJSONArray("ucr_addressed"), u))
            .put("editable", item.getInt("author_id") == u || isSuper(r)).put("count_recipients", item.getJSONArray("ucr_addressed").length())
            .put("count_read", item.getJSONArray("ucr_read").length()).put("cluster", new JSONArray().put(c));
        if (kind.equals("alarm")) {
          JSONObject counts = new JSONObject(), answered = item.getJSONObject("ucr_answered");
          int self = 0;
          for (String s : answered.keySet()) {
            counts.put(s, answered.getJSONObject(s).length());
            if (answered.getJSONObject(s).has(String.valueOf(u))) {
              self = Integer.parseInt(s);
              v.put("ucr_self_note", answered.getJSONObject(s).getJSONObject(String.valueOf(u)).optString("note"));
            }
          }
          v.put("ucr_answeredcount", counts).put("ucr_self_status_id", self);
          if (obj(usergroups, r.getString("usergroup_id"), new JSONObject()).optBoolean("cross_unit")) crossUnit(v, answered);
        } else if (kind.equals("events")) {
          JSONObject list = item.getJSONObject("participationlist"), count = new JSONObject();
          int mine = 0;
          for (String s : list.keySet()) {
            count.put(s, list.getJSONArray(s).length());
            if (contains(list.getJSONArray(s), u)) mine = Integer.parseInt(s);
          }
          v.put("participationcount", count).put("participation", mine);
          for (Object n : each(item.getJSONArray("participationnotes"))) if (((JSONObject) n).getInt("id") == u) v.put("note", ((JSONObject) n).getString("note"));
        } else {
          for (Object s : each(v.getJSONArray("surveys"))) {
            for (Object answer : ((JSONObject) s).getJSONObject("answers").keySet()) {
              JSONObject a = ((JSONObject) s).getJSONObject("answers").getJSONObject((String) answer);
              a.put("checked", contains(a.getJSONArray("answeredlist"), u)).put("answeredcount", a.getJSONArray("answeredlist").length());
            }
          }
        }
        return v;
    }
  }

  /** Cross-unit view of an alarm's answers: by unit of the answering relations, with those units, relations and statuses named. */
  private void crossUnit(JSONObject v, JSONObject answered) throws Exception {
    JSONObject byCluster = new JSONObject(), counts = new JSONObject(), units = new JSONObject(), people = new JSONObject(), statuses = new JSONObject();
    for (String s : answered.keySet()) {
      for (String u : answered.getJSONObject(s).keySet()) {
        JSONObject r = ucrs.get(Integer.parseInt(u)), cluster = clusters.get(r.getInt("cluster_id")), user = users.get(r.getInt("user_id"));
        String c = String.valueOf(cluster.getInt("id"));
        byCluster.put(c, obj(byCluster, c, new JSONObject()));
        byCluster.getJSONObject(c).put(s, obj(byCluster.getJSONObject(c), s, new JSONObject()).put(u, answered.getJSONObject(s).get(u)));
        counts.put(c, obj(counts, c, new JSONObject()));
        counts.getJSONObject(c).put(s, counts.getJSONObject(c).optInt(s) + 1);
        units.put(c, new JSONObject().put("id", cluster.getInt("id")).put("name", cluster.getString("name")).put("shortname", cluster.getString("shortname")));
        people.put(u, new JSONObject().put("id", r.getInt("id")).put("cluster_id", cluster.getInt("id")).put("stdformat_name", user.getString("lastname") + ", " + user.getString("firstname")));
        JSONObject status = cluster.getJSONObject("status").optJSONObject(s);
        if (status != null) statuses.put(s, new JSONObject(status.toString()).put("cluster_id", cluster.getInt("id")));
      }
    }
    v.put("cross_unit_ucr_answered_by_cluster", byCluster).put("cross_unit_ucr_answeredcount_by_cluster", counts).put("cross_unit_meta",
        new JSONObject().put("clusters", units).put("ucrs", people).put("status", statuses).put("groups", new JSONObject()).put("vehicles", new JSONObject()));
  }

  private JSONObject status(JSONObject r) throws Exception {
    JSONObject s = r.getJSONObject("status");
    if (s.getLong("status_reset_date") > 0 && s.getLong("status_reset_date") <= now() && s.getInt("status_reset_id") > 0) {
      change(r, s.getInt("status_reset_id"), "", 0, 1, s.getLong("status_reset_date"));
    }
    return s;
  }

  private void change(JSONObject r, int id, String note, int vehicle, int type, long at) throws Exception {
    JSONObject s = r.getJSONObject("status");
    s.getJSONArray("status_changes").put(new JSONObject().put("event", nextId++).put("status", id).put("ts", at).put("type", type)
        .put("note", note).put("vehicle", vehicle));
    s.put("status_id", id).put("status_set_date", at).put("note", note).put("vehicle", vehicle).put("status_reset_id", 0)
        .put("status_reset_date", 0).put("ts", now());
    touch("status:" + r.getInt("id"));
  }

  private JSONObject keys(Req q) throws Exception {
    JSONObject items = new JSONObject();
    JSONArray sorting = new JSONArray();
    for (JSONObject r : relations(q.user)) {
      sorting.put(r.getInt("id"));
      items.put(r.getString("id"), clusters.get(r.getInt("cluster_id")).getString("key"));
    }
    return new JSONObject().put("sorting", sorting).put("items", items);
  }

  private JSONArray vehicles(int c) throws Exception {
    JSONArray list = new JSONArray();
    JSONObject cluster = clusters.get(c), fms = cluster.getJSONObject("fms_status").getJSONObject("items");
    for (Object id : each(cluster.getJSONArray("vehiclesorting"))) {
      JSONObject v = cluster.getJSONObject("vehicle").getJSONObject(id.toString());
      JSONObject s = obj(fms, v.optString("fmsstatus_id"), new JSONObject());
      list.put(new JSONObject(v.toString()).put("id", id).put("fmsstatus", s.optInt("number")));
    }
    return list;
  }

  // ---- alarms, events, news

  private MockResponse items(Req q, String kind, String b) throws Exception {
    String m = q.method;
    if (b.isEmpty() && !m.equals("GET") || b.matches("\\d+") && m.equals("PUT")) {
      JSONObject in = q.body.getJSONObject(kind.equals("alarm") ? "Alarm" : kind.equals("events") ? "Event" : "News");
      if (kind.equals("alarm") && (b.isEmpty() || in.has("title")) && in.optString("title").trim().isEmpty()) return answer(400, fail("Alarm title missing"));
      JSONObject item = b.isEmpty() ? newItem(q, kind) : own(q, kind, id(b));
      if (item == null) return answer(403, fail("Forbidden"));
      for (String key : in.keySet()) if (!key.equals("id")) item.put(key, in.get(key));
      item.put("ucr_addressed", addressed(q, in.optInt("notification_type", 2)));
      String[][] using = {{"usingGroups", "group"}, {"usingUserClusterRelations", "user_cluster_relation"}, {"usingVehicles", "vehicle"}, {"usingStatus", "notification_filter_status_ids"}};
      for (String[] u : using) if (q.body.has(u[0])) item.put(u[1], q.body.getJSONArray(u[0]));
      if (q.body.has("NewsSurvey")) item.put("survey", true).put("surveys", new JSONArray().put(survey(q.body.getJSONObject("NewsSurvey"))));
      if (q.body.has("Reminder") && in.optBoolean("send_reminder", true)) item.put("send_reminder", true).put("reminder", q.body.getJSONObject("Reminder"));
      if (kind.equals("alarm") && in.has("closed")) item.put("ts_close", in.optBoolean("closed") ? now() : 0);
      if (item.optBoolean("message_channel") && item.optInt("message_channel_id") == 0) {
        JSONObject channel = newChannel(q, item.optString("title"), "", kind.equals("events") ? "event" : kind, item.getInt("id"));
        channel.getJSONObject("entities").put("user_cluster_relation", item.getJSONArray("ucr_addressed"));
        item.put("message_channel_id", channel.getInt("id"));
      }
      attach(q, item, kind);
      changed(q, kind, item);
      if (kind.equals("alarm")) backend.push(0, q.c, "cluster-monitor", new JSONObject().put("cluster", q.c));
      return ok(view(kind, item, q.ucr));
    }
    if (b.matches("\\d+") && m.equals("GET")) {
      JSONObject item = kind(kind).get(id(b));
      JSONObject v = item == null ? null : view(kind, item, q.ucr);
      return v == null ? answer(404, fail("Not found")) : ok(v);
    }
    if (b.equals("ics")) return ics(q);
    List<JSONObject> targets = new ArrayList<>();
    if (q.query.containsKey("id") || q.body.has("Confirmation") || q.body.has("Survey") || q.body.has("NewsSurvey")) {
      int id = q.query.containsKey("id") ? id(q.query.get("id")) : q.body.has("Confirmation") ? q.body.getJSONObject("Confirmation").getInt("event_id")
          : q.body.has("Survey") ? q.body.getJSONObject("Survey").getInt("news_id") : 0;
      JSONObject item = kind(kind).get(id);
      if (item == null && q.body.has("NewsSurvey")) {
        for (JSONObject n : kind("news").values()) for (Object s : each(n.getJSONArray("surveys"))) if (((JSONObject) s).getInt("id") == q.body.getJSONObject("NewsSurvey").getInt("id")) item = n;
      }
      if (item == null || view(kind, item, q.ucr) == null) return answer(404, fail("Not found"));
      targets.add(item);
    } else if (b.equals("read-all")) {
      for (JSONObject item : kind(kind).values()) if (view(kind, item, q.ucr) != null) targets.add(item);
    } else return null;
    for (JSONObject item : targets) {
      switch (b) {
        case "read": case "read-all":
          if (!contains(item.getJSONArray("ucr_read"), q.u)) item.getJSONArray("ucr_read").put(q.u);
          break;
        case "archive":
          if (own(q, kind, item.getInt("id")) == null) return answer(403, fail("Forbidden"));
          item.put("archived", true).put("ts_archive", now());
          break;
        case "confirm":
          if (kind.equals("alarm") && item.optLong("ts_close") > 0) return answer(400, fail("Alarm closed"));
          if (!confirm(q, kind, item)) return answer(403, fail("Response period closed"));
          break;
        default:
          return null;
      }
      changed(q, kind, item);
    }
    return ok(targets.size() == 1 ? view(kind, targets.get(0), q.ucr) : new JSONObject());
  }

  private JSONObject newItem(Req q, String kind) throws Exception {
    JSONObject item = put(q, kind, new JSONObject().put("author_id", q.u).put("cluster_id", q.c).put("date", now()).put("text", "")
        .put("title", "").put("address", "").put("notification_type", 2).put("group", new JSONArray()).put("ucr_read", new JSONArray())
        .put("user_cluster_relation", new JSONArray()).put("attachments", new JSONArray()).put("private_mode", false));
    switch (kind) {
      case "alarm":
        return item.put("alarmcode_id", 0).put("report", "").put("closed", false).put("ts_close", 0).put("ts_response", 0)
            .put("response_time", 0).put("priority", false).put("vehicle", new JSONArray()).put("ucr_answered", new JSONObject())
            .put("custom_answers", false).put("notification_filter_status_ids", new JSONArray());
      case "events":
        return item.put("start", now()).put("end", now() + 3600).put("response_until", false).put("ts_response", 0).put("fullday", false)
            .put("days", 1).put("show_result_count", 1).put("show_result_names", 2).put("response_type", 1).put("note", "").put("custom_answers", false)
            .put("participationlist", new JSONObject().put("1", new JSONArray()).put("2", new JSONArray()).put("3", new JSONArray()))
            .put("participationnotes", new JSONArray());
      default:
        return item.put("survey", false).put("surveys", new JSONArray()).put("ts_archive", 0);
    }
  }

  /** Relations addressed: 1/2 whole cluster, 3 the groups of "usingGroups", 4 the relations of "usingUserClusterRelations". */
  private JSONArray addressed(Req q, int type) throws Exception {
    JSONArray list = new JSONArray(), groups = q.body.optJSONArray("usingGroups"), chosen = q.body.optJSONArray("usingUserClusterRelations");
    for (JSONObject r : ucrs.values()) {
      if (r.getInt("cluster_id") != q.c) continue;
      boolean in = type == 4 ? contains(chosen, r.getInt("id")) : type != 3 || groups != null && intersects(r.getJSONArray("groups"), groups);
      if (in || r.getInt("id") == q.u) list.put(r.getInt("id"));
    }
    return list;
  }

  private JSONObject survey(JSONObject in) throws Exception {
    JSONObject answers = new JSONObject().put("0", new JSONObject().put("id", 0).put("title", "").put("answeredlist", new JSONArray()).put("custom_answers", new JSONArray()));
    JSONArray sorting = new JSONArray();
    for (int i = 0; i < in.getJSONArray("answers").length(); i++) {
      int id = nextId++;
      sorting.put(id);
      answers.put(String.valueOf(id), new JSONObject().put("id", id).put("title", in.getJSONArray("answers").getString(i)).put("answeredlist", new JSONArray()));
    }
    return new JSONObject().put("id", nextId++).put("title", in.optString("title")).put("show_result_count", in.optInt("show_result_count", 1))
        .put("show_result_names", in.optInt("show_result_names", 2)).put("multiple_answers", in.optBoolean("multiple_answers"))
        .put("response_until", in.optBoolean("response_until")).put("ts_response", in.optLong("ts_response")).put("custom_answers", in.optBoolean("custom_answers"))
        .put("answerSorting", sorting).put("answers", answers);
  }

  /** Alarm response {"Status":{id,note}}, event participation / note {"Confirmation":…}, news survey answer / note; false: a closed survey. */
  private boolean confirm(Req q, String kind, JSONObject item) throws Exception {
    String self = String.valueOf(q.u);
    if (kind.equals("alarm")) {
      JSONObject answered = item.getJSONObject("ucr_answered"), s = q.body.getJSONObject("Status");
      for (String k : answered.keySet()) answered.getJSONObject(k).remove(self);
      answered.put(s.getString("id"), obj(answered, s.getString("id"), new JSONObject()).put(self, new JSONObject().put("ts", now()).put("note", s.optString("note"))));
    } else if (kind.equals("events")) {
      JSONObject conf = obj(q.body, "Confirmation", new JSONObject()), list = item.getJSONObject("participationlist");
      int answer = conf.optInt("participation", q.query.containsKey("answer") ? id(q.query.get("answer")) : 0);
      if (answer > 0) {
        for (String k : list.keySet()) list.put(k, without(list.getJSONArray(k), q.u));
        list.getJSONArray(String.valueOf(answer)).put(q.u);
      }
      if (conf.has("custom_answer")) item.getJSONArray("participationnotes").put(new JSONObject().put("id", q.u).put("ts", now()).put("note", conf.optString("custom_answer")));
    } else {
      for (Object o : each(item.getJSONArray("surveys"))) {
        JSONObject survey = (JSONObject) o, answers = survey.getJSONObject("answers");
        JSONObject pick = q.body.optJSONObject("NewsSurveyAnswer"), custom = q.body.optJSONObject("Survey");
        if (survey.optBoolean("response_until") && survey.optLong("ts_response") < now()) return false;
        if (pick != null && answers.has(pick.getString("id"))) {
          if (!survey.getBoolean("multiple_answers")) for (String k : answers.keySet()) answers.getJSONObject(k).put("answeredlist", without(answers.getJSONObject(k).getJSONArray("answeredlist"), q.u));
          JSONObject a = answers.getJSONObject(pick.getString("id"));
          a.put("answeredlist", without(a.getJSONArray("answeredlist"), q.u));
          if (pick.optBoolean("checked", true)) a.getJSONArray("answeredlist").put(q.u);
        } else if (custom != null && custom.optInt("news_survey_id") == survey.getInt("id")) {
          answers.getJSONObject("0").getJSONArray("custom_answers").put(new JSONObject().put("id", q.u).put("ts", now()).put("note", custom.optString("custom_answer")));
        }
      }
    }
    return true;
  }

  private MockResponse ics(Req q) throws Exception {
    StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//norvivan backend stand-in//DE\r\n");
    for (JSONObject e : kind("events").values()) {
      if (view("events", e, q.ucr) == null || e.optBoolean("archived")) continue;
      ics.append("BEGIN:VEVENT\r\nUID:event-").append(e.getInt("id")).append("\r\nDTSTART:").append(icsTime(e.getLong("start")))
          .append("\r\nDTEND:").append(icsTime(e.getLong("end"))).append("\r\nSUMMARY:").append(e.optString("title")).append("\r\nEND:VEVENT\r\n");
    }
    return new MockResponse().setHeader("Content-Type", "text/calendar; charset=utf-8").setBody(ics.append("END:VCALENDAR\r\n").toString());
  }

  private static String icsTime(long ts) {
    return Instant.ofEpochSecond(ts).toString().replaceAll("[-:]", "");
  }

  // ---- messenger and direct messages

  private MockResponse channels(Req q, String b) throws Exception {
    if (b.equals("messages")) {
      JSONObject channel = kind("message_channel").get(id(q.path[2]));
      if (channel == null || view("message_channel", channel, q.ucr) == null) return answer(404, fail("Not found"));
      int parent = Integer.parseInt(q.query.getOrDefault("parent_id", "0")), first = Integer.parseInt(q.query.getOrDefault("first_message_id", "0"));
      int limit = Integer.parseInt(q.query.getOrDefault("limit", "25"));
      List<JSONObject> list = new ArrayList<>();
      for (JSONObject msg : kind("message").values()) {
        if (msg.getInt("message_channel_id") == channel.getInt("id") && (parent == 0 || msg.getInt("parent_id") == parent) && (first <= 0 || msg.getInt("id") < first)) list.add(msg);
      }
      JSONObject items = new JSONObject(), parents = new JSONObject();
      for (JSONObject msg : list.subList(Math.max(0, list.size() - limit), list.size())) {
        items.put(msg.getString("id"), msg);
        JSONObject p = kind("message").get(msg.getInt("parent_id"));
        if (p != null) parents.put(p.getString("id"), p);
      }
      return ok(new JSONObject().put("items", items).put("parents", parents).put("first_message_id", channel.optInt("first_message_id"))
          .put("last_message_id", channel.optInt("last_message_id")));
    }
    if (b.equals("notification-settings") || b.equals("notifications") || b.equals("read")) {
      JSONObject channel = kind("message_channel").get(id(b.equals("notification-settings") ? q.path[2] : q.query.getOrDefault("id", "0")));
      if (channel == null || view("message_channel", channel, q.ucr) == null) return answer(404, fail("Not found"));
      JSONObject in = obj(obj(q.body, "MessageChannel", q.body), "self_access", obj(q.body, "MessageChannel", q.body));
      if (q.query.containsKey("action")) in.put("silent", !q.query.get("action").equals("0")); // the chat's bell: 0 sounds again, else silent
      JSONObject own = obj(channel.getJSONObject("ucr_access"), String.valueOf(q.u), new JSONObject());
      channel.getJSONObject("ucr_access").put(String.valueOf(q.u), b.equals("read") ? own.put("last_message_id", channel.optInt("last_message_id")) // read up to its last message
          : own.put("silent", in.optBoolean("silent", true)).put("ts_silent_start", in.optLong("ts_silent_start")).put("ts_silent_expire", in.optLong("ts_silent_expire")));
      changed(q, "message_channel", channel);
      return ok(view("message_channel", channel, q.ucr));
    }
    if (b.equals("delete")) b = q.query.getOrDefault("id", "0").trim();
    JSONObject channel = b.isEmpty() ? null : kind("message_channel").get(id(b));
    if (b.isEmpty() && q.method.equals("POST") || q.method.equals("PUT") && !q.query.containsKey("type")) {
      JSONObject in = q.body.getJSONObject("MessageChannel");
      if (channel == null) channel = newChannel(q, in.optString("title"), in.optString("description"), "", 0);
      else if (channel.getInt("author_id") != q.u && !isSuper(q.ucr)) return answer(403, fail("Forbidden"));
      for (String key : in.keySet()) channel.put(key, in.get(key));
      channel.put("ts_update", now()).put("ts_delete", in.optBoolean("delete") ? in.optLong("ts_delete") : 0);
      changed(q, "message_channel", channel);
      return ok(view("message_channel", channel, q.ucr));
    }
    if (channel == null || view("message_channel", channel, q.ucr) == null) return answer(404, fail("Not found"));
    if (q.method.equals("GET")) return ok(view("message_channel", channel, q.ucr));
    if (channel.getInt("author_id") != q.u && !isSuper(q.ucr)) return answer(403, fail("Forbidden"));
    channel.put("archived", true).put("ts_archive", now()); // archive (PUT …/delete?type=archive) and DELETE
    changed(q, "message_channel", channel);
    return ok(new JSONObject());
  }

  private JSONObject newChannel(Req q, String title, String description, String foreignType, int foreignId) throws Exception {
    JSONObject access = new JSONObject().put("editable", false).put("writable", true).put("attachable", true).put("notification", true)
        .put("access_earlier_messages", true);
    return put(q, "message_channel", new JSONObject().put("author_id", q.u).put("cluster_id", q.c).put("title", title).put("description", description)
        .put("foreign_type", foreignType).put("foreign_id", foreignId).put("access_all", foreignId == 0).put("message_count", 0)
        .put("first_message_id", 0).put("last_message_id", 0).put("ts_create", now()).put("ts_update", now()).put("date", now())
        .put("entities", new JSONObject().put("cluster", new JSONArray().put(q.c)).put("group", new JSONArray()).put("user_cluster_relation", new JSONArray())).put("config", new JSONObject().put("default", access))
        .put("ucr_access", new JSONObject()));
  }

  private MockResponse messages(Req q, String b) throws Exception {
    if (b.equals("delete")) {
      JSONObject msg = kind("message").get(id(q.query.getOrDefault("id", "0")));
      if (msg == null || msg.getInt("author_id") != q.u && !isSuper(q.ucr)) return answer(403, fail("Forbidden"));
      msg.put("deleted", true).put("text", "").put("ts_update", now());
      return ok(message(q, msg));
    }
    JSONObject in = b.equals("sendreply") && !q.body.has("Message") ? new JSONObject().put("message_channel_id", id(q.query.get("messageChannelID")))
        .put("text", q.query.getOrDefault("text", "")).put("parent_id", id(q.query.getOrDefault("resup", "0")))
        : obj(q.body, "Message", new JSONObject());
    JSONObject channel = kind("message_channel").get(in.optInt("message_channel_id"));
    if (channel == null || view("message_channel", channel, q.ucr) == null) return answer(404, fail("Not found"));
    if (channel.optBoolean("archived")) return answer(403, fail("Channel archived"));
    JSONObject msg = put(q, "message", new JSONObject().put("message_channel_id", channel.getInt("id")).put("parent_id", in.optInt("parent_id"))
        .put("author_id", q.u).put("text", in.optString("text")).put("ts_create", now()).put("ts_update", now()).put("deleted", false)
        .put("attachments", new JSONArray()).put("attachment_count", 0).put("thread_message_count", 0));
    attach(q, msg, "message");
    msg.put("attachment_count", msg.getJSONArray("attachments").length());
    JSONObject parent = kind("message").get(msg.getInt("parent_id"));
    if (parent != null) parent.put("thread_message_count", parent.optInt("thread_message_count") + 1).put("ts_update", now());
    channel.put("message_count", channel.optInt("message_count") + 1).put("last_message_id", msg.getInt("id")).put("ts_last_message", now())
        .put("first_message_id", channel.optInt("first_message_id") == 0 ? msg.getInt("id") : channel.getInt("first_message_id"));
    changed(q, "message_channel", channel);
    return ok(message(q, msg));
  }

  private JSONObject message(Req q, JSONObject msg) throws Exception {
    JSONObject channel = kind("message_channel").get(msg.getInt("message_channel_id"));
    touch("message:" + q.c);
    backend.push(0, q.c, "cluster-message", new JSONObject().put("cluster", q.c).put("message", msg)
        .put("message_channel", new JSONObject().put("id", channel.getInt("id")).put("message_count", channel.getInt("message_count"))));
    return msg;
  }

  private MockResponse directMessages(Req q, String b) throws Exception {
    int id = id(b.equals("read") ? q.path[2] : b);
    JSONObject dm = kind("dm").get(id);
    if (dm == null || dm.getInt("ucr") != q.u) return answer(404, fail("Not found"));
    if (b.equals("read")) dm.put("new", false);
    if (q.method.equals("DELETE")) kind("dm").remove(id);
    touch("dm:" + q.u);
    return ok(dm);
  }

  /** A direct message from the system to relation ucr (the app only reads, archives and deletes them). */
  private void notice(int ucr, String title, String text) throws Exception {
    kind("dm").put(nextId, new JSONObject().put("id", nextId++).put("ucr", ucr).put("title", title).put("text", text).put("date", now())
        .put("new", true).put("author_id", 0).put("level", 1).put("foreign_type", "").put("foreign_id", 0));
    touch("dm:" + ucr);
  }

  // ---- status, vehicles, plans, geofences, monitor

  private MockResponse setStatus(Req q, JSONObject s) throws Exception {
    JSONObject cluster = clusters.get(q.c);
    if (!cluster.getJSONObject("status").has(s.getString("id"))) return answer(200, fail("Unbekannter Status"));
    change(q.ucr, s.getInt("id"), s.optString("note"), s.optInt("vehicle"), s.optInt("geofence") > 0 ? 4 + s.optInt("geofence") : 0, now()); // 0 manual, 5 / 6 fence entered / left
    q.ucr.getJSONObject("status").put("status_reset_id", s.optInt("reset_to")).put("status_reset_date", s.optLong("reset_date"));
    backend.push(q.u, 0, "user-status", new JSONObject(q.ucr.getJSONObject("status").toString()).put("ucr", q.u));
    backend.push(0, q.c, "cluster-monitor", new JSONObject().put("cluster", q.c));
    return answer(200, new JSONObject().put("success", true).put("ucr", q.u).put("data", q.ucr.getJSONObject("status")));
  }

  private MockResponse fms(Req q) throws Exception {
    JSONObject vehicle = clusters.get(q.c).getJSONObject("vehicle").optJSONObject(q.body.optString("vehicle_id"));
    if (vehicle == null) return answer(404, fail("Unbekanntes Fahrzeug"));
    if (q.body.has("status_id")) vehicle.put("fmsstatus_id", q.body.getInt("status_id")).put("fmsstatus_ts", now());
    if (q.body.has("status_note")) vehicle.put("fmsstatus_note", q.body.getString("status_note"));
    if (q.body.has("lat")) vehicle.put("lat", q.body.getDouble("lat")).put("lng", q.body.getDouble("lng"));
    touch("cluster:" + q.c);
    JSONObject v = new JSONObject(vehicle.toString()).put("id", q.body.getInt("vehicle_id"));
    backend.push(0, q.c, "cluster-vehicle", new JSONObject().put("cluster", q.c).put("vehicle", v));
    return ok(v);
  }

  /** POST (create), PUT /{id} (edit), DELETE /{id} of the relation's own items. */
  private MockResponse crud(Req q, String kind, String b, JSONObject in, String section) throws Exception {
    if (q.method.equals("DELETE")) return ok(remove(q, kind, id(b), section));
    JSONObject item = b.isEmpty() ? put(q, kind, new JSONObject().put("ucr", q.u)) : kind(kind).get(id(b));
    if (item == null || item.getInt("ucr") != q.u || in == null) return answer(404, fail("Not found"));
    for (String key : in.keySet()) if (!key.equals("id")) item.put(key, in.get(key));
    if (section != null) touch(section);
    if (kind.equals("statusplan")) backend.push(q.u, 0, "user-statusplan", section("statusplan", q.ucr, q.c).put("ucr", q.u));
    return ok(item);
  }

  private JSONObject remove(Req q, String kind, int id, String section) throws Exception {
    JSONObject item = kind(kind).get(id);
    if (item != null && (item.optInt("ucr", q.u) == q.u || isSuper(q.ucr))) kind(kind).remove(id);
    if (section != null) touch(section);
    for (String s : SECTIONS) touch(s + ":" + q.c);
    return new JSONObject();
  }

  /** A status plan as Statusitem reads it, from the form PlannerEditFragment sends (0/1 flags, begin/end). */
  private static JSONObject statusplan(JSONObject in) throws Exception {
    if (in == null) return null;
    return new JSONObject().put("title", in.optString("title")).put("beginTS", in.optLong("begin")).put("endTS", in.optLong("end"))
        .put("fullday", flag(in, "fullday")).put("prio", flag(in, "prio")).put("repeat", flag(in, "repeat")).put("repeat_type", in.optInt("repeat_type", 1))
        .put("repeat_frequency", in.optInt("repeat_frequency", 1)).put("repeat_weekly_days", arr(in, "repeat_weekly_days"))
        .put("repeat_monthly_day", in.optInt("repeat_monthly_day")).put("repeat_until_bool", in.has("repeat_until"))
        .put("repeat_untilTS", in.optLong("repeat_until")).put("status_plan_category_id", in.optInt("status_plan_category_id"))
        .put("public", false).put("during_status_id", in.optInt("during_status_id")).put("after_status_id", in.optInt("after_status_id"))
        .put("during_status_vehicle", in.optInt("during_status_vehicle")).put("during_status_note", in.optString("during_status_note"))
        .put("status_skip_geofence", flag(in, "status_skip_geofence"));
  }

  private static JSONObject geofence(JSONObject in) throws Exception {
    if (in == null) return null;
    JSONObject g = new JSONObject(in.toString());
    for (String key : new String[] {"hidden", "alarm_skip", "statusplan_skip"}) if (in.has(key)) g.put(key, flag(in, key));
    for (String key : new String[] {"lat", "lng"}) if (in.has(key)) g.put(key, in.getDouble(key)); // a form sends them as text
    return g.put("editable", true).put("deactivatable", true); // a PUT of some fields (a dragged fence) keeps the others
  }

  /** Occurrences of the relation's status plans in the asked month, as weeks → days → times (Calendarobject). */
  private JSONArray calendar(Req q) throws Exception {
    ZoneId zone = ZoneId.systemDefault();
    LocalDate from = LocalDate.of(q.body.getInt("year"), q.body.getInt("month"), 1), to = from.plusMonths(1);
    Map<LocalDate, JSONObject> days = new TreeMap<>();
    for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1)) days.put(d, new JSONObject()); // the month view lists every day
    for (JSONObject plan : kind("statusplan").values()) {
      if (plan.getInt("ucr") != q.u) continue;
      LocalDateTime begin = LocalDateTime.ofInstant(Instant.ofEpochSecond(plan.getLong("beginTS")), zone);
      long length = plan.getLong("endTS") - plan.getLong("beginTS"), until = plan.optLong("repeat_untilTS");
      int type = plan.getBoolean("repeat") ? plan.getInt("repeat_type") : 0, every = Math.max(1, plan.getInt("repeat_frequency"));
      for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1)) {
        long n = ChronoUnit.DAYS.between(begin.toLocalDate(), d);
        boolean hit = n == 0 || n > 0 && (type == 1 && n % every == 0
            || type == 2 && ChronoUnit.WEEKS.between(begin.toLocalDate().with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY)) % every == 0
                && contains(plan.getJSONArray("repeat_weekly_days"), d.getDayOfWeek().getValue())
            || type == 3 && d.getDayOfMonth() == begin.getDayOfMonth() && ChronoUnit.MONTHS.between(begin.toLocalDate().withDayOfMonth(1), d.withDayOfMonth(1)) % every == 0);
        long start = d.atTime(begin.toLocalTime()).atZone(zone).toEpochSecond();
        if (!hit || until > 0 && start > until) continue;
        JSONObject dates = days.computeIfAbsent(d, k -> new JSONObject());
        String time = begin.toLocalTime().toString();
        dates.put(time, arr(dates, time).put(new JSONObject().put("id", plan.getInt("id"))
            .put("event", plan.getInt("id")).put("begin", start).put("end", start + length).put("during", plan.getInt("during_status_id"))
            .put("after", plan.getInt("after_status_id")).put("prio", plan.getBoolean("prio"))));
      }
    }
    Map<Integer, JSONObject> weeks = new TreeMap<>();
    for (Map.Entry<LocalDate, JSONObject> e : days.entrySet()) {
      int week = e.getKey().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
      if (!weeks.containsKey(week)) weeks.put(week, new JSONObject().put("weeknumber", String.valueOf(week)).put("days", new JSONObject()));
      weeks.get(week).getJSONObject("days").put(String.valueOf(e.getKey().atStartOfDay(zone).toEpochSecond()), new JSONObject().put("dates", e.getValue()));
    }
    return new JSONArray(weeks.values());
  }

  /** Counts ("1") and names ("2") per status and qualification: the relations' statuses, or their answers to alarm_id. */
  private JSONObject localmonitor(Req q) throws Exception {
    JSONObject counts = new JSONObject(), names = new JSONObject();
    JSONObject alarm = q.query.containsKey("alarm_id") ? kind("alarm").get(id(q.query.get("alarm_id"))) : null;
    for (JSONObject r : ucrs.values()) {
      if (r.getInt("cluster_id") != q.c) continue;
      JSONObject s = status(r), entry = new JSONObject().put("id", r.getInt("id")).put("ts", s.getLong("status_set_date")).put("note", s.optString("note")).put("vehicle", s.optInt("vehicle"));
      String status = s.getString("status_id");
      if (alarm != null) {
        status = null;
        for (String k : alarm.getJSONObject("ucr_answered").keySet()) if (alarm.getJSONObject("ucr_answered").getJSONObject(k).has(r.getString("id"))) status = k;
        if (status == null) continue;
      }
      JSONObject count = obj(counts, status, new JSONObject().put("all", 0).put("qualification", new JSONObject()));
      JSONObject name = obj(names, status, new JSONObject().put("all", new JSONArray()).put("qualification", new JSONObject()));
      count.put("all", count.getInt("all") + 1);
      name.getJSONArray("all").put(entry);
      for (Object ql : each(r.getJSONArray("qualification"))) {
        count.getJSONObject("qualification").put(ql.toString(), count.getJSONObject("qualification").optInt(ql.toString()) + 1);
        name.getJSONObject("qualification").put(ql.toString(), arr(name.getJSONObject("qualification"), ql.toString()).put(new JSONObject().put("id", r.getInt("id"))));
      }
      counts.put(status, count);
      names.put(status, name);
    }
    return new JSONObject().put("1", counts).put("2", names);
  }

  // ---- reports, files, account

  private MockResponse report(Req q) throws Exception {
    if (q.method.equals("GET")) { // the unit's reports
      JSONArray items = new JSONArray();
      for (JSONObject r : kind("report").values()) if (r.getInt("cluster_id") == q.c) items.put(r);
      return ok(new JSONObject().put("items", items));
    }
    JSONObject access = obj(usergroups, q.ucr.getString("usergroup_id"), new JSONObject());
    if (!obj(access, "report_actions", new JSONObject()).optBoolean("insert")) return answer(403, fail("Forbidden"));
    JSONObject in = obj(q.body, "Report", q.body);
    JSONObject report = put(q, "report", new JSONObject(in.toString()).put("ucr", q.u).put("cluster_id", q.c).put("ts_create", now()));
    attach(q, report, "report");
    JSONObject type = obj(obj(clusters.get(q.c), "reporttypes", new JSONObject()), "items", new JSONObject()).optJSONObject(in.optString("reporttype_id"));
    notice(q.u, "Rückmeldung eingegangen", (type != null ? type.getString("name") : "Rückmeldung") + " wurde übermittelt.");
    return ok(report);
  }

  /** Files uploaded with the request become attachments of item (foreign_type = kind). */
  /** Files uploaded to an alarm, event or news item after it was created or edited (its author or a super user). */
  private MockResponse upload(Req q, int foreignId) throws Exception {
    for (String kind : new String[] {"alarm", "events", "news"}) {
      JSONObject item = own(q, kind, foreignId);
      if (item == null) continue;
      attach(q, item, kind);
      changed(q, kind, item);
      return ok(q.uploads.isEmpty() ? new JSONObject() : q.uploads.get(0));
    }
    return answer(403, fail("Forbidden"));
  }

  private void attach(Req q, JSONObject item, String kind) throws Exception {
    for (JSONObject file : q.uploads) {
      file.put("foreign_type", kind.equals("events") ? "event" : kind).put("foreign_id", item.getInt("id")).put("cluster_id", q.c);
      item.put("attachments", arr(item, "attachments").put(file));
    }
  }

  private MockResponse file(int ref) throws Exception {
    for (JSONObject a : kind("attachment").values()) {
      if (a.getInt("file_reference_id") == ref) {
        return new MockResponse().setHeader("Content-Type", a.getString("mime_type"))
            .setHeader("Content-Disposition", "attachment; filename=\"" + a.getString("name") + "\"").setBody(new Buffer().write(files.get(ref)));
      }
    }
    return answer(404, fail("Not found"));
  }

  private MockResponse account(Req q) throws Exception {
    JSONObject in = obj(q.body, "User", new JSONObject());
    if (in.has("new_password")) {
      String pw = in.getString("new_password");
      if (!q.user.getString("password").equals(in.optString("old_password"))) return answer(200, errors("old_password", "Das alte Passwort ist falsch."));
      if (!pw.equals(in.optString("new_password_repeat"))) return answer(200, errors("new_password_repeat", "Die Passwörter stimmen nicht überein."));
      if (pw.length() < q.user.getJSONObject("security").optInt("pw_length", 6)) return answer(200, errors("new_password", "Das Passwort ist zu kurz."));
      q.user.put("password", pw).getJSONObject("security").put("pw_expired", false).put("ts_pw_update", now());
      notice(q.u, "Passwort geändert", "Ihr Passwort wurde geändert.");
    }
    for (String key : new String[] {"firstname", "lastname", "email"}) if (in.has(key)) q.user.put(key, in.getString(key));
    JSONObject settings = obj(q.body, "UserClusterRelation", new JSONObject());
    for (String key : settings.keySet()) q.ucr.put(key, settings.get(key));
    for (JSONObject r : relations(q.user)) {
      touch("user:" + r.getInt("id"));
      touch("cluster:" + r.getInt("cluster_id"));
    }
    return ok(userJson(q.ucr));
  }

  // ---- request parsing and helpers

  private void parseBody(RecordedRequest r, Req q) throws Exception {
    String type = r.getHeader("Content-Type") == null ? "" : r.getHeader("Content-Type");
    if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
      // the app sends its boundary unquoted, with "=" in it
      try (MultipartReader reader = new MultipartReader(r.getBody(), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
        JSONObject fields = new JSONObject();
        for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
          String disposition = part.headers().get("Content-Disposition"), name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
          byte[] data = part.body().readByteArray();
          if (disposition.contains("filename=")) {
            int ref = nextId++;
            files.put(ref, data);
            String mime = part.headers().get("Content-Type");
            q.uploads.add(put(q, "attachment", new JSONObject().put("file_reference_id", ref).put("name", disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1"))
                .put("mime_type", mime == null ? "application/octet-stream" : mime).put("size", data.length).put("encrypted", false).put("deleted", false)));
          } else {
            String text = new String(data, StandardCharsets.UTF_8);
            if (text.startsWith("{")) {
              JSONObject json = new JSONObject(text);
              for (String key : json.keySet()) q.body.put(key, json.get(key));
            }
            else {
              fields.put(name.replaceAll("^\\w+\\[(\\w+)\\]$", "$1"), text);
              formField(q.body, name, text);
            }
          }
        }
        for (JSONObject upload : q.uploads) upload.put("title", fields.optString("title", upload.getString("name"))).put("description", fields.optString("description"));
      }
      return;
    }
    String text = r.getBody().readUtf8().trim();
    if (text.startsWith("{")) {
      q.body = new JSONObject(text);
    } else if (!text.isEmpty()) {
      for (String pair : text.split("&")) {
        String[] kv = pair.split("=", 2);
        String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8), value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        if (key.matches("\\w+\\[\\w+\\]")) { // Model[field]=value, as a Yii form sends it
          String model = key.substring(0, key.indexOf('['));
          if (q.body.optJSONObject(model) == null) q.body.put(model, new JSONObject());
          q.body.getJSONObject(model).put(key.substring(model.length() + 1, key.length() - 1), value);
        } else q.body.put(key, value);
      }
    }
  }

  /** A form field a[b][0]=v into the body as nested objects (names) and arrays (indexes). */
  private static void formField(JSONObject body, String name, String value) throws Exception {
    String[] keys = name.split("[\\[\\]]+");
    Object node = body;
    for (int i = 0; i < keys.length; i++) {
      boolean last = i == keys.length - 1;
      Object child = last ? value : keys[i + 1].matches("\\d+") ? new JSONArray() : new JSONObject();
      if (node instanceof JSONObject o) {
        if (last || !o.has(keys[i])) o.put(keys[i], child);
        node = o.get(keys[i]);
      } else {
        JSONArray a = (JSONArray) node;
        int n = Integer.parseInt(keys[i]);
        if (last || a.opt(n) == null) a.put(n, child);
        node = a.get(n);
      }
    }
  }

  Map<Integer, JSONObject> kind(String kind) {
    return store.computeIfAbsent(kind, k -> new TreeMap<>());
  }

  private JSONObject put(Req q, String kind, JSONObject item) throws Exception {
    int id = nextId++;
    kind(kind).put(id, item.put("id", id));
    return item;
  }

  /** The item if the acting relation may change it (its author or a super user of the cluster). */
  private JSONObject own(Req q, String kind, int id) throws Exception {
    JSONObject item = kind(kind).get(id);
    return item != null && item.getInt("cluster_id") == q.c && (item.getInt("author_id") == q.u || isSuper(q.ucr)) ? item : null;
  }

  private void changed(Req q, String kind, JSONObject item) throws Exception {
    item.put("ts_update", now());
    touch(kind + ":" + q.c);
    backend.push(0, q.c, "cluster-pull", new JSONObject().put("cluster", q.c));
  }

  private void touch(String section) {
    changed.put(section, now());
  }

  private static boolean isSuper(JSONObject ucr) throws Exception {
    return ucr.getInt("usergroup_id") == 3 || ucr.getInt("usergroup_id") == 7;
  }

  private static boolean flag(JSONObject o, String key) {
    Object v = o.opt(key);
    return v instanceof Boolean ? (Boolean) v : v != null && !"0".equals(v.toString()) && !"false".equals(v.toString());
  }

  private static JSONObject obj(JSONObject o, String key, JSONObject fallback) {
    return o.optJSONObject(key) != null ? o.optJSONObject(key) : fallback;
  }

  private static JSONArray arr(JSONObject o, String key) {
    return o.optJSONArray(key) != null ? o.optJSONArray(key) : new JSONArray();
  }

  private static List<Object> each(JSONArray a) {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < a.length(); i++) list.add(a.opt(i));
    return list;
  }

  private static boolean intersects(JSONArray a, JSONArray b) {
    for (int i = 0; a != null && i < a.length(); i++) if (contains(b, a.optInt(i))) return true;
    return false;
  }

  private static boolean contains(JSONArray a, int value) {
    if (a != null) for (int i = 0; i < a.length(); i++) if (a.optInt(i) == value) return true;
    return false;
  }

  private static JSONArray without(JSONArray a, int value) throws Exception {
    JSONArray out = new JSONArray();
    for (int i = 0; i < a.length(); i++) if (a.optInt(i) != value) out.put(a.get(i));
    return out;
  }

  private static int id(String s) {
    return Integer.parseInt(s.trim());
  }

  private byte[] bytes(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }

  private String hex(int n) {
    StringBuilder s = new StringBuilder();
    for (byte x : bytes(n)) s.append(String.format("%02x", x));
    return s.toString();
  }

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }

  private static MockResponse ok(Object data) throws Exception {
    return answer(200, new JSONObject().put("success", true).put("data", data));
  }

  private static JSONObject fail(String message) throws Exception {
    return new JSONObject().put("success", false).put("message", message).put("errors", new JSONArray().put(message));
  }

  private static JSONObject errors(String field, String message) throws Exception {
    return new JSONObject().put("success", false).put("errors", new JSONObject().put(field, new JSONArray().put(message)));
  }

  private static MockResponse answer(int code, JSONObject body) throws Exception {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
  }
}

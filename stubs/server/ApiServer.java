/*
 * Stand-in for the app's backend server (the API_URL host), which cannot be had.
 * It answers every path the app posts to (shared/SERVER.md) from in-memory state that the
 * requests change: members (device login by uuid, mobile + password, SMS codes, invite code
 * sso_id), their counters (gold, water, power/jinyan, contribution/gongxian, level, money),
 * tasks, goods and joins, red packets by hour of day, posts and categories, VIP orders,
 * withdrawals, team members and records. The catalogue (tasks, goods, packet hours, categories,
 * withdrawal and exchange amounts, VIP prices) is the constants below.
 * It runs on 127.0.0.1 with the JDK's HTTP server and org.json. It sends no SMS: the code is
 * printed and read by tests with lastCode(mobile). VIP orders stay unpaid unless a test calls
 * markPaid(orderId). Any non-empty WeChat code binds WeChat.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    /** The seed member: a known account and invite code for sign-in and registration. */
    public static final String SEED_MOBILE = "13800138000", SEED_PASSWORD = "123456", SEED_CODE = "8888";
    static final String[] CATES = {"招聘求职", "房屋租售", "二手闲置", "本地生活", "便民信息"};
    static final int[] HOURS = {0, 3, 6, 9, 12, 15, 18, 21};
    static final int HB_CENTS = 50;
    /** Withdrawal amounts in cents; the last one needs VIP (is_can 0 otherwise). */
    static final int[] TIXIAN = {30, 100, 500, 1000, 5000, 10000};
    /** Gold exchange: {cents, gold needed}. */
    static final int[][] GOLD_OPTS = {{30, 300}, {100, 1000}, {500, 5000}};
    static final String[] VIP_NAMES = {"week", "half", "month", "month4"};
    static final int[] VIP_DAYS = {7, 15, 30, 120}, VIP_CENTS = {990, 1990, 2990, 9900};
    /** Goods: title, cid, places, videos needed, places already taken. The last one is full. */
    static final Object[][] GOODS = {{"智能手机", "1", 100, 30, 12}, {"蓝牙耳机", "1", 50, 10, 8},
            {"电饭煲", "2", 80, 20, 30}, {"大米一袋", "2", 200, 5, 90}, {"食用油", "2", 150, 5, 40},
            {"平板电脑", "1", 3, 50, 3}};
    static final String[][] DAILY = {{"每日领取红包", "10"}, {"加入一个商品", "20"}, {"发布一条信息", "20"}};
    static final String[][] GROWTH = {{"邀请一位好友", "50"}, {"绑定微信", "30"}, {"升级到Lv.2", "50"}, {"开通VIP", "100"}};
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    static class Member {
        int uid, gold = 500, water = 300, jinyan = 60, gongxian, level = 1, pendingWater;
        long money = 100;
        String mobile, password, nickname, avator = "", realname = "", sexId = "0", ssoId, bindwx = "no", regTime;
        Member inviter;
        LocalDate vipUntil;
        final Set<String> claims = new HashSet<>();
        final Set<Integer> joined = new HashSet<>();
        final Map<Integer, Integer> exchanges = new HashMap<>();
        final List<JSONObject> records = new ArrayList<>(), moneyRows = new ArrayList<>(),
                goodsRows = new ArrayList<>(), withdrawals = new ArrayList<>();
        boolean vip() { return vipUntil != null && !vipUntil.isBefore(LocalDate.now()); }
        boolean active() { return level > 1 || vip(); }
    }

    static class Order { String id; Member member; int plan; boolean paid; }

    private final int wantedPort;
    private HttpServer http;
    private ExecutorService pool;
    private final Random rnd = new Random();
    private List<Member> members;
    private Map<String, Member> devices;
    private Set<String> signedDevices;
    private Map<String, String> codes;
    private Map<String, Order> orders;
    private Map<String, byte[]> files;
    private List<String> uploads;
    private Map<String, JSONObject> lastRequests;
    private List<JSONObject> posts;
    private int[] goodsTaken;
    private int nextUid, nextPost, nextOrder;
    private long paidCents;
    private Integer hourOverride;
    private String latestVersion = "1.0";

    public ApiServer(int port) {
        wantedPort = port;
        reset();
    }

    public synchronized ApiServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ApiServer"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) { http.stop(0); pool.shutdownNow(); http = null; }
    }

    public int port() { return http.getAddress().getPort(); }

    /** Base URL ending with "/". */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    /** Back to the seeded state: only the seed member and the seed posts. */
    public synchronized void reset() {
        members = new ArrayList<>(); devices = new HashMap<>(); signedDevices = new HashSet<>();
        codes = new HashMap<>(); orders = new HashMap<>(); files = new HashMap<>(); uploads = new ArrayList<>();
        lastRequests = new HashMap<>(); posts = new ArrayList<>(); goodsTaken = new int[GOODS.length];
        nextUid = 1000; nextPost = 1; nextOrder = 1; paidCents = 0;
        Member seed = newMember();
        seed.mobile = SEED_MOBILE; seed.password = SEED_PASSWORD; seed.ssoId = SEED_CODE;
        seed.nickname = "小当家"; seed.level = 3; seed.gongxian = 1000;
        for (int i = 1; i <= 24; i++) {
            String img = i % 3 == 0 ? "files/seed1.png|files/seed2.png|files/seed3.png" : i % 3 == 1 ? "files/seed1.png" : "";
            addPost(seed, (i - 1) % CATES.length, CATES[(i - 1) % CATES.length] + "信息第" + i + "条",
                    "这是第" + i + "条" + CATES[(i - 1) % CATES.length] + "的内容。", img);
        }
    }

    /** The last SMS code sent to this mobile, or null. */
    public synchronized String lastCode(String mobile) { return codes.get(mobile); }

    /** Marks a VIP order paid (the payment notice) and makes its member VIP. False if unknown. */
    public synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) return false;
        if (!o.paid) {
            o.paid = true;
            paidCents += VIP_CENTS[o.plan];
            LocalDate from = o.member.vip() ? o.member.vipUntil : LocalDate.now();
            o.member.vipUntil = from.plusDays(VIP_DAYS[o.plan]);
        }
        return true;
    }

    /** The last VIP order id created, or null. */
    public synchronized String lastOrderId() { return nextOrder == 1 ? null : "VIP" + (100000 + nextOrder - 1); }

    /** The body of the last request to this path (with uid/uuid), or null. */
    public synchronized JSONObject lastRequest(String path) { return lastRequests.get(path); }

    /** Original names of the files received by user/fabu, in order. */
    public synchronized List<String> uploads() { return new ArrayList<>(uploads); }

    /** Fixes the hour of day the red packets are judged by (null = the clock). */
    public synchronized void setHour(Integer hour) { hourOverride = hour; }

    /** The version Index/update offers; an older now_version gets status "yes". */
    public synchronized void setLatestVersion(String v) { latestVersion = v; }

    /** Answers a path directly, as a POST of body would (for a test's own setup). */
    public synchronized String call(String path, JSONObject body) {
        try {
            Object r = answer(path, body == null ? new JSONObject() : body, new ArrayList<>());
            return r == null ? null : r.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        int status = 200;
        String reply;
        byte[] out = null;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("files/")) {
                synchronized (this) { out = files.getOrDefault(path.substring(6), PNG); }
                type = "image/png";
                reply = null;
            } else {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                List<Object[]> parts = new ArrayList<>();
                JSONObject req = ct != null && ct.startsWith("multipart/form-data")
                        ? multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), parts)
                        : parse(new String(body, StandardCharsets.UTF_8));
                Object r;
                synchronized (this) {
                    lastRequests.put(path, req);
                    r = answer(path, req, parts);
                }
                if (r == null) { status = 404; r = new JSONObject().put("success", "no").put("str", "no such path: " + path); }
                reply = r.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = "{\"success\":\"no\",\"str\":\"server error\"}";
        }
        if (out == null) out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static JSONObject parse(String s) throws JSONException {
        return s.trim().isEmpty() ? new JSONObject() : new JSONObject(s.trim());
    }

    /** A text part: a JSON object's keys are merged in (the "json" part), anything else is kept under its name. */
    private static void field(JSONObject o, String name, String value) throws JSONException {
        if (value.trim().startsWith("{")) {
            JSONObject j = new JSONObject(value.trim());
            for (Iterator<String> it = j.keys(); it.hasNext(); ) { String k = it.next(); o.put(k, j.get(k)); }
        } else {
            o.put(name, value);
        }
    }

    /** Parses multipart/form-data (user/fabu: part "json" and file parts "file[]"): text parts into the
     * request, file parts into files {name, bytes}. */
    private static JSONObject multipart(byte[] body, String boundary, List<Object[]> files) throws JSONException {
        JSONObject o = new JSONObject();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) files.add(new Object[]{fileName, bytes});
            else if (name != null) field(o, name, new String(bytes, StandardCharsets.UTF_8));
        }
        return o;
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---- the paths ----

    private Object answer(String path, JSONObject q, List<Object[]> parts) throws JSONException {
        Member m = me(q);
        switch (path) {
            case "Member/login":
                return new JSONObject().put("member_login", account(m, q).put("status", "yes"));
            case "member/getcode": {
                String mobile = q.optString("mobile");
                if (mobile.length() != 11) return no("请输入正确手机号");
                String code = String.format("%06d", rnd.nextInt(1000000));
                codes.put(mobile, code);
                System.out.println("[ApiServer] SMS code for " + mobile + ": " + code);
                return yes("验证码已发送");
            }
            case "member/gologin": {
                Member u = byMobile(q.optString("mobile"));
                if (u == null || !u.password.equals(q.optString("password"))) return no("手机号或密码错误");
                return signIn(u, q, "登录成功");
            }
            case "member/reg": {
                String mobile = q.optString("mobile");
                Member inviter = bySso(q.optString("ycode"));
                if (mobile.length() != 11) return no("请输入正确手机号");
                if (byMobile(mobile) != null) return no("该手机号已注册");
                if (inviter == null) return no("邀请码不正确");
                if (q.optString("password").length() < 6) return no("密码不能低于6位");
                if (!useCode(mobile, q.optString("code"))) return no("验证码错误");
                Member u = m.mobile == null && m != inviter ? m : newMember();
                u.mobile = mobile; u.password = q.optString("password"); u.inviter = inviter;
                u.nickname = "用户" + mobile.substring(7);
                return signIn(u, q, "注册成功");
            }
            case "member/resetPass": {
                Member u = byMobile(q.optString("mobile"));
                if (u == null) return no("该手机号未注册");
                if (q.optString("password").length() < 6) return no("密码不能低于6位");
                if (!useCode(u.mobile, q.optString("code"))) return no("验证码错误");
                u.password = q.optString("password");
                return signIn(u, q, "密码已重置");
            }
            case "Index/update": {
                boolean newer = compareVersions(q.optString("now_version", "0"), latestVersion) < 0;
                return new JSONObject().put("status", newer ? "yes" : "no")
                        .put("link", newer ? base() + "files/app-" + latestVersion + ".apk" : "")
                        .put("content", newer ? "发现新版本 " + latestVersion : "已是最新版本");
            }
            case "User/wxlogin": {
                if (q.optString("code").isEmpty()) return new JSONObject().put("result", "no").put("str", "微信授权失败");
                m.bindwx = "yes";
                if (m.avator.isEmpty()) m.avator = base() + "files/wx" + m.uid + ".png";
                return new JSONObject().put("result", "yes").put("str", "微信绑定成功")
                        .put("avator", m.avator).put("nickname", m.nickname);
            }
            case "member/getMember": {
                Member u = bySso(q.optString("sso_id"));
                if (u == null) u = m;
                return new JSONObject().put("mobile", str(u.mobile)).put("realname", u.realname)
                        .put("nickname", u.nickname).put("sex_id", u.sexId).put("sso_id", u.ssoId).put("avator", u.avator);
            }
            case "member/updateData": {
                String f = q.optString("f_name"), v = q.optString("f_value");
                if (f.equals("realname")) m.realname = v;
                else if (f.equals("nickname")) m.nickname = v;
                else if (f.equals("sex_id")) m.sexId = v;
                else return no("不能修改此项");
                return yes("信息已更新");
            }
            case "member/logout":
                signedDevices.remove(q.optString("uuid"));
                return new JSONObject().put("member_logout", "退出成功");
            case "index/getnum":
                return nums(m).put("level", m.level).put("vip_date", m.vipUntil == null ? "" : m.vipUntil.toString())
                        .put("level_next_exp", Math.max(0, cost(m.level) - m.jinyan))
                        .put("levinfo", new JSONObject().put("id", m.level + 1).put("num", cost(m.level)))
                        .put("pool_money_all", yuan(poolCents())).put("pool_money_my", yuan(myPool(m)))
                        .put("hb_money", m.money / 100.0).put("is_vip", m.vip() ? 1 : 0);
            case "index/uplevel": {
                int c = cost(m.level);
                if (m.jinyan < c) return no("动力不足，升级需要" + c + "动力");
                m.jinyan -= c; m.level++;
                record(m, "score", "-", c, "升级至Lv." + m.level);
                return yes("升级成功，当前Lv." + m.level);
            }
            case "index/updateNum": {
                String t = q.optString("type");
                int n = q.optInt("num");
                if (n > 0 && t.equals("delWater") && n <= m.water) {
                    m.water -= n; m.pendingWater += n;
                } else if (n > 0 && t.equals("addJinyan") && m.pendingWater > 0) {
                    n = Math.min(n, m.pendingWater);
                    m.pendingWater = 0; m.jinyan += n;
                    record(m, "score", "+", n, "浇水获得动力");
                } else if (n > 0 && t.equals("addDongli")) {
                    m.gongxian += n;
                    record(m, "score", "+", n, "动力转化贡献值");
                }
                return nums(m);
            }
            case "task/getinfo": {
                boolean[] daily = {m.claims.contains(LocalDate.now() + "/claimed"), !m.joined.isEmpty(), hasPosts(m)};
                boolean[] growth = {!team(m, 1).isEmpty(), m.bindwx.equals("yes"), m.level >= 2, m.vip()};
                return new JSONObject().put("list", page(tasks(DAILY, daily), q)).put("list2", page(tasks(GROWTH, growth), q));
            }
            case "goods/getgoodslist": {
                String cid = q.optString("cid");
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < GOODS.length; i++) {
                    if (!cid.isEmpty() && !cid.equals(GOODS[i][1])) continue;
                    rows.add(new JSONObject().put("id", "" + (i + 1)).put("title", GOODS[i][0]).put("cid", GOODS[i][1])
                            .put("image", base() + "files/goods" + (i + 1) + ".png")
                            .put("num_mem_now", taken(i)).put("num_mem", GOODS[i][2])
                            .put("num_video_now", 0).put("num_video", GOODS[i][3])
                            .put("have_join", m.joined.contains(i + 1) ? "yes" : "no")
                            .put("content", "<p>" + GOODS[i][0] + "：每期" + GOODS[i][2] + "个名额，观看"
                                    + GOODS[i][3] + "个视频即可参与。</p>"));
                }
                return page(rows, q);
            }
            case "goods/joinme": {
                int id = q.optInt("good_id");
                if (id < 1 || id > GOODS.length) return no("商品不存在");
                if (m.joined.contains(id)) return no("您已加入该商品");
                if (taken(id - 1) >= (Integer) GOODS[id - 1][2]) return no("名额已满");
                m.joined.add(id); goodsTaken[id - 1]++;
                m.goodsRows.add(0, new JSONObject().put("name1", GOODS[id - 1][0] + " - 第一期")
                        .put("name2", "参与人数:" + taken(id - 1) + "/" + GOODS[id - 1][2]).put("name3", now()));
                return yes("加入成功");
            }
            case "hb/gethblist": {
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < HOURS.length; i++)
                    rows.add(new JSONObject().put("id", "" + (i + 1)).put("hour", HOURS[i]).put("is_can", hb(m, i)));
                return page(rows, q);
            }
            case "hb/gethb": {
                int i = q.optInt("tid") - 1;
                if (i < 0 || i >= HOURS.length) return no("红包不存在");
                String s = hb(m, i);
                if (!s.equals("can")) return no(s.equals("have") ? "今日已领取" : s.equals("wait") ? "还未到领取时间" : "红包已过期");
                m.claims.add(LocalDate.now() + "/" + HOURS[i]);
                m.claims.add(LocalDate.now() + "/claimed");
                m.money += HB_CENTS;
                m.moneyRows.add(0, new JSONObject().put("name1", HOURS[i] + "点红包").put("name2", "+" + yuan(HB_CENTS) + "元").put("name3", now()));
                return yes("领取成功，获得" + yuan(HB_CENTS) + "元");
            }
            case "fabu/getlist": {
                boolean mine = q.optString("ismy").equals("yes");
                int cate = cateIndex(q.optString("cate_id"));
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject p : posts) {
                    if (mine && p.getInt("uid") != m.uid) continue;
                    if (!q.optString("cate_id").isEmpty() && p.getInt("cate_id") != cate + 1) continue;
                    rows.add(p);
                }
                return page(rows, q);
            }
            case "user/getcate":
                return new JSONObject().put("fabu_cate", new JSONArray(Arrays.asList(CATES)));
            case "user/fabu": {
                int cate = cateIndex(q.optString("cate"));
                if (cate < 0) return new JSONObject().put("result", "fail").put("msg", "请选择分类");
                if (q.optString("title").trim().isEmpty()) return new JSONObject().put("result", "fail").put("msg", "请填写发布标题");
                if (q.optString("content").trim().isEmpty()) return new JSONObject().put("result", "fail").put("msg", "请填写发布内容");
                StringBuilder images = new StringBuilder();
                for (Object[] f : parts) {
                    String fname = (String) f[0];
                    String stored = "p" + nextPost + "_" + uploads.size() + (fname.contains(".") ? fname.substring(fname.lastIndexOf('.')) : "");
                    files.put(stored, (byte[]) f[1]);
                    uploads.add(fname);
                    images.append(images.length() == 0 ? "" : "|").append(base()).append("files/").append(stored);
                }
                JSONObject p = addPost(m, cate, q.optString("title"), q.optString("content"), images.toString());
                return new JSONObject().put("result", "success").put("msg", "信息已提交，正在等待审核").put("id", p.get("id"));
            }
            case "order/getvipinfo": {
                StringBuilder s = new StringBuilder("VIP会员：");
                for (int i = 0; i < VIP_NAMES.length; i++)
                    s.append(i == 0 ? "" : "，").append(VIP_DAYS[i]).append("天 ￥").append(yuan(VIP_CENTS[i]));
                s.append("。").append(m.vip() ? "您的VIP有效期至" + m.vipUntil : "您还不是VIP");
                return new JSONObject().put("vip_content", s.toString());
            }
            case "order/getnew": {
                int plan = Arrays.asList(VIP_NAMES).indexOf(q.optString("select_money"));
                if (plan < 0) return no("请选择VIP套餐");
                Order o = new Order();
                o.id = "VIP" + (100000 + nextOrder++); o.member = m; o.plan = plan;
                orders.put(o.id, o);
                String nonce = Long.toHexString(rnd.nextLong()), ts = "" + System.currentTimeMillis() / 1000;
                String sign = Integer.toHexString((o.id + nonce + ts + VIP_CENTS[plan]).hashCode()).toUpperCase();
                return yes("订单已创建，请支付" + yuan(VIP_CENTS[plan]) + "元").put("need_pay", "yes").put("orderid", o.id)
                        .put("partnerid", "1900000109").put("prepayid", "wx" + ts + o.id).put("noncestr", nonce)
                        .put("timestamp", ts).put("sign", sign).put("sign_info", "order=" + o.id + "&sign=" + sign)
                        .put("money", VIP_CENTS[plan] / 100.0);
            }
            case "order/getinfo": {
                Order o = orders.get(q.optString("orderid"));
                Member u = o == null ? m : o.member;
                return new JSONObject().put("success", o != null && o.paid ? "yes" : "no")
                        .put("is_vip", u.vip() ? "yes" : "no")
                        .put("str", o == null ? "订单不存在" : o.paid ? "支付成功" : "等待支付");
            }
            case "user/getdonglist":
                return page(records(m, q.optString("type", "score")), q);
            case "user_getscorelist":
                return new JSONObject().put("user_getscorelist", page(records(m, q.optString("type", "score")), q).toString());
            case "gold/gettixianlist": {
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < GOLD_OPTS.length; i++)
                    rows.add(new JSONObject().put("id", "" + (i + 1)).put("money", GOLD_OPTS[i][0] / 100.0)
                            .put("num", GOLD_OPTS[i][1]).put("times", m.exchanges.getOrDefault(i + 1, 0)));
                return new JSONObject().put("list", page(rows, q)).put("num_gold", m.gold);
            }
            case "gold/submittixian": {
                int i = q.optInt("select_money") - 1;
                if (i < 0 || i >= GOLD_OPTS.length) return no("请选择兑换金额").put("num_gold", m.gold);
                if (m.gold < GOLD_OPTS[i][1]) return no("金币不足").put("num_gold", m.gold);
                m.gold -= GOLD_OPTS[i][1]; m.money += GOLD_OPTS[i][0];
                m.exchanges.merge(i + 1, 1, Integer::sum);
                record(m, "gold", "-", GOLD_OPTS[i][1], "兑换" + yuan(GOLD_OPTS[i][0]) + "元");
                m.moneyRows.add(0, new JSONObject().put("name1", "金币兑换").put("name2", "+" + yuan(GOLD_OPTS[i][0]) + "元").put("name3", now()));
                return yes("兑换成功").put("num_gold", m.gold).put("hb_money", m.money / 100.0);
            }
            case "user/getTuanList": {
                List<Member> team = team(m, q.optString("stype").equals("sso2") ? 2 : 1);
                List<JSONObject> rows = new ArrayList<>();
                int active = 0;
                for (Member u : team) {
                    if (u.active()) active++;
                    rows.add(new JSONObject().put("avator", u.avator).put("nickname", u.nickname)
                            .put("reg_time", u.regTime).put("level", u.level));
                }
                return new JSONObject().put("num_tuan", team.size()).put("num_active", active).put("list", page(rows, q));
            }
            case "user/getgoodslist":
                return page(m.goodsRows, q);
            case "user/getmoneylist":
                return page(m.moneyRows, q);
            case "user/gettixianlist": {
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < TIXIAN.length; i++)
                    rows.add(new JSONObject().put("id", "" + (i + 1)).put("money", TIXIAN[i] / 100.0).put("is_can", canTixian(m, i) ? 1 : 0));
                return page(rows, q);
            }
            case "user/submittixian": {
                int i = q.optInt("select_money") - 1;
                JSONObject r;
                if (i < 0 || i >= TIXIAN.length || !canTixian(m, i)) r = no("请选择提现金额");
                else if (m.money < TIXIAN[i]) r = no("您的账户余额不足");
                else {
                    m.money -= TIXIAN[i];
                    m.withdrawals.add(0, new JSONObject().put("status", 1).put("reason", "微信提现")
                            .put("create_time", now()).put("money", TIXIAN[i] / 100.0));
                    r = yes("提现申请已提交，等待审核");
                }
                r.put("gold", m.gold).put("hb_money", "" + m.money / 100.0);
                return new JSONObject().put("user/submittixian", r.toString());
            }
            case "user/gettixianhistory":
                return page(m.withdrawals, q);
            default:
                return null;
        }
    }

    // ---- state helpers ----

    private Member newMember() {
        Member u = new Member();
        u.uid = nextUid++;
        u.ssoId = String.valueOf(100000 + u.uid);
        u.nickname = "游客" + u.uid;
        u.regTime = LocalDate.now().toString();
        members.add(u);
        record(u, "score", "+", u.jinyan, "新人赠送动力");
        record(u, "gold", "+", u.gold, "新人赠送金币");
        return u;
    }

    /** The member a request speaks for: by uid if known, else the device's (created on first sight). */
    private Member me(JSONObject q) {
        String uid = q.optString("uid"), uuid = q.optString("uuid");
        for (Member u : members) if (!uid.isEmpty() && String.valueOf(u.uid).equals(uid)) return u;
        Member u = devices.get(uuid);
        if (u == null) {
            u = newMember();
            if (!uuid.isEmpty()) devices.put(uuid, u);
        }
        return u;
    }

    private Member byMobile(String mobile) {
        for (Member u : members) if (mobile.equals(u.mobile)) return u;
        return null;
    }

    private Member bySso(String sso) {
        for (Member u : members) if (u.ssoId.equals(sso)) return u;
        return null;
    }

    private boolean useCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(codes.get(mobile))) return false;
        codes.remove(mobile);
        return true;
    }

    /** Binds this device to the member and marks it signed in by mobile. */
    private JSONObject signIn(Member u, JSONObject q, String msg) throws JSONException {
        String uuid = q.optString("uuid");
        if (!uuid.isEmpty()) { devices.put(uuid, u); signedDevices.add(uuid); }
        return account(u, q).put("success", "yes").put("str", msg);
    }

    private JSONObject account(Member u, JSONObject q) throws JSONException {
        return new JSONObject().put("uid", "" + u.uid).put("nickname", u.nickname).put("avator", u.avator)
                .put("is_vip", u.vip() ? 1 : 0).put("sso_id", u.ssoId).put("bindwx", u.bindwx)
                .put("need_login", signedDevices.contains(q.optString("uuid")) ? "no" : "yes");
    }

    private JSONObject nums(Member u) throws JSONException {
        return new JSONObject().put("num_gongxian", u.gongxian).put("num_jinyan", u.jinyan)
                .put("num_water", u.water).put("num_gold", u.gold);
    }

    private void record(Member u, String kind, String sign, int num, String reason) {
        try {
            u.records.add(0, new JSONObject().put("kind", kind).put("status", 1).put("reason", reason)
                    .put("tdate", now()).put("type", sign).put("num", num));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> records(Member u, String kind) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : u.records) if (kind.equals(r.optString("kind"))) rows.add(r);
        return rows;
    }

    private JSONObject addPost(Member u, int cate, String title, String text, String images) {
        try {
            StringBuilder img = new StringBuilder();
            for (String s : images.isEmpty() ? new String[0] : images.split("\\|"))
                img.append(img.length() == 0 ? "" : "|").append(s.startsWith("http") ? s : "{base}" + s);
            JSONObject p = new JSONObject().put("id", "" + nextPost++).put("uid", u.uid).put("cate_id", cate + 1)
                    .put("cate", CATES[cate]).put("title", title).put("describe", text)
                    .put("images", img.toString()).put("tdate", now());
            posts.add(0, p);
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean hasPosts(Member u) {
        for (JSONObject p : posts) if (p.optInt("uid") == u.uid) return true;
        return false;
    }

    private static int cateIndex(String c) {
        int i = Arrays.asList(CATES).indexOf(c);
        if (i >= 0) return i;
        try { i = Integer.parseInt(c.trim()) - 1; } catch (NumberFormatException e) { return -1; }
        return i >= 0 && i < CATES.length ? i : -1;
    }

    private List<Member> team(Member u, int depth) {
        List<Member> t = new ArrayList<>();
        for (Member x : members)
            if (x.inviter != null && (depth == 1 ? x.inviter == u : x.inviter.inviter == u)) t.add(x);
        return t;
    }

    private static List<JSONObject> tasks(String[][] cat, boolean[] done) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < cat.length; i++)
            rows.add(new JSONObject().put("name", cat[i][0]).put("prize", cat[i][1]).put("unit", "水滴")
                    .put("status", done[i] ? "get" : "go"));
        return rows;
    }

    private int taken(int i) { return (Integer) GOODS[i][4] + goodsTaken[i]; }

    /** have = claimed today; can = within its hour's window; wait = later today; not = passed. */
    private String hb(Member u, int i) {
        int hour = hourOverride != null ? hourOverride : LocalTime.now().getHour();
        if (u.claims.contains(LocalDate.now() + "/" + HOURS[i])) return "have";
        if (hour < HOURS[i]) return "wait";
        return i + 1 < HOURS.length && hour >= HOURS[i + 1] ? "not" : "can";
    }

    private static boolean canTixian(Member u, int i) { return i < TIXIAN.length - 1 || u.vip(); }

    private static int cost(int level) { return 50 * level; }

    private long poolCents() { return 1000000 + paidCents; }

    private long myPool(Member u) {
        long all = 0;
        for (Member x : members) all += x.gongxian;
        return all == 0 ? 0 : poolCents() * u.gongxian / all;
    }

    // ---- small helpers ----

    /** One page of rows by limit (default 20) and offset; "{base}" in a row becomes the base URL. */
    private JSONArray page(List<JSONObject> rows, JSONObject q) throws JSONException {
        int off = Math.max(0, q.optInt("offset", 0)), lim = q.optInt("limit", 20);
        if (lim <= 0) lim = 20;
        JSONArray a = new JSONArray();
        for (int i = off; i < rows.size() && i < off + lim; i++)
            a.put(new JSONObject(rows.get(i).toString().replace("{base}", base())));
        return a;
    }

    private String base() { return http == null ? "http://127.0.0.1/" : url(); }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, r = i < y.length ? num(y[i]) : 0;
            if (p != r) return Integer.compare(p, r);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    private static JSONObject yes(String str) throws JSONException { return new JSONObject().put("success", "yes").put("str", str); }

    private static JSONObject no(String str) throws JSONException { return new JSONObject().put("success", "no").put("str", str); }

    private static String yuan(long cents) { return String.format("%d.%02d", cents / 100, cents % 100); }

    private static String str(String s) { return s == null ? "" : s; }

    private static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("ApiServer running at " + s.url());
    }
}

// Plain stand-in for the game's servers (not a rebuild of them), used by the tests and the start command.
// Every answer is computed from the request, the clock and the files in data/; state is in memory.
// Run: java -Dround.seconds=N stubs/server/GameServer.java   [-Dport=8080] [-Ddata.dir=DIR] [-DPROP_KEY=value]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

public class GameServer {
  static final int PAGE_SIZE = 50, N = 5;
  static final Charset U = StandardCharsets.UTF_8;
  static final Map<String, String> USERS = new ConcurrentHashMap<>(), TOKENS = new ConcurrentHashMap<>();
  static final Map<Long, Map<String, Score>> ROUNDS = new HashMap<>();      // round id -> user -> score
  static final Map<String, Map<String, Score>> TOTALS = new HashMap<>();    // lang code -> user -> all-time
  static final Map<String, Lang> CACHE = new ConcurrentHashMap<>();
  static final List<String> PATHS = List.of(("/language/list /language/keywords /user/register /user/login /user/token "
      + "/logic/v1/get /game/current /game/login /userPlays /score/list /score/points /properties").split(" "));
  static Path data;
  static long roundMs;

  static class Lang { String code, name; int index; Locale loc; long updated;
    List<String> words = new ArrayList<>(); Set<String> set = new HashSet<>();
    Map<String, Boolean> letters = new LinkedHashMap<>(); Map<String, String> ui = new LinkedHashMap<>(); }
  static class Score { String uid, name, maxKey = ""; long score; }
  static class Err extends RuntimeException { final int code; Err(int c, String m) { super(m); code = c; } }

  public static void main(String[] a) throws IOException {
    data = dataDir(); roundMs = Long.getLong("round.seconds", 120) * 1000;
    int port = Integer.getInteger("port", 8080);
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
    s.createContext("/", GameServer::handle); s.setExecutor(Executors.newFixedThreadPool(8)); s.start();
    System.out.println("GameServer stand-in on 127.0.0.1:" + port + ", data " + data.toAbsolutePath() + ", round " + roundMs / 1000 + " s");
  }

  static Path dataDir() {
    String d = System.getProperty("data.dir");
    if (d != null) return Paths.get(d);
    for (String t : System.getProperty("sun.java.command", "").split(" "))   // the folder of this source file
      if (t.endsWith("GameServer.java") && Files.isDirectory(Paths.get(t).toAbsolutePath().resolveSibling("data")))
        return Paths.get(t).toAbsolutePath().resolveSibling("data");
    return Paths.get("stubs/server/data");
  }

  // ---- HTTP ----
  static void handle(HttpExchange x) {
    long t0 = System.currentTimeMillis();
    int code = 500;
    String body;
    try {
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      String path = x.getRequestURI().getPath();
      if (PATHS.contains(path) && !x.getRequestMethod().equals(path.equals("/userPlays") ? "POST" : "GET")) throw new Err(405, "method not allowed");
      body = json(dispatch(path, q, x));
      code = 200;
    } catch (Err e) {
      code = e.code;
      body = json(obj("status", e.code, "error", e.getMessage()));
    } catch (Throwable e) {
      body = json(obj("status", 500, "error", String.valueOf(e)));
      e.printStackTrace();
    }
    try (x) {
      byte[] b = body.getBytes(U);
      x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      x.sendResponseHeaders(code, b.length);
      x.getResponseBody().write(b);
    } catch (IOException e) { System.out.println("write failed: " + e); }
    System.out.printf("%tT %s %s %d %dms%n", t0, x.getRequestMethod(), x.getRequestURI(), code, System.currentTimeMillis() - t0);
  }

  static Object dispatch(String path, Map<String, String> q, HttpExchange x) throws IOException {
    switch (path) {
      case "/language/list": { List<Object> l = new ArrayList<>(); for (String c : codes()) l.add(langInfo(lang(c))); return l; }
      case "/language/keywords": return keywords(lang(need(q, "code")), num(q.getOrDefault("page", "0")));
      case "/user/register": {
        String n = q.getOrDefault("name", "").trim();
        if (n.length() < 3) throw new Err(400, "name must have at least 3 characters");
        String id = UUID.randomUUID().toString();
        USERS.put(id, n); return obj("uniqueId", id);
      }
      case "/user/login": { String u = need(q, "uniqueId"); return obj("uniqueId", u, "name", user(u)); }
      case "/user/token": {
        String u = need(q, "uniqueId"); user(u); String t = need(q, "token");
        TOKENS.put(u, t); return obj("uniqueId", u, "token", t);
      }
      case "/logic/v1/get": return logic(lang(need(q, "langCode")));
      case "/game/current": return current(lang(need(q, "langCode")));
      case "/game/login": {
        Lang l = lang(need(q, "langCode"));
        long g = num(need(q, "gameId"));
        if (g != roundId(l)) throw new Err(409, "round " + g + " is not the current round of " + l.code);
        String u = need(q, "uniqueId"), n = user(u);
        synchronized (ROUNDS) { score(round(g), u, n); return obj("scores", sorted(round(g))); }
      }
      case "/userPlays": return play(new String(x.getRequestBody().readAllBytes(), U));
      case "/score/list": { Lang l = lang(need(q, "code")); synchronized (ROUNDS) { return sorted(TOTALS.computeIfAbsent(l.code, k -> new HashMap<>())); } }
      case "/score/points": return obj("points", IntStream.rangeClosed(2, 16).mapToObj(i -> obj("length", i, "point", points(i))).toList());
      case "/properties": {
        Map<String, Object> m = new LinkedHashMap<>();
        kv(data.resolve("game.properties")).forEach((k, v) -> {
          v = System.getProperty(k, v).trim();
          m.put(k, v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v);
        });
        return m;
      }
      default: throw new Err(404, "no such path: " + path);
    }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> m = new HashMap<>();
    for (String p : raw == null ? new String[0] : raw.split("&")) {
      int i = p.indexOf('=');
      try { m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), U), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), U)); }
      catch (IllegalArgumentException e) { throw new Err(400, "bad query: " + e.getMessage()); }
    }
    return m;
  }

  static String need(Map<String, String> q, String k) {
    String v = q.get(k);
    if (v == null || v.isBlank()) throw new Err(400, "missing parameter " + k);
    return v.trim();
  }

  static long num(Object o) {
    try { return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim()); }
    catch (NumberFormatException e) { throw new Err(400, "not a number: " + o); }
  }

  static String user(String u) {
    if (!USERS.containsKey(u)) throw new Err(404, "unknown user " + u);
    return USERS.get(u);
  }

  // ---- data ----
  static List<String> lines(Path p) throws IOException {
    return Files.readAllLines(p, U).stream().filter(s -> !s.isBlank() && !s.startsWith("#")).map(String::strip).toList();
  }

  static Map<String, String> kv(Path p) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    for (String s : lines(p)) { int i = s.indexOf('='); if (i > 0) m.put(s.substring(0, i).trim(), s.substring(i + 1).trim()); }
    return m;
  }

  static List<String> codes() throws IOException { return new ArrayList<>(kv(data.resolve("languages.txt")).keySet()); }

  /** The language, reloaded from its files whenever one of them changed. Unknown code -> 404. */
  static Lang lang(String code) throws IOException {
    Map<String, String> names = kv(data.resolve("languages.txt"));
    if (!names.containsKey(code)) throw new Err(404, "unknown language " + code);
    Path d = data.resolve(code);
    long mod = 0;
    for (String f : new String[]{"words.txt", "letters.txt", "ui.txt"}) mod = Math.max(mod, Files.getLastModifiedTime(d.resolve(f)).toMillis());
    Lang c = CACHE.get(code);
    if (c != null && c.updated == mod) return c;
    Lang l = new Lang();
    l.code = code; l.name = names.get(code); l.index = codes().indexOf(code); l.updated = mod;
    l.loc = Locale.forLanguageTag(code.toLowerCase(Locale.ROOT));
    for (String s : lines(d.resolve("letters.txt"))) { String[] p = s.split("\\s+"); l.letters.put(p[0].toUpperCase(l.loc), p.length > 1 && p[1].matches("1|true|v")); }
    for (String s : lines(d.resolve("words.txt"))) { String w = s.toUpperCase(l.loc); if (l.set.add(w)) l.words.add(w); }
    l.ui = kv(d.resolve("ui.txt"));
    CACHE.put(code, l);
    return l;
  }

  static Map<String, Object> langInfo(Lang l) {
    List<Object> ui = new ArrayList<>(), le = new ArrayList<>();
    l.ui.forEach((k, v) -> ui.add(obj("key", k, "value", v)));
    l.letters.forEach((k, v) -> le.add(obj("letter", k, "vowel", v)));
    return obj("code", l.code, "name", l.name, "keywordPageCount", (l.words.size() + PAGE_SIZE - 1) / PAGE_SIZE,
        "updateDate", l.updated, "uiKeywords", ui, "letters", le);
  }

  static Map<String, Object> keywords(Lang l, long page) {
    if (page < 0) throw new Err(400, "page must be >= 0");
    List<Object> c = new ArrayList<>();
    for (long i = page * PAGE_SIZE; i < Math.min(l.words.size(), (page + 1) * PAGE_SIZE); i++) c.add(obj("word", l.words.get((int) i)));
    return obj("last", (page + 1) * PAGE_SIZE >= l.words.size(), "number", page, "size", PAGE_SIZE,
        "totalElements", l.words.size(), "content", c);
  }

  /** Counts of every substring of length n inside the words. */
  static Map<String, Integer> grams(Lang l, int n) {
    Map<String, Integer> m = new HashMap<>();
    for (String w : l.words) for (int i = 0; i + n <= w.length(); i++) m.merge(w.substring(i, i + n), 1, Integer::sum);
    return m;
  }

  static Map<String, Object> logic(Lang l) {
    Map<String, Integer> one = grams(l, 1);
    long vowels = 0, all = 0;
    List<Object> keys = new ArrayList<>();
    for (var e : l.letters.entrySet()) {
      int c = one.getOrDefault(e.getKey(), 0);
      all += c; if (e.getValue()) vowels += c;
      keys.add(obj("logicKey", e.getKey(), "vowel", e.getValue(), "weight", c, "keyLength", 1));
    }
    for (int n = 2; n <= 3; n++)
      grams(l, n).entrySet().stream()
          .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
          .limit(10).forEach(e -> keys.add(obj("logicKey", e.getKey(), "vowel", false, "weight", e.getValue(), "keyLength", e.getKey().length())));
    return obj("vowelNonVowelRate", all == 0 ? 0 : Math.round(100.0 * vowels / all), "logicKeyword", keys);
  }

  // ---- rounds ----
  static long roundId(Lang l) { return System.currentTimeMillis() / roundMs * 100 + l.index; }

  static Map<String, Object> current(Lang l) {
    long id = roundId(l), left = (id / 100 + 1) * roundMs;
    Object[] b = board(l, id);
    synchronized (ROUNDS) {
      return obj("id", id, "matrixSize", N, "leftTime", left, "hint", b[1],
          "node", obj("matrix", b[0], "depth", 0, "lastKey", ""), "scores", sorted(ROUNDS.getOrDefault(id, Map.of())));
    }
  }

  /** Deterministic board for round id: a 3-5 letter word along a path of adjacent cells, the rest weighted random. */
  static Object[] board(Lang l, long id) {
    Random r = new Random(id);
    List<String> cand = new ArrayList<>();
    for (String w : l.words)
      if (w.length() >= 3 && w.length() <= 5 && w.codePoints().allMatch(c -> l.letters.containsKey(Character.toString(c)))) cand.add(w);
    if (cand.isEmpty()) throw new IllegalStateException("no 3-5 letter word for " + l.code);
    String[][] m = new String[N][N];
    StringBuilder hint = new StringBuilder();
    for (int tries = 0; hint.length() == 0; tries++) {
      if (tries > 10000) throw new IllegalStateException("cannot place a word");
      String w = cand.get(r.nextInt(cand.size()));
      List<Integer> path = new ArrayList<>(List.of(r.nextInt(N * N)));   // cell c = row * N + column
      while (path.size() < w.length()) {
        int last = path.get(path.size() - 1);
        List<Integer> nb = new ArrayList<>();
        for (int c = 0; c < N * N; c++) if (!path.contains(c) && Math.abs(c / N - last / N) <= 1 && Math.abs(c % N - last % N) <= 1) nb.add(c);
        if (nb.isEmpty()) break;
        path.add(nb.get(r.nextInt(nb.size())));
      }
      if (path.size() < w.length()) continue;
      hint.append(w).append('-');
      for (int p = 0; p < w.length(); p++) {
        int c = path.get(p);
        m[c / N][c % N] = w.substring(p, p + 1);
        hint.append(c / N).append(',').append(c % N).append(';');
      }
    }
    Map<String, Integer> f = grams(l, 1);
    int total = l.letters.keySet().stream().mapToInt(s -> f.getOrDefault(s, 0)).sum();
    for (String[] row : m) for (int j = 0; j < N; j++) {
      if (row[j] != null) continue;
      int x = r.nextInt(total);     // letters drawn with weight = count in the words
      for (String s : l.letters.keySet()) { x -= f.getOrDefault(s, 0); if (x < 0) { row[j] = s; break; } }
    }
    return new Object[]{m, hint.toString()};
  }

  static int points(int len) {
    int[] t = {0, 0, 1, 3, 5, 8, 12, 17};
    return len < 2 ? 0 : len < t.length ? t[len] : 17 + 6 * (len - 7);
  }

  static Map<String, Score> round(long id) {
    long k = id / 100;
    ROUNDS.keySet().removeIf(g -> g / 100 < k - 10);   // forget old rounds
    return ROUNDS.computeIfAbsent(id, g -> new HashMap<>());
  }

  static Score score(Map<String, Score> m, String uid, String name) {
    Score s = m.computeIfAbsent(uid, u -> new Score());
    s.uid = uid; s.name = name; return s;
  }

  static List<Object> sorted(Map<String, Score> m) {
    List<Score> l = new ArrayList<>(m.values());
    l.sort(Comparator.comparingLong((Score s) -> -s.score).thenComparing(s -> s.name, String.CASE_INSENSITIVE_ORDER).thenComparing(s -> s.uid));
    List<Object> o = new ArrayList<>();
    for (Score s : l) o.add(obj("userUniqueId", s.uid, "userName", s.name, "score", s.score, "maxKey", s.maxKey));
    return o;
  }

  @SuppressWarnings("unchecked")
  static Object play(String body) throws IOException {
    Map<String, Object> b, user, game;
    try {
      b = (Map<String, Object>) new Parser(body).all();
      user = b.get("user") instanceof Map ? (Map<String, Object>) b.get("user") : Map.of();
      game = b.get("game") instanceof Map ? (Map<String, Object>) b.get("game") : Map.of();
    } catch (RuntimeException e) { throw new Err(400, "bad JSON body: " + e); }
    if (game.get("id") == null) throw new Err(400, "missing game.id");
    long g = num(game.get("id"));
    List<String> cs = codes();
    int li = (int) Math.floorMod(g, 100L);
    if (li >= cs.size()) throw new Err(409, "round " + g + " is not a current round");
    Lang l = lang(cs.get(li));
    if (g != roundId(l)) throw new Err(409, "round " + g + " is not the current round of " + l.code);
    Object uo = user.get("uniqueId"), ko = b.get("key");
    if (uo == null || ko == null) throw new Err(400, "missing user.uniqueId or key");
    String uid = uo.toString(), key;
    try { key = URLDecoder.decode(ko.toString(), U).trim().toUpperCase(l.loc); }
    catch (IllegalArgumentException e) { throw new Err(400, "bad key: " + e.getMessage()); }
    if (!l.set.contains(key)) throw new Err(400, "unknown word " + key);
    Object no = user.get("name");
    String name = no != null && !no.toString().isBlank() ? no.toString() : USERS.getOrDefault(uid, "Guest");
    int p = points(key.codePointCount(0, key.length()));
    synchronized (ROUNDS) {
      for (Score s : List.of(score(round(g), uid, name), score(TOTALS.computeIfAbsent(l.code, c -> new HashMap<>()), uid, name))) {
        s.score += p;
        if (key.length() > s.maxKey.length()) s.maxKey = key;
      }
      return obj("scores", sorted(round(g)));
    }
  }

  // ---- JSON ----
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static String json(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

  static void write(StringBuilder b, Object o) {
    if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
    else if (o instanceof Map<?, ?> m) {
      b.append('{'); String sep = "";
      for (var e : m.entrySet()) { b.append(sep); write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue()); sep = ","; }
      b.append('}');
    } else if (o instanceof Collection<?> || o instanceof Object[]) {
      b.append('['); String sep = "";
      for (Object e : o instanceof Object[] a ? Arrays.asList(a) : (Collection<?>) o) { b.append(sep); write(b, e); sep = ","; }
      b.append(']');
    } else {
      b.append('"');
      for (char c : o.toString().toCharArray())
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      b.append('"');
    }
  }

  /** Minimal JSON parser: objects -> LinkedHashMap, arrays -> List, numbers -> Long/Double; errors -> RuntimeException. */
  static class Parser {
    final String s; int i;
    Parser(String s) { this.s = s; }
    Object all() { Object v = value(); if (ws() != 0) throw new IllegalArgumentException("trailing data at " + i); return v; }
    char ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i < s.length() ? s.charAt(i) : 0; }
    boolean peek(char c) { if (ws() != c) return false; i++; return true; }
    void expect(char c) { if (!peek(c)) throw new IllegalArgumentException("expected " + c + " at " + i); }
    Object value() {
      if (peek('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (peek('}')) return m;
        do { String k = str(); expect(':'); m.put(k, value()); } while (peek(','));
        expect('}'); return m;
      }
      if (peek('[')) {
        List<Object> l = new ArrayList<>();
        if (peek(']')) return l;
        do l.add(value()); while (peek(','));
        expect(']'); return l;
      }
      if (ws() == '"') return str();
      for (String w : new String[]{"true", "false", "null"})
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int st = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(st, i);
      return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }
    String str() {
      expect('"');
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c == '\\') {
          c = s.charAt(i++);
          if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
          else c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
        }
        b.append(c);
      }
      return b.toString();
    }
  }
}

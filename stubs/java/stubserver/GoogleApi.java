/*
 * Part of StubServer, the stand-in for the app's own server and Google's web APIs used by tests
 * and the start command. This class answers under /maps/api/ like Google's legacy Places and
 * Directions web services: places come from the class path resource /stubserver/places.json plus
 * those added with place/add/json; a route is the straight line at a fixed speed, as one route
 * with one leg and an encoded polyline, and ends farther apart than ROAD have none (ZERO_RESULTS).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests are routed by path in handle, and every answer is built from the one shared places
 * list, which place/add grows while running, so later searches and details also find added places.
 * Unlike Google's services, places match by literal words, type and distance only, and routes come
 * from coordinates alone.
 */
final class GoogleApi {

    private static final int PAGE = 20;
    private static final double SPEED = 40 / 3.6;          // metres per second (40 km/h)
    private static final double EARTH = 6371000;           // metres
    private static final double ROAD = 1000000;            // metres; farther, a sea lies between
    private static final Set<String> STOP_WORDS = new HashSet<String>(
            Arrays.asList("near", "me", "in", "at", "the", "a", "an", "of", "around", "nearby"));
    private static final String[] SUMMARY = {"id", "place_id", "reference", "name", "types",
            "geometry", "vicinity", "rating", "user_ratings_total", "photos", "scope"};

    private final List<JSONObject> places = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, List<JSONObject>> pages = new ConcurrentHashMap<String, List<JSONObject>>();
    private final AtomicInteger added = new AtomicInteger();
    private final byte[] photo;

    GoogleApi(byte[] placesJson, byte[] photo) throws Exception {
        this.photo = photo;
        JSONArray list = new JSONObject(new String(placesJson, StandardCharsets.UTF_8)).getJSONArray("places");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (!p.has("id")) p.put("id", legacyId(p.getString("place_id")));
            if (!p.has("scope")) p.put("scope", "GOOGLE");
            places.add(p);
        }
    }

    void handle(String path, StubServer.Request r) throws Exception {
        if (path.equals("place/nearbysearch/json")) nearby(r);
        else if (path.equals("place/textsearch/json")) textSearch(r);
        else if (path.equals("place/details/json")) details(r);
        else if (path.equals("place/add/json")) add(r);
        else if (path.equals("directions/json")) directions(r);
        else if (path.equals("place/photo") && knownPhoto(r)) r.bytes("image/png", photo);
        else if (path.startsWith("place/icon/")) r.bytes("image/png", photo);
        else r.notFound();
    }

    // ---- searches ----

    private void nearby(StubServer.Request r) throws Exception {
        if (!r.str("pagetoken").isEmpty()) {
            List<JSONObject> rest = pages.get(r.str("pagetoken"));
            if (rest == null) r.json(status("INVALID_REQUEST").put("results", new JSONArray()));
            else r.json(page(rest));
            return;
        }
        double[] at = latLng(r.str("location"));
        if (at == null) {
            r.json(status("INVALID_REQUEST").put("results", new JSONArray()));
            return;
        }
        String types = r.str("types").isEmpty() ? r.str("type") : r.str("types");
        String words = (r.str("keyword") + " " + r.str("name")).trim();
        // Here rankby=distance lifts the radius limit and needs no keyword, name or type, while
        // Google requires one of these with rankby=distance and accepts no radius alongside it.
        double radius = "distance".equals(r.str("rankby")) ? Double.MAX_VALUE : number(r.str("radius"), 50000);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject p : places) {
            if (hasType(p, types) && matches(p, words) && distance(at, location(p)) <= radius) found.add(p);
        }
        r.json(page(results(found, at, false, r)));
    }

    private void textSearch(StubServer.Request r) throws Exception {
        String query = r.str("query");
        if (query.isEmpty()) {
            r.json(status("INVALID_REQUEST").put("results", new JSONArray()));
            return;
        }
        double[] at = latLng(r.str("location"));
        double radius = number(r.str("radius"), 50000);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject p : places) {
            if (matches(p, query) && (at == null || distance(at, location(p)) <= radius)) found.add(p);
        }
        r.json(page(results(found, at, true, r)));
    }

    /** The places in Google's search result shape, nearest first when a location is given. */
    private List<JSONObject> results(List<JSONObject> found, final double[] at, boolean text,
                                     StubServer.Request r) throws Exception {
        // Results come nearest first whenever a location is given, whereas Google's Nearby Search
        // ranks by prominence unless rankby=distance is sent.
        if (at != null) {
            Collections.sort(found, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance(at, location(a)), distance(at, location(b)));
                }
            });
        }
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : found) {
            JSONObject o = new JSONObject();
            for (String k : SUMMARY) if (p.has(k)) o.put(k, p.get(k));
            o.put("icon", icon(p, r));
            JSONObject hours = p.optJSONObject("opening_hours");
            if (hours != null) o.put("opening_hours", new JSONObject().put("open_now", hours.opt("open_now")));
            if (text) o.put("formatted_address", p.optString("formatted_address"));
            out.add(o);
        }
        return out;
    }

    /** The first page of the list; the rest is kept under a next_page_token. */
    private JSONObject page(List<JSONObject> list) throws Exception {
        JSONObject out = status(list.isEmpty() ? "ZERO_RESULTS" : "OK");
        JSONArray results = new JSONArray();
        for (JSONObject o : list.subList(0, Math.min(PAGE, list.size()))) results.put(o);
        out.put("results", results);
        if (list.size() > PAGE) {
            String token = UUID.randomUUID().toString().replace("-", "");
            // The token can be used at once and stays stored, while Google's next_page_token only
            // becomes valid after a short delay.
            pages.put(token, new ArrayList<JSONObject>(list.subList(PAGE, list.size())));
            out.put("next_page_token", token);
        }
        return out;
    }

    private static boolean hasType(JSONObject p, String types) {
        if (types.isEmpty()) return true;
        JSONArray have = p.optJSONArray("types");
        for (String t : types.toLowerCase(Locale.ROOT).split("\\|")) {
            for (int i = 0; have != null && i < have.length(); i++) {
                if (have.optString(i).equals(t.trim())) return true;
            }
        }
        return false;
    }

    /** True when every word of the query (less a few stop words) is in the name, types or address. */
    private static boolean matches(JSONObject p, String query) {
        JSONArray types = p.optJSONArray("types");
        StringBuilder hay = new StringBuilder(p.optString("name"));
        for (int i = 0; types != null && i < types.length(); i++) {
            hay.append(' ').append(types.optString(i)).append(' ').append(types.optString(i).replace('_', ' '));
        }
        hay.append(' ').append(p.optString("formatted_address")).append(' ').append(p.optString("vicinity"));
        String text = hay.toString().toLowerCase(Locale.ROOT);
        // A word passes if it appears anywhere in the text, or if it has more than three letters,
        // ends in s and its singular appears: "cafes" matches a place of type cafe. Google ranks
        // by relevance and does not require every word.
        for (String w : query.toLowerCase(Locale.ROOT).split("[\\s+,]+")) {
            if (w.isEmpty() || STOP_WORDS.contains(w)) continue;
            boolean plural = w.length() > 3 && w.endsWith("s") && text.contains(w.substring(0, w.length() - 1));
            if (!text.contains(w) && !plural) return false;
        }
        return true;
    }

    // ---- details, photos, add ----

    private void details(StubServer.Request r) throws Exception {
        String ref = r.str("reference");
        String id = r.str("placeid").isEmpty() ? r.str("place_id") : r.str("placeid");
        if (ref.isEmpty() && id.isEmpty()) {
            r.json(status("INVALID_REQUEST"));
            return;
        }
        for (JSONObject p : places) {
            if (ref.equals(p.optString("reference")) || id.equals(p.optString("place_id"))) {
                r.json(status("OK").put("result", new JSONObject(p.toString()).put("icon", icon(p, r))));
                return;
            }
        }
        r.json(status("NOT_FOUND"));
    }

    private boolean knownPhoto(StubServer.Request r) {
        String ref = r.str("photoreference").isEmpty() ? r.str("photo_reference") : r.str("photoreference");
        for (JSONObject p : places) {
            JSONArray photos = p.optJSONArray("photos");
            for (int i = 0; photos != null && i < photos.length(); i++) {
                JSONObject ph = photos.optJSONObject(i);
                if (ph != null && !ref.isEmpty() && ref.equals(ph.optString("photo_reference"))) return true;
            }
        }
        return false;
    }

    private void add(StubServer.Request r) throws Exception {
        JSONObject loc = r.params.optJSONObject("location");
        JSONArray types = r.params.optJSONArray("types");
        if (r.str("name").isEmpty() || loc == null || !loc.has("lat") || !loc.has("lng")
                || types == null || types.length() == 0) {
            r.json(status("INVALID_REQUEST"));
            return;
        }
        int n = added.incrementAndGet();
        JSONArray allTypes = new JSONArray();
        for (int i = 0; i < types.length(); i++) allTypes.put(types.getString(i).trim().toLowerCase(Locale.ROOT));
        allTypes.put("point_of_interest").put("establishment");
        JSONObject p = new JSONObject()
                .put("place_id", "HRB-ADDED-" + n).put("reference", "HRB-ADDED-REF-" + n)
                .put("id", legacyId("HRB-ADDED-" + n)).put("scope", "APP")
                .put("name", r.str("name")).put("types", allTypes)
                .put("geometry", new JSONObject().put("location", new JSONObject()
                        .put("lat", loc.getDouble("lat")).put("lng", loc.getDouble("lng"))))
                .put("vicinity", r.str("address")).put("formatted_address", r.str("address"))
                .put("formatted_phone_number", r.str("phone_number"))
                .put("international_phone_number", r.str("phone_number"))
                .put("website", r.str("website")).put("url", "https://maps.google.com/?cid=" + (7400000 + n));
        places.add(p);
        r.json(status("OK").put("place_id", p.getString("place_id")).put("id", p.getString("id"))
                .put("reference", p.getString("reference")).put("scope", "APP"));
    }

    // ---- directions ----

    private void directions(StubServer.Request r) throws Exception {
        if (r.str("origin").isEmpty() || r.str("destination").isEmpty()) {
            r.json(status("INVALID_REQUEST").put("routes", new JSONArray()));
            return;
        }
        double[] from = latLng(r.str("origin")), to = latLng(r.str("destination"));
        if (from == null || to == null) {   // only "lat,lng" points are understood
            r.json(status("NOT_FOUND").put("routes", new JSONArray()));
            return;
        }
        // Distance is the great-circle distance, and the duration is that distance at 40 km/h: 10
        // km gives 900 s, shown as "15 mins". ZERO_RESULTS is decided only by this distance
        // exceeding 1000 km, where Google follows real roads.
        double metres = distance(from, to);
        if (metres > ROAD) {
            r.json(status("ZERO_RESULTS").put("routes", new JSONArray()));
            return;
        }
        long seconds = Math.round(metres / SPEED);
        String points = encodePolyline(from, to);
        JSONObject dist = new JSONObject().put("value", Math.round(metres))
                .put("text", String.format(Locale.US, "%.1f km", metres / 1000));
        JSONObject time = new JSONObject().put("value", seconds).put("text", durationText(seconds));
        JSONObject step = new JSONObject().put("distance", dist).put("duration", time)
                .put("start_location", point(from)).put("end_location", point(to))
                .put("polyline", new JSONObject().put("points", points))
                .put("travel_mode", "DRIVING").put("html_instructions", "Head straight to the destination");
        JSONObject leg = new JSONObject().put("distance", dist).put("duration", time)
                .put("start_address", r.str("origin")).put("end_address", r.str("destination"))
                .put("start_location", point(from)).put("end_location", point(to))
                .put("steps", new JSONArray().put(step)).put("via_waypoint", new JSONArray());
        JSONObject route = new JSONObject().put("summary", "Straight line")
                .put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", points))
                .put("copyrights", "Stub routing").put("warnings", new JSONArray())
                .put("waypoint_order", new JSONArray());
        r.json(status("OK").put("routes", new JSONArray().put(route)));
    }

    /** Google's encoded polyline algorithm format. */
    static String encodePolyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static String durationText(long seconds) {
        long mins = Math.max(1, Math.round(seconds / 60.0));
        if (mins < 60) return mins + (mins == 1 ? " min" : " mins");
        long h = mins / 60, m = mins % 60;
        return h + (h == 1 ? " hour" : " hours") + (m == 0 ? "" : " " + m + (m == 1 ? " min" : " mins"));
    }

    // ---- helpers ----

    /** Haversine distance in metres. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double[] location(JSONObject p) {
        JSONObject l = p.optJSONObject("geometry").optJSONObject("location");
        return new double[]{l.optDouble("lat"), l.optDouble("lng")};
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] latLng(String s) {
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject point(double[] p) throws Exception {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    private static double number(String s, double fallback) {
        try {
            return s.isEmpty() ? fallback : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String icon(JSONObject p, StubServer.Request r) {
        return r.origin() + StubServer.GOOGLE + "place/icon/" + p.optJSONArray("types").optString(0) + ".png";
    }

    private static JSONObject status(String s) throws Exception {
        return new JSONObject().put("status", s).put("html_attributions", new JSONArray());
    }

    /** A made-up legacy "id" that stays the same for a place_id. */
    private static String legacyId(String placeId) {
        return UUID.nameUUIDFromBytes(placeId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}

/*
 * Part of StubServer, the stand-in for the app's own server and Google's web APIs used by tests
 * and the start command. This class answers under /meldatixWS/rest/ (accounts and the "My
 * Business" calls), with users and businesses kept in memory. "status" is always the string "1"
 * (success) or "0" with a "message": the app reads it both with getInt("status") and with
 * Integer.parseInt(getString("status")).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MeldatixApi {

    private static final String[] PROFILE = {"firstName", "lastName", "email", "mobileNumber",
            "countryID", "stateID", "city", "address", "zipCode", "photo"};
    private static final String[] BUSINESS = {"user_id", "bus_title", "bus_linked_with_google",
            "bus_website_url", "bus_address", "bus_category", "bus_phoneno1", "bus_phoneno2",
            "bus_place_id", "open_time_from", "close_time_to", "open_close_day"};

    private static final class User {
        int id;
        String userName, pwd, signupCode, resetCode;
        boolean verified;
        final JSONObject profile = new JSONObject();
    }

    private static final class Business {
        int id, version;
        final JSONObject fields = new JSONObject();
        byte[] image;
        String imageType;
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<User>();
    private final Map<Integer, Business> businesses = new LinkedHashMap<Integer, Business>();

    MeldatixApi(StubServer server) {
        this.server = server;
    }

    void handle(String path, StubServer.Request r) throws Exception {
        if (path.startsWith("pbusiness/image/")) {
            businessImage(path.substring("pbusiness/image/".length()), r);
            return;
        }
        JSONObject out;
        synchronized (this) {
            if (path.equals("user/VerifyUserName")) out = verifyUserName(r);
            else if (path.equals("user/VerifyEmail")) out = verifyEmail(r);
            else if (path.equals("user/registration")) out = registration(r);
            else if (path.equals("user/verifyOTPFirstTime")) out = verifyOtp(r);
            else if (path.equals("user/auth")) out = auth(r);
            else if (path.equals("user/forgotPassword")) out = forgotPassword(r);
            else if (path.equals("user/verifyForgotPassword")) out = verifyForgotPassword(r);
            else if (path.equals("user/changePassword")) out = changePassword(r);
            else if (path.equals("pbusiness/fatchBusData")) out = fetchBusiness(r);
            else if (path.equals("pbusiness/postbusiness")) out = saveBusiness(r, false);
            else if (path.equals("pbusiness/editPostBusiness")) out = saveBusiness(r, true);
            else out = null;
        }
        if (out == null) r.notFound();
        else r.json(out.optInt("http", 200), without(out, "http"));
    }

    // ---- users ----

    private JSONObject verifyUserName(StubServer.Request r) throws Exception {
        String name = r.str("userName");
        if (name.isEmpty()) return fail("User name is required");
        return byName(name) == null ? ok("User name is available") : fail("User name already exists");
    }

    private JSONObject verifyEmail(StubServer.Request r) throws Exception {
        String email = r.str("email");
        if (email.isEmpty()) return fail("Email is required");
        return byEmail(email) == null ? ok("Email is available") : fail("Email already exists");
    }

    private JSONObject registration(StubServer.Request r) throws Exception {
        String userId = r.str("userID");
        if (userId.isEmpty() || userId.equals("0")) {
            String name = r.str("userName"), email = r.str("email"), pwd = r.str("userPWD");
            if (name.isEmpty() || email.isEmpty() || pwd.isEmpty()) {
                return fail("userName, email and userPWD are required");
            }
            if (byName(name) != null || byEmail(email) != null) return fail("Username or Email already exist");
            User u = new User();
            u.id = users.size() + 1;
            u.userName = name;
            u.pwd = pwd;
            for (String k : PROFILE) u.profile.put(k, r.str(k));
            u.signupCode = newCode();
            users.add(u);
            server.mail(email, u.signupCode);
            return ok("Registration successful. A verification code has been sent to " + email)
                    .put("userID", u.id);
        }
        User u = byId(userId);
        if (u == null) return fail("User not found");
        for (String k : PROFILE) {
            String v = r.str(k);   // blank values (the app sends lastName "", address " ") keep the old one
            if (v.isEmpty()) continue;
            if (k.equals("email") && byEmail(v) != null && byEmail(v) != u) return fail("Email already exists");
            u.profile.put(k, v);
        }
        return profile(ok("Profile updated successfully"), u);
    }

    private JSONObject verifyOtp(StubServer.Request r) throws Exception {
        User u = byLogin(r.str("email"));   // the app sends the email; a user name is accepted too
        if (u == null) return fail("User not found");
        if (u.verified) return fail("Account is already verified, please log in");
        if (u.signupCode == null || !u.signupCode.equals(r.str("otp"))) return fail("Invalid OTP");
        u.verified = true;
        u.signupCode = null;
        return ok("Your email has been verified, please log in");
    }

    private JSONObject auth(StubServer.Request r) throws Exception {
        User u = byLogin(r.str("userName"));
        if (u == null) return fail("User name does not exist");
        if (!u.pwd.equals(r.str("userPWD"))) return fail("Incorrect password");
        if (!u.verified) return fail(StubServer.UNVERIFIED_MESSAGE).put("email", u.profile.optString("email"));
        return profile(ok("Login successful"), u);
    }

    private JSONObject forgotPassword(StubServer.Request r) throws Exception {
        User u = byEmail(r.str("email"));
        if (u == null) return fail("Email address does not exist");
        u.resetCode = newCode();
        server.mail(u.profile.optString("email"), u.resetCode);
        return ok("A verification code has been sent to your email");
    }

    private JSONObject verifyForgotPassword(StubServer.Request r) throws Exception {
        User u = byEmail(r.str("email"));
        if (u == null) return fail("Email address does not exist");
        if (u.resetCode == null || !u.resetCode.equals(r.str("otp"))) return fail("Invalid OTP");
        if (r.str("userPWD").isEmpty()) return fail("userPWD is required");
        u.pwd = r.str("userPWD");
        u.resetCode = null;
        u.verified = true;   // the code proved the address
        return ok("Password changed successfully");
    }

    private JSONObject changePassword(StubServer.Request r) throws Exception {
        User u = byEmail(r.str("email"));
        if (u == null) return fail("Email address does not exist");
        // The app sends only the new hash; an old hash, when a caller sends one, must match.
        String old = r.str("oldPWD").isEmpty() ? r.str("oldUserPWD") : r.str("oldPWD");
        if (!old.isEmpty() && !old.equals(u.pwd)) return fail("Old password is incorrect");
        if (r.str("userPWD").isEmpty()) return fail("userPWD is required");
        u.pwd = r.str("userPWD");
        return ok("Password changed successfully");
    }

    private JSONObject profile(JSONObject out, User u) throws Exception {
        out.put("userID", u.id).put("userName", u.userName);
        for (String k : PROFILE) out.put(k, u.profile.optString(k));
        return out;
    }

    private User byName(String name) {
        for (User u : users) if (u.userName.equalsIgnoreCase(name)) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users) if (u.profile.optString("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byLogin(String nameOrEmail) {
        User u = byName(nameOrEmail);
        return u != null ? u : byEmail(nameOrEmail);
    }

    private User byId(String id) {
        for (User u : users) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    private String newCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    // ---- businesses ----

    private JSONObject fetchBusiness(StubServer.Request r) throws Exception {
        Business b = businesses.get(toInt(r.str("bus_id")));
        if (b == null && !r.str("user_id").isEmpty()) b = byOwner(r.str("user_id"));
        if (b == null) {
            return fail("No business found").put("busDetails", new JSONArray())
                    .put("timeDetails", new JSONArray()).put("imageDetails", "");
        }
        return businessReply(ok("Business details"), b, r);
    }

    private JSONObject saveBusiness(StubServer.Request r, boolean edit) throws Exception {
        Business b;
        if (edit) {
            b = businesses.get(toInt(r.str("bus_id")));
            if (b == null) return fail("Business not found");
        } else {
            if (r.str("bus_title").isEmpty()) return fail("bus_title is required");
            String owner = r.str("user_id");
            if (!owner.isEmpty() && !owner.equals("-1") && byOwner(owner) != null) {
                return fail("Business already added").put("http", 409);   // an HTTP error: the app says "already added"
            }
            b = new Business();
            b.id = businesses.size() + 1;
            businesses.put(b.id, b);
        }
        for (String k : BUSINESS) {
            if (r.params.has(k)) b.fields.put(k, r.str(k));
        }
        Multipart.Part img = r.files.get("bus_image");
        if (img != null && img.data.length > 0) {
            b.image = img.data;
            b.imageType = img.contentType != null ? img.contentType : "application/octet-stream";
            b.version++;
        }
        return businessReply(ok(edit ? StubServer.BUSINESS_UPDATED_MESSAGE : StubServer.BUSINESS_ADDED_MESSAGE), b, r);
    }

    private JSONObject businessReply(JSONObject out, Business b, StubServer.Request r) throws Exception {
        String image = b.image == null ? "" : r.origin() + StubServer.REST + "pbusiness/image/" + b.id + "?v=" + b.version;
        JSONObject details = new JSONObject().put("id", b.id).put("bus_id", b.id).put("bus_image", image);
        JSONObject times = new JSONObject();
        for (String k : BUSINESS) {
            details.put(k, b.fields.optString(k));
            if (k.startsWith("open_") || k.startsWith("close_")) times.put(k, b.fields.optString(k));
        }
        return out.put("busDetails", new JSONArray().put(details))
                .put("timeDetails", new JSONArray().put(times)).put("imageDetails", image);
    }

    private Business byOwner(String userId) {
        for (Business b : businesses.values()) if (b.fields.optString("user_id").equals(userId)) return b;
        return null;
    }

    private void businessImage(String id, StubServer.Request r) throws Exception {
        byte[] image = null;
        String type = null;
        synchronized (this) {
            Business b = businesses.get(toInt(id));
            if (b != null) {
                image = b.image;
                type = b.imageType;
            }
        }
        if (image == null) r.notFound();
        else r.bytes(type, image);
    }

    // ---- helpers ----

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("status", "1").put("message", message);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("status", "0").put("message", message);
    }

    private static JSONObject without(JSONObject o, String key) {
        o.remove(key);
        return o;
    }
}

// Stub-server endpoints (stand-in for the CAMS backend) for account: login, register, recover password (SMS captcha).
// Login: /api/account/authorize hands out an RSA key pair's modulus (exponent 65537) with an auth_code and a secret; the
// key pair is kept in the "authorizations" table and /api/account/login decrypts "password|secret" with it (PKCS#1).
// Code 7001 = that authorization is unknown or older than 10 minutes. Passwords are kept in the "users" rows.
// user-info: the user's row; placeId/placeName = the "places" row the user runs (the row's placeId), else null.
// SMS: the gateway can't be had, so send-sms-captcha keeps the last code per phone and module ("captchas" table:
// 1 register, 3 recover) and prints it to the log ("[stub] SMS ..."), where a user of the stub reads it.
// enCaptcha / enPassword are AES/CBC/PKCS5 with key = SHA-256(captcha + iv) and the iv's 16 bytes, Base64.
// Code 7002 = no live code for that phone (none sent, or older than 10 minutes).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountEndpoints implements Endpoints {
    private static final long TTL = 10 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(StubServer s) {
        Store db = s.store();

        s.on("/api/account/authorize", r -> {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            RSAPrivateKey key = (RSAPrivateKey) gen.generateKeyPair().getPrivate();
            JsonObject auth = StubServer.obj("auth_code", UUID.randomUUID().toString(), "secret", random(16, false),
                    "modulus", key.getModulus().toString(16), "privateExponent", key.getPrivateExponent().toString(16),
                    "created", System.currentTimeMillis());
            db.insert("authorizations", auth);
            return StubServer.obj("auth_code", auth.get("auth_code"), "secret", auth.get("secret"), "modulus", auth.get("modulus"));
        });

        s.on("/api/account/login", r -> {
            JsonObject auth = db.first("authorizations", "auth_code", r.need("auth_code"));
            if (auth == null || System.currentTimeMillis() - auth.get("created").getAsLong() > TTL) {
                throw new StubServer.Fail(7001, "授权已过期，请重新授权");
            }
            String plain = rsaDecrypt(auth, r.need("password"));
            int bar = plain == null ? -1 : plain.lastIndexOf('|');
            if (bar < 0 || !plain.substring(bar + 1).equals(auth.get("secret").getAsString())) {
                throw new StubServer.Fail(1001, "授权无效，请重新登录");
            }
            JsonObject user = findUser(db, r.need("account"));
            if (user == null || !plain.substring(0, bar).equals(text(user, "password"))) {
                throw new StubServer.Fail(1002, "账号或密码错误");
            }
            db.delete("authorizations", auth.get("id"));
            return StubServer.obj("token", openSession(s, user, auth.get("secret").getAsString()));
        });

        s.on("/api/account/user-info", r -> {
            JsonObject session = db.first("sessions", "token", r.need("token"));
            if (session == null || !r.need("secret").equals(text(session, "secret"))) {
                throw new StubServer.Fail(401, "请先登录");
            }
            JsonObject user = db.find("users", session.get("userId"));
            if (user == null) throw new StubServer.Fail(401, "请先登录");
            JsonObject place = db.find("places", user.get("placeId"));
            return StubServer.obj("userId", user.get("id"), "userName", user.get("userName"), "nickName", user.get("nickName"),
                    "phoneNumber", user.get("phoneNumber"), "roles", user.has("roles") ? user.get("roles") : new JsonArray(),
                    "placeId", place == null ? null : place.get("id"), "placeName", place == null ? null : place.get("name"));
        });

        s.on("/api/account/phone-register-check", r -> {
            String phone = r.need("phoneNumber");
            if (!phone.matches("1\\d{10}")) throw new StubServer.Fail(1003, "手机号格式错误");
            if (findUser(db, phone) != null) throw new StubServer.Fail(1004, "该手机号已注册，请直接登录");
            return null;
        });

        s.on("/api/account/send-sms-captcha", r -> {
            String loginId = r.need("loginId");
            int module = r.num("module", 0);
            String phone;
            if (module == 1) {
                if (!loginId.matches("1\\d{10}")) throw new StubServer.Fail(1003, "手机号格式错误");
                if (findUser(db, loginId) != null) throw new StubServer.Fail(1004, "该手机号已注册，请直接登录");
                phone = loginId;
            } else if (module == 3) {
                JsonObject user = findUser(db, loginId);
                if (user == null) throw new StubServer.Fail(1005, "账号不存在");
                phone = text(user, "phoneNumber");
                if (phone == null || phone.isEmpty()) throw new StubServer.Fail(1006, "该账号未绑定手机号");
            } else {
                throw new StubServer.Fail(400, "参数错误: module");
            }
            for (JsonObject old : db.list("captchas", "phoneNumber", phone, "module", module)) {
                db.delete("captchas", old.get("id"));
            }
            String code = random(6, true);
            db.insert("captchas", StubServer.obj("phoneNumber", phone, "module", module, "captcha", code,
                    "created", System.currentTimeMillis(), "verified", false));
            StubServer.log("SMS to " + phone + " (module " + module + "): 验证码 " + code);
            String masked = phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
            return StubServer.obj("phoneNumber", phone, "message", "验证码已发送至 " + masked);
        });

        s.on("/api/account/create-mobile-account", r -> {
            String phone = r.need("phoneNumber");
            JsonObject captcha = liveCaptcha(db, phone, 1);
            String iv = r.need("iv");
            checkCaptcha(captcha, r.need("enCaptcha"), iv);
            String plain = aesDecrypt(r.need("enPassword"), text(captcha, "captcha") + iv, iv);
            int bar = plain == null ? -1 : plain.lastIndexOf('|');
            if (bar < 6) throw new StubServer.Fail(1007, "密码格式错误");
            if (findUser(db, phone) != null) throw new StubServer.Fail(1004, "该手机号已注册，请直接登录");
            JsonObject user = db.insert("users", StubServer.obj("userName", phone, "password", plain.substring(0, bar),
                    "nickName", phone.substring(0, 3) + "****" + phone.substring(7), "phoneNumber", phone, "gid", r.str("gid"),
                    "ex_open_id", r.str("ex_open_id"), "ex_open_from", r.str("ex_open_from")));
            db.delete("captchas", captcha.get("id"));
            return StubServer.obj("token", openSession(s, user, plain.substring(bar + 1)));
        });

        s.on("/api/account/sms-captcha-check", r -> {
            JsonObject captcha = liveCaptcha(db, r.need("phoneNumber"), 3);
            checkCaptcha(captcha, r.need("enCaptcha"), r.need("iv"));
            captcha.addProperty("verified", true);
            return null;
        });

        s.on("/api/account/phone-reset-password", r -> {
            String phone = r.need("phoneNumber");
            JsonObject captcha = liveCaptcha(db, phone, 3);
            if (!captcha.get("verified").getAsBoolean()) throw new StubServer.Fail(1008, "请先验证短信验证码");
            String iv = r.need("iv");
            String password = aesDecrypt(r.need("enPassword"), text(captcha, "captcha") + iv, iv);
            if (password == null || password.length() < 6) throw new StubServer.Fail(1007, "密码格式错误");
            JsonObject user = db.first("users", "phoneNumber", phone);
            if (user == null) throw new StubServer.Fail(1005, "账号不存在");
            user.addProperty("password", password);
            db.delete("captchas", captcha.get("id"));
            return null;
        });
    }

    /** A users row by user name or phone number. */
    private static JsonObject findUser(Store db, String account) {
        JsonObject user = db.first("users", "userName", account);
        return user != null ? user : db.first("users", "phoneNumber", account);
    }

    private static String openSession(StubServer s, JsonObject user, String secret) {
        String token = s.newSession(user);
        s.store().first("sessions", "token", token).addProperty("secret", secret);
        return token;
    }

    private static JsonObject liveCaptcha(Store db, String phone, int module) {
        JsonObject c = db.first("captchas", "phoneNumber", phone, "module", module);
        if (c == null || System.currentTimeMillis() - c.get("created").getAsLong() > TTL) {
            throw new StubServer.Fail(7002, "验证码已失效");
        }
        return c;
    }

    private static void checkCaptcha(JsonObject captcha, String enCaptcha, String iv) {
        String code = text(captcha, "captcha");
        if (!code.equals(aesDecrypt(enCaptcha, code + iv, iv))) throw new StubServer.Fail(1009, "验证码错误");
    }

    private static String rsaDecrypt(JsonObject auth, String base64) {
        try {
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(text(auth, "modulus"), 16),
                    new BigInteger(text(auth, "privateExponent"), 16));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(spec));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The plain text, or null when the key (a wrong captcha) or the data is wrong. */
    private static String aesDecrypt(String base64, String key, String iv) {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String random(int length, boolean digitsOnly) {
        String chars = digitsOnly ? "0123456789" : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static String text(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : null;
    }
}

package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the back end's sign-in service (the cphmpasswordmgmt calls: registerDevice,
 * verifyOTP_DeviceReg, getOTP, verifyOTP, generateSyncToken) and for its request checks (the HMAC
 * Authorization/Date headers and the sync token). An OTP is made per request and printed to the
 * server log, where a tester reads it as an SMS would be read.
 *
 * What it checks, from what the app sends:
 * - registerDevice: the body names a known user ("userName", the "state-user" id of an lc_user row
 *   or of a seed account). The body may also carry, each as plain text or encrypted with this
 *   server's public key (RSA, PKCS#1 or OAEP, Base64): "aesKey" (Base64 AES key, the app's
 *   KeyManager.getAesKey()) and "iv" (text, its first 12 bytes are the GCM nonce: the app's
 *   LoginFragment.aesKey) for the OTP and the rc challenge, and the device's signing key for the
 *   HMAC header: "hmacKey" (Base64 HMAC-SHA256 key) or "publicKey" (RSA, X.509 Base64).
 * - verifyOTP_DeviceReg: {userName, otpStr, rc}. otpStr must reveal the OTP issued to that user (not
 *   used, under five minutes old); it may be AES/GCM under the registered key with its 12-byte IV in
 *   front (the app's OtpCipher). rc ("ciphertext:256") is decrypted with the registered AES key and
 *   iv (AES/GCM, the app's AesCipher; else AES/CBC) and echoed in plain as "rc", with "location"
 *   (the user's subcenter) and "publicKey" (this server's RSA public key, X.509 Base64).
 * - getOTP / verifyOTP (forgot password): the same OTP rule; rc is decrypted with this server's
 *   private key and the reply is "true:&lt;rc&gt;".
 * - every call: Date must be within 15 minutes of the server clock (else 401 "...valid date");
 *   Authorization must read hmac username="...", ... signature="..." for a known user, match the
 *   txnUser header, and verify when the device gave its key (else 401 "HMAC signature ...").
 * - data calls: the syncToken header must be the user's latest token (else 510).
 * A value that decrypts under none of these keys is taken as it came.
 */
final class SignInService {

    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final class Pending {
        String otp;
        long issued;
        byte[] aesKey;
        String iv;
        byte[] hmacKey;
    }

    private static final long OTP_LIFE = 5 * 60_000L;
    private static final long CLOCK_SKEW = 15 * 60_000L;

    private final DataStore store;
    private final KeyPair serverKeys;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /** The AES key and iv each registered device gave: later OTPs (forgot password) come under them. */
    private final Map<String, Pending> registered = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> deviceKeys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> hmacKeys = new ConcurrentHashMap<>();
    private final Map<String, String> syncTokens = new ConcurrentHashMap<>();

    SignInService(DataStore store) throws Exception {
        this.store = store;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKeys = generator.generateKeyPair();
    }

    String publicKey() {
        return Base64.getEncoder().encodeToString(serverKeys.getPublic().getEncoded());
    }

    /** The full "state-user" id of a known user, or null. */
    String knownUser(String name) {
        if (name == null || name.isEmpty()) return null;
        if (store.row("lc_user", name) != null || store.accounts().has(name)) return name;
        for (DataStore.Row user : store.rows("lc_user")) {
            String id = user.text("id");
            if (id != null && id.endsWith("-" + name)) return id;
        }
        return null;
    }

    private String mobile(String user) {
        JsonObject account = store.accounts().has(user) ? store.accounts().getAsJsonObject(user) : null;
        String mobile = account != null && account.has("mobile") ? account.get("mobile").getAsString() : "";
        return mobile.length() > 4 ? "******" + mobile.substring(mobile.length() - 4) : mobile;
    }

    private String issueOtp(String user, Pending p) {
        p.otp = String.format("%06d", random.nextInt(1_000_000));
        p.issued = System.currentTimeMillis();
        pending.put(user, p);
        StubServer.log("SMS to " + mobile(user) + " for " + user + ": your OTP is " + p.otp);
        return p.otp;
    }

    Reply registerDevice(JsonObject body) {
        String user = knownUser(text(body, "userName"));
        if (user == null) return new Reply(404, "{\"error\":\"User not found\"}");
        Pending p = new Pending();
        String aesKey = reveal(text(body, "aesKey"), null);
        if (aesKey != null) {
            try {
                p.aesKey = Base64.getDecoder().decode(aesKey.trim());
            } catch (IllegalArgumentException e) {
                p.aesKey = null;
            }
        }
        p.iv = reveal(text(body, "iv"), null);
        String hmacKey = reveal(text(body, "hmacKey"), null);
        if (hmacKey != null) {
            try {
                hmacKeys.put(user, Base64.getDecoder().decode(hmacKey.trim()));
            } catch (IllegalArgumentException e) {
                return new Reply(200, "FAILED: unreadable device HMAC key");
            }
        }
        String devicePublicKey = reveal(text(body, "publicKey"), null);
        if (devicePublicKey != null) {
            try {
                deviceKeys.put(user, KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(devicePublicKey.trim()))));
            } catch (Exception e) {
                return new Reply(200, "FAILED: unreadable device public key");
            }
        }
        issueOtp(user, p);
        JsonObject otpResponse = new JsonObject();
        otpResponse.addProperty("mobile", mobile(user));
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.add("otpResponse", otpResponse);
        return new Reply(200, reply.toString());
    }

    Reply verifyOtpDeviceReg(JsonObject body) {
        String user = knownUser(text(body, "userName"));
        Pending p = user == null ? null : pending.get(user);
        if (p == null || !otpMatches(p, body)) return new Reply(200, "FAILED: Invalid OTP");
        String rc = text(body, "rc");
        if (rc == null) return new Reply(200, "FAILED: rc missing");
        if (rc.endsWith(":256")) rc = rc.substring(0, rc.length() - 4);
        DataStore.Row userRow = store.row("lc_user", user);
        if (userRow == null || userRow.text("subcenter_id") == null) return new Reply(200, "FAILED: user has no subcenter");
        registered.put(user, pending.remove(user));
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.addProperty("rc", reveal(rc, p));
        reply.addProperty("location", userRow.text("subcenter_id"));
        reply.addProperty("publicKey", publicKey());
        StubServer.log("device registered for " + user);
        return new Reply(200, reply.toString());
    }

    Reply getOtp(String userName) {
        String user = knownUser(userName);
        if (user == null) return new Reply(200, "FAILED: User Not Found");
        Pending p = pending.getOrDefault(user, new Pending());
        Pending device = registered.get(user);
        if (device != null) {
            p.aesKey = device.aesKey;
            p.iv = device.iv;
        }
        issueOtp(user, p);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.addProperty("mobile", mobile(user));
        return new Reply(200, reply.toString());
    }

    Reply verifyOtp(JsonObject body) {
        String user = knownUser(text(body, "userName"));
        Pending p = user == null ? null : pending.get(user);
        if (p == null || !otpMatches(p, body)) return new Reply(200, "FAILED: Invalid OTP");
        String rc = reveal(text(body, "rc"), p);
        if (rc == null) return new Reply(200, "FAILED: rc missing");
        pending.remove(user);
        return new Reply(200, "true:" + rc);
    }

    Reply generateSyncToken(String user) {
        String known = knownUser(user);
        if (known == null) return new Reply(401, "{\"error\":\"Unknown user " + user + "\"}");
        String token = UUID.randomUUID().toString();
        syncTokens.put(known, token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return new Reply(200, reply.toString());
    }

    boolean syncTokenValid(String user, String token) {
        String known = knownUser(user);
        return known != null && token != null && token.equals(syncTokens.get(known));
    }

    private boolean otpMatches(Pending p, JsonObject body) {
        if (p.otp == null || System.currentTimeMillis() - p.issued > OTP_LIFE) return false;
        String otp = reveal(text(body, "otpStr"), p);
        return p.otp.equals(otp == null ? null : otp.trim());
    }

    /**
     * Checks the Date and Authorization headers. Returns null when they pass, else the 401 reply.
     * userChecks is false for registration, where the app signs before it knows the user.
     */
    Reply checkHeaders(String authorization, String date, String txnUser, boolean userChecks) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (date == null || Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) > CLOCK_SKEW) {
                return new Reply(401, "{\"error\":\"Date header is not a valid date\"}");
            }
        } catch (ParseException e) {
            return new Reply(401, "{\"error\":\"Date header is not a valid date\"}");
        }
        if (!userChecks) return null;
        String user = field(authorization, "hmac username");
        String signature = field(authorization, "signature");
        if (user == null || signature == null || knownUser(user) == null) {
            return new Reply(401, "{\"error\":\"HMAC signature cannot be verified\"}");
        }
        if (txnUser != null && !txnUser.equals(user)) {
            return new Reply(401, "{\"error\":\"HMAC signature does not match\"}");
        }
        byte[] hmacKey = hmacKeys.get(knownUser(user));
        if (hmacKey != null) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
                byte[] expected = mac.doFinal(("date: " + date).getBytes(StandardCharsets.UTF_8));
                if (!MessageDigest.isEqual(expected, Base64.getMimeDecoder().decode(signature))) {
                    return new Reply(401, "{\"error\":\"HMAC signature does not match\"}");
                }
            } catch (Exception e) {
                return new Reply(401, "{\"error\":\"HMAC signature does not match\"}");
            }
        }
        PublicKey deviceKey = deviceKeys.get(knownUser(user));
        if (deviceKey != null) {
            try {
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(deviceKey);
                verifier.update(("date: " + date).getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(Base64.getMimeDecoder().decode(signature))) {
                    return new Reply(401, "{\"error\":\"HMAC signature does not match\"}");
                }
            } catch (Exception e) {
                return new Reply(401, "{\"error\":\"HMAC signature does not match\"}");
            }
        }
        return null;
    }

    /** The user named by an Authorization header, or null. */
    static String headerUser(String authorization) {
        return field(authorization, "hmac username");
    }

    private static String field(String header, String name) {
        if (header == null) return null;
        int at = header.indexOf(name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 2;
        int end = header.indexOf('"', start);
        return end < 0 ? null : header.substring(start, end);
    }

    private static String text(JsonObject body, String name) {
        JsonElement e = body == null ? null : body.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A value the app encrypted with this server's public key, in plain (as it came when it was not). */
    String plain(String value) {
        return reveal(value, null);
    }

    /**
     * The plain text behind a value the app sent: decrypted with this server's private key, else
     * with the AES key the device registered, else the value as it came.
     */
    private String reveal(String value, Pending p) {
        if (value == null) return null;
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(value.trim());
        } catch (IllegalArgumentException e) {
            return value;
        }
        Cipher[] rsa = new Cipher[3];
        try {
            rsa[0] = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa[0].init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
            rsa[1] = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa[1].init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
            rsa[2] = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa[2].init(Cipher.DECRYPT_MODE, serverKeys.getPrivate(),
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Cipher cipher : rsa) {
            try {
                return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                // not encrypted with this padding
            }
        }
        if (p != null && p.aesKey != null && data.length > 12 + 16) {
            try {
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p.aesKey, "AES"), new GCMParameterSpec(128, data, 0, 12));
                return new String(gcm.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                // not AES/GCM with its IV in front
            }
        }
        if (p != null && p.aesKey != null && p.iv != null) {
            byte[] iv = p.iv.getBytes(StandardCharsets.UTF_8);
            try {
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p.aesKey, "AES"), new GCMParameterSpec(128, Arrays.copyOf(iv, 12)));
                return new String(gcm.doFinal(data), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                // not AES/GCM under the registered key and iv
            }
            try {
                byte[] iv16 = new byte[16];
                System.arraycopy(iv, 0, iv16, 0, Math.min(16, iv.length));
                Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p.aesKey, "AES"), new IvParameterSpec(iv16));
                return new String(cbc.doFinal(data), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                // not AES/CBC under the registered key
            }
        }
        return value;
    }
}

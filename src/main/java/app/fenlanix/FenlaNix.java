/*
 * Keeps named secrets in SharedPreferences, encrypted with AES-256-GCM under a key held in the
 * Android Keystore. writeSecret and readSecret each check the name against two patterns that set a
 * size limit, then call getOrCreateKey. The stored value is Base64 of the IV, ciphertext and tag,
 * with the name as additional authenticated data. The same class also wraps a messenger channel
 * (saveAsync, readAsync), builds a library path and logs. Its four Object fields hold different
 * things depending on the constructor, and each method casts them to the types it needs.
 */
package app.fenlanix;

import runtime.Checks;
import runtime.RegexWrapper;

import charsets.Charsets;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import app.util.AppUtils;

import dev.ralvira.masterskaya_network.MainActivity;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import encoding.HexEncoder;

import logging.LogTarget;

import messaging.MessageCodec;
import messaging.MessageHandler;
import messaging.Messenger;
import messaging.Reply;
import messaging.ReplyCallback;

public final class FenlaNix {
    /**
     * Entries live in this preferences file, so renaming it leaves earlier secrets unreachable.
     */
    private static final String PREFS_NAME = "device_vault_v1";
    /**
     * If this alias changes while the file already has entries, getOrCreateKey finds no key and
     * throws device_wrapping_key_missing.
     */
    private static final String KEY_ALIAS = "taksofon.device.vault.aes.v1";

    public final Object prefs;

    public final Object seedPattern;

    public final Object workspacePattern;

    public Object keyAlias;

    /**
     * Only this constructor fills the fields that readSecret, writeSecret and getOrCreateKey cast.
     * Mode 0 is a private preferences file. Names are the fixed prefix plus 64 lowercase hex
     * characters, ending either in .seed or .state (1 MiB limit) or in .standalone_workspace_v1.
     * plus 64 more hex characters (8 KiB limit).
     */
    public FenlaNix(MainActivity context) {
        Checks.e(context, "context");
        this.prefs = context.getSharedPreferences(PREFS_NAME, 0);
        this.seedPattern = new RegexWrapper("^taksofon-device-v1-[a-f0-9]{64}\\.(seed|state)$");
        this.workspacePattern = new RegexWrapper("^taksofon-device-v1-[a-f0-9]{64}\\.standalone_workspace_v1\\.[a-f0-9]{64}$");
        this.keyAlias = KEY_ALIAS;
    }

    /**
     * Messaging form: prefs holds the messenger, seedPattern the channel name, workspacePattern
     * the codec and keyAlias the registration that readAsync tests.
     */
    public FenlaNix(Messenger messenger, String target, MessageCodec codec, Registration registration) {
        this.prefs = messenger;
        this.seedPattern = target;
        this.workspacePattern = codec;
        this.keyAlias = registration;
    }

    /**
     * keyAlias stays null here, and seedPattern holds the Registration that getLibraryFile casts.
     */
    public FenlaNix() {
        Registration registration = new Registration(1);
        Registration registration2 = new Registration(0);
        this.prefs = new HashSet<>();
        this.seedPattern = registration;
        this.workspacePattern = registration2;
    }


    public File getLibraryFile(Context context) {
        ((Registration) this.seedPattern).getClass();
        // On Android this gives libflutter.so, placed in the app-private directory that getDir
        // returns.
        String libName = System.mapLibraryName("flutter");
        return new File(context.getDir("lib", 0), libName);
    }


    /**
     * Formats a message with the US locale and passes it to FlutterJNI when a log target is set.
     *
     * @param format The string format for the message.
     * @param args The arguments for the string format.
     */
    public void log(String format, Object... args) {
        // Locale.US keeps digits and separators the same whatever the device locale. Formatting
        // runs even when no target is set.
        String formattedMessage = String.format(Locale.US, format, args);

        // keyAlias must be null or a LogTarget here, or the cast throws ClassCastException.
        if (((LogTarget) this.keyAlias) != null) {
            FlutterJNI.a(formattedMessage);
        }
    }

    public FenlaNix(
            String text,
            String[] parts,
            String label,
            HexEncoder encoder
    ) {
        this.prefs = text;
        this.seedPattern = parts;
        this.keyAlias = label;
        this.workspacePattern = encoder;
    }

    /**
     * Reads and decrypts a stored secret. The stored value is Base64 of a 12-byte IV followed by
     * the AES-GCM ciphertext and tag; the secret name is used as additional authenticated data.
     */
    public synchronized String readSecret(String secretName)
            throws java.io.IOException,
            java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException,
            java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException,
            java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException,
            java.security.cert.CertificateException,
            javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException {
        int maxBytes;


        Checks.e(secretName, "name");
        RegexWrapper regexWrapperWorkspace = (RegexWrapper) this.workspacePattern;
        regexWrapperWorkspace.getClass();
        Pattern workspacePattern = (Pattern) regexWrapperWorkspace.pattern;
        // The workspace pattern is tested first. Both patterns are anchored, so a name can match
        // only one of them.
        if (workspacePattern.matcher(secretName).matches()) {
            maxBytes = 8 * 1024;
        } else {
            RegexWrapper regexWrapperSeed = (RegexWrapper) this.seedPattern;
            regexWrapperSeed.getClass();
            Pattern seedPattern = (Pattern) regexWrapperSeed.pattern;
            if (seedPattern.matcher(secretName).matches()) {
                maxBytes = 1024 * 1024;
            } else {
                // Names matching neither pattern are rejected before the preferences are read.
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        String encoded = ((SharedPreferences) prefs).getString(secretName, null);
        if (encoded == null) {
            // An absent entry gives null rather than an exception.
            return null;
        }
        // 28 = 12-byte IV + 16-byte GCM tag
        int maxEncodedLen = ((maxBytes + 28 + 2) / 3) * 4;
        // Length is checked before decoding, so oversized input is never decoded. For example,
        // maxBytes 8192 gives (8192+28+2)/3 = 2740 and 2740*4 = 10960 characters, the padded
        // Base64 length of the largest valid blob.
        if (encoded.length() > maxEncodedLen) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // Flag 2 is NO_WRAP, the same flag writeSecret uses when encoding.
        byte[] blob = Base64.decode(encoded, 2);
        int blobLen = blob.length;
        // An empty plaintext gives exactly 28 bytes: IV plus tag.
        if (28 <= blobLen && blobLen <= maxBytes + 28) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // An entry exists at this point, so the preferences are not empty and getOrCreateKey
            // cannot make a new key. It either returns the stored key or throws
            // IllegalStateException.
            SecretKey key = getOrCreateKey();
            AppUtils.checkToIndex(12, blob.length);
            byte[] iv = Arrays.copyOfRange(blob, 0, 12);
            Checks.d(iv, "copyOfRange(...)");
            // A 128-bit tag matches the 16 tag bytes counted in 28.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, gcmSpec);
            Charset charset = Charsets.DEFAULT;
            byte[] aad = secretName.getBytes(charset);
            Checks.d(aad, "getBytes(...)");
            // The AAD must come before doFinal. A value copied under another name fails the tag
            // check with AEADBadTagException, a BadPaddingException.
            cipher.updateAAD(aad);

            int cipherLen = blob.length;
            AppUtils.checkToIndex(cipherLen, blob.length);
            // GCM decryption expects the tag still joined to the ciphertext, so everything after
            // the IV is passed as one array.
            byte[] ciphertextAndTag = Arrays.copyOfRange(blob, 12, cipherLen);
            Checks.d(ciphertextAndTag, "copyOfRange(...)");
            byte[] plaintext = cipher.doFinal(ciphertextAndTag);
            Checks.d(plaintext, "doFinal(...)");

            // The bytes are decoded with the same charset writeSecret used to encode them.
            return new String(plaintext, charset);
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public void saveAsync(Serializable serializable, Reply reply) {
        // Needs the messaging constructor: the codec encodes the value, and seedPattern names the
        // channel.
        ByteBuffer encodedData = ((MessageCodec) this.workspacePattern).d(serializable);

        ReplyCallback callback = null;

        if (reply != null) {
            // A callback is made only when a reply is given, and null is passed otherwise.
            callback = new ReplyCallback(0, this, reply);
        }

        Messenger messenger = (Messenger) this.prefs;
        Object obj = this.seedPattern;

        messenger.i((String) obj, encodedData, callback);
    }

    public void readAsync(MessageHandler handler) {
        Messenger messenger = (Messenger) this.prefs;

        String str = (String) this.seedPattern;

        // With no registration the handler is attached through b, otherwise through g with the
        // registration.
        if (((Registration) this.keyAlias) == null) {
            HandlerAdapter callback = null;

            if (handler != null) {
                callback = new HandlerAdapter(this, handler, 21, false);
            }

            messenger.b(str, callback);

        } else {
            HandlerAdapter callback = null;

            if (handler != null) {
                callback = new HandlerAdapter(this, handler, 21, false);
            }

            messenger.g(str, callback, (Registration) this.keyAlias);
        }
    }


    public SecretKey getOrCreateKey()
            throws IOException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before any lookup, and it takes no stream.
        keyStore.load(null);

        String alias = (String) this.keyAlias;
        // Keystore entries have no password, and a missing alias returns null.
        Key keyEntry = keyStore.getKey(alias, null);
        if (keyEntry != null) {
            return (SecretKey) keyEntry;
        }

        SharedPreferences sharedPreferences = (SharedPreferences) prefs;
        // A new key is allowed only when the file has no entries at all, including entries not
        // written by writeSecret.
        Map<String, ?> allPrefs = sharedPreferences.getAll();
        Checks.d(allPrefs, "getAll(...)");

        // Stored secrets without their wrapping key cannot be decrypted any more.
        if (!allPrefs.isEmpty()) {
            throw new IllegalStateException("device_wrapping_key_missing");
        }


        // The key is made and kept inside the Android Keystore. It is 256-bit, GCM and NoPadding
        // only, and needs no user authentication.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                alias, 3  // 3 = ENCRYPT | DECRYPT (bitmask)
        )
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .setUserAuthenticationRequired(false)
                .build();

        keyGenerator.init(keySpec);
        // The key is stored under the alias, so later calls find it through getKey.
        SecretKey key = keyGenerator.generateKey();
        Checks.d(key, "generateKey(...)");
        return key;
    }

    public synchronized void writeSecret(String name, String value)
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // These limits must match readSecret's, or stored values would fail its length checks.
        int maxLen;
        Checks.e(name, "name");

        RegexWrapper workspaceRegex = (RegexWrapper)this.workspacePattern;
        workspaceRegex.getClass();

        if (((Pattern) workspaceRegex.pattern).matcher(name).matches()) {
            maxLen = 8 * 1024;
        } else {
            RegexWrapper seedRegex = (RegexWrapper)this.seedPattern;
            seedRegex.getClass();

            if (((Pattern) seedRegex.pattern).matcher(name).matches()) {
                maxLen = 1024 * 1024;
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }

        Charset charset = Charsets.DEFAULT;
        byte[] valueBytes = value.getBytes(charset);
        Checks.d(valueBytes, "getBytes(...)");


        // The limit counts encoded bytes, not characters.
        if (valueBytes.length > maxLen) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is ENCRYPT_MODE. No IV is passed, so the keystore provider chooses one.
        cipher.init(1, getOrCreateKey());

        // readSecret reads a fixed 12-byte IV, so any other length would make the entry
        // unreadable.
        if (cipher.getIV().length != 12) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        byte[] aadBytes = name.getBytes(charset);
        Checks.d(aadBytes, "getBytes(...)");
        cipher.updateAAD(aadBytes);

        byte[] iv = cipher.getIV();
        Checks.d(iv, "getIV(...)");
        // The result is ciphertext followed by the 16-byte tag. A 100-byte value gives 12+100+16 =
        // 128 stored bytes, which is 172 Base64 characters.
        byte[] encrypted = cipher.doFinal(valueBytes);
        Checks.d(encrypted, "doFinal(...)");

        // Stored layout: IV followed by ciphertext and tag
        byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

        byte[] ivAndCiphertext = combined;

        Checks.b(ivAndCiphertext);

        SharedPreferences.Editor editor = ((SharedPreferences) prefs).edit();
        String encoded = Base64.encodeToString(ivAndCiphertext, 2);
        // commit writes synchronously and returns false on failure. The exception tells the caller
        // the secret was not stored.
        boolean success = editor.putString(name, encoded).commit();

        if (!success) {
            throw new IllegalStateException("Check failed.");
        }
    }
}

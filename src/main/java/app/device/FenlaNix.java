/*
 * Stores text values in shared preferences, encrypted with AES-GCM under an Android Keystore key,
 * and separately dispatches activity results to pending listeners. Entry names must match one of
 * four patterns, each with its own plaintext limit. encryptAndSave writes a Base64 blob of a
 * 12-byte IV followed by ciphertext and a 16-byte tag, authenticating the entry name as associated
 * data. decrypt reverses this after checking lengths. getOrCreateKey supplies the key to both and
 * creates one only while the preferences are empty, while the second constructor fills the fields
 * with sets for the result dispatch path instead.
 */
package app.device;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;

import app.util.AppUtils;
import embedding.PluginHost;
import requests.RequestEntry;
import results.ResultListener;

import dev.ralvira.masterskaya_network.MainActivity;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Regex;

/**
 * Depending on the constructor, the fields hold either the vault's preferences, name patterns and key alias,
 * or a host object and listener sets.
 */
public final class FenlaNix {
  public final Object storage;
  public final Serializable stateMatcher;
  public final Serializable workspaceMatcher;
  public final Serializable permissionMatcher;
  public final Serializable requestMatcher;
  public final Serializable keyAlias;

  /**
   * Where a pattern has hex, it must be exactly 64 lowercase hex characters. maxLengthFor rejects
   * names outside these shapes, so encryptAndSave and decrypt reject them too.
   */
  public FenlaNix(MainActivity context) {
    this.storage = context.getSharedPreferences("device_vault_v1", 0);
    this.stateMatcher = new Regex("^taksofon-device-v1-[a-f0-9]{64}\\.(seed|state)$");
    this.workspaceMatcher = new Regex("^taksofon-device-v1-[a-f0-9]{64}\\.standalone_workspace_v1\\.[a-f0-9]{64}$");
    this.permissionMatcher = new Regex("^taksofon-device-v1-[a-f0-9]{64}\\.antenna_permission_v1\\.[a-f0-9]{64}$");
    this.requestMatcher = new Regex("^taksofon-device-v1-[a-f0-9]{64}\\.antenna_request_v1\\.[a-f0-9]{64}$");
    this.keyAlias = "taksofon.device.vault.aes.v1";
  }

  /**
   * Walks a copy of the entry set, so the set may change while listeners run without disturbing
   * the loop. Every entry holding requestCode has its listener removed and called with the
   * PROCESS_TEXT extra, or with null when the result is not RESULT_OK. Returns whether any entry
   * matched.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
    Iterator it = new HashSet((HashSet) this.workspaceMatcher).iterator();
    boolean handled = false;
    while (it.hasNext()) {
      HashMap hashMap = ((RequestEntry) it.next()).pendingResults;
      if (hashMap.containsKey(Integer.valueOf(requestCode))) {
        String stringExtra = null;
        if (resultCode == Activity.RESULT_OK) {
          stringExtra = intent.getStringExtra("android.intent.extra.PROCESS_TEXT");
        }
        ((ResultListener) hashMap.remove(Integer.valueOf(requestCode))).deliver(stringExtra);
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Returns null when nothing is stored under name. Because the name is authenticated, a blob that
   * was altered or copied from another name makes doFinal throw instead of returning text.
   */
  public synchronized String decrypt(String name) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    int maxLengthFor = maxLengthFor(name);
    String string2 = ((SharedPreferences) this.storage).getString(name, null);
    if (string2 == null) {
      return null;
    }
    // Rejects Base64 longer than the largest valid blob of maxLengthFor plus 28 bytes needs,
    // before decoding it; for the 6144 limit that is (6174/3)*4 = 8232 characters.
    if (string2.length() > ((maxLengthFor + 30) / 3) * 4) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    // Flag 2 is NO_WRAP, matching the encoding in encryptAndSave.
    byte[] decode = Base64.decode(string2, 2);
    int length = decode.length;
    // 28 bytes is the 12-byte IV plus the 16-byte tag, so the remainder holds at most maxLengthFor
    // plaintext bytes.
    if (28 <= length && length <= maxLengthFor + 28) {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      SecretKey orCreateKey = getOrCreateKey();
      AppUtils.checkToIndex(12, decode.length);
      byte[] copyOfRange = Arrays.copyOfRange(decode, 0, 12);
      // Mode 2 decrypts; the first 12 bytes are the IV, and the 128-bit tag length matches a
      // 16-byte tag.
      cipher.init(2, orCreateKey, new GCMParameterSpec(128, copyOfRange));
      Charset charset = StandardCharsets.UTF_8;
      byte[] bytes = name.getBytes(charset);
      // Associated data must equal what encryptAndSave supplied, binding the blob to its
      // preference key.
      cipher.updateAAD(bytes);
      AppUtils.checkToIndex(length, decode.length);
      byte[] copyOfRange2 = Arrays.copyOfRange(decode, 12, length);
      byte[] doFinal = cipher.doFinal(copyOfRange2);
      return new String(doFinal, charset);
    }
    throw new IllegalArgumentException("Failed requirement.");
  }

  /**
   * The first matching pattern wins: workspace 8192, permission 6144, request 16384, and seed or
   * state 1048576 bytes. Any other name throws.
   */
  public int maxLengthFor(String name) {
    if (((Regex) this.workspaceMatcher).matches(name)) {
      return 8192;
    }
    if (((Regex) this.permissionMatcher).matches(name)) {
      return 6144;
    }
    if (((Regex) this.requestMatcher).matches(name)) {
      return 16384;
    }
    if (!((Regex) this.stateMatcher).matches(name)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    return 1048576;
  }

  /**
   * If the key is absent but the preferences already hold entries, it throws instead of generating
   * one, because a fresh key could not decrypt those entries.
   */
  public SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    String str = (String) this.keyAlias;
    Key key = keyStore.getKey(str, null);
    if (key != null) {
      return (SecretKey) key;
    }
    Map<String, ?> all = ((SharedPreferences) this.storage).getAll();
    if (!all.isEmpty()) {
      throw new IllegalStateException("device_wrapping_key_missing");
    }
    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    // Purpose 3 allows both encryption and decryption; the key is 256-bit AES for GCM without
    // padding and needs no user authentication.
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(str, 3);
    builder.setBlockModes("GCM");
    builder.setEncryptionPaddings("NoPadding");
    builder.setKeySize(256);
    builder.setUserAuthenticationRequired(false);
    keyGenerator.init(builder.build());
    SecretKey generateKey = keyGenerator.generateKey();
    return generateKey;
  }

  /**
   * The limit applies to the UTF-8 bytes of content, so non-ASCII text fits fewer characters.
   */
  public synchronized void encryptAndSave(String fileName, String content) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    int maxLengthFor = maxLengthFor(fileName);
    Charset charset = StandardCharsets.UTF_8;
    byte[] bytes = content.getBytes(charset);
    if (bytes.length <= maxLengthFor) {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The keystore chooses the IV; the length check keeps it at the 12 bytes decrypt reads back.
      cipher.init(1, getOrCreateKey());
      if (cipher.getIV().length != 12) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      byte[] bytes2 = fileName.getBytes(charset);
      cipher.updateAAD(bytes2);
      byte[] iv = cipher.getIV();
      byte[] doFinal = cipher.doFinal(bytes);
      int length = iv.length + doFinal.length;
      // Lays out the IV followed by ciphertext and tag in one array.
      byte[] copyOf = Arrays.copyOf(iv, length);
      System.arraycopy(doFinal, 0, copyOf, iv.length, doFinal.length);
      // commit writes synchronously and reports success, and a false result becomes
      // IllegalStateException.
      if (((SharedPreferences) this.storage).edit().putString(fileName, Base64.encodeToString(copyOf, 2)).commit()) {
        return;
      }
      throw new IllegalStateException("Check failed.");
    }
    throw new IllegalArgumentException("Failed requirement.");
  }

  /**
   * Fills the matcher and alias fields with empty sets, the shape onActivityResult expects, and
   * keeps the host as storage.
   */
  public FenlaNix(PluginHost host, Lifecycle lifecycle) {
    this.stateMatcher = new HashSet();
    this.workspaceMatcher = new HashSet();
    this.permissionMatcher = new HashSet();
    this.requestMatcher = new HashSet();
    new HashSet();
    this.keyAlias = new HashSet();
    this.storage = host;
    new HiddenLifecycleReference(lifecycle);
  }
}

// Stand-in for the phone's hardware key store: a JCA provider named "AndroidKeyStore" that keeps
// AES keys in memory for this JVM, so AccountVault runs under Robolectric, which has none. The
// host (tests and the start command) installs it before the app runs.
package standins;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DeviceKeyStore extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  /** Makes an AES key and keeps it under the alias that its KeyGenParameterSpec names. */
  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(SecureRandom random) { }
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      // Only the alias is read from the spec; its key size, purposes, block modes and paddings are
      // ignored, unlike the Android key store, which builds the key from them and refuses uses
      // they do not allow.
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }
    @Override protected void engineInit(int size, SecureRandom random) { }
    /**
     * The key is always a 256-bit SunJCE key whose getEncoded gives the raw key bytes, whereas
     * keys from the Android key store return null there.
     */
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        aes.init(256);
        SecretKey key = aes.generateKey();
        if (alias != null) KEYS.put(alias, key);
        return key;
      } catch (Exception failure) {
        throw new IllegalStateException(failure);
      }
    }
  }
}

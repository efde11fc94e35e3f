// Stand-in for the device key store (the "AndroidKeyStore" JCA provider that
// EncryptedSharedPreferences' MasterKey uses), which the JVM does not have: keys live in memory.
package com.valneria.mobile_phone.lamembers.host;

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

/** An in-memory key store plus the AES key generator that stores what it makes under the spec's alias. */
public final class FakeAndroidKeyStore {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
    }

    /** Replaces any earlier registration, so the classes of the running sandbox are the ones used. */
    public static synchronized void install() {
        Security.removeProvider("AndroidKeyStore");
        Provider provider = new Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store") {
        };
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", AesGenerator.class.getName());
        Security.addProvider(provider);
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Returns the current time on every call instead of the time the key was stored, unlike
         * the device key store.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public void engineLoad(InputStream in, char[] password) { }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        /**
         * Only the spec's alias and key size are used here; the device key store also enforces its
         * purposes, block modes and padding, but this stub does not.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec != null && spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                // This is an ordinary SunJCE key whose bytes can be read, while device key store
                // keys give null from getEncoded.
                SecretKey key = generator.generateKey();
                if (spec != null) {
                    KEYS.put(spec.getKeystoreAlias(), key);
                }
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

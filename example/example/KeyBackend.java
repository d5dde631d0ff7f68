package example;

import com.oblevex.justinmobile.obscured.HexUtils;
import com.virgilsecurity.sdk.crypto.KeyPairType;
import com.virgilsecurity.sdk.crypto.VirgilCrypto;
import com.virgilsecurity.sdk.crypto.VirgilKeyPair;
import com.virgilsecurity.sdk.crypto.exceptions.CryptoException;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Plays the key backend, a server: it holds the API key pair, and issues a digital key for an
 * installation by encrypting it for the installation's public key, signing the encrypted key with
 * the API private key and sending Base64 of signature, Virgil's signature parameter and encrypted
 * key, as the Clay SDK reads them.
 */
public class KeyBackend {
  private final VirgilCrypto crypto = new VirgilCrypto(KeyPairType.SECP256R1, true);
  private final VirgilKeyPair apiKeys;

  public KeyBackend() throws CryptoException {
    apiKeys = crypto.generateKeyPair();
  }

  /** The API public key that the app is given (Base64). */
  public String apiKey() throws CryptoException {
    return Base64.getEncoder().encodeToString(crypto.exportPublicKey(apiKeys.getPublicKey()));
  }

  /** The digital key (hex) for the installation with this public key (Base64, as the SDK gives it). */
  public String issue(String installationPublicKey, String digitalKeyHex) throws CryptoException {
    byte[] encrypted = crypto.encrypt(HexUtils.toBytes(digitalKeyHex),
        crypto.importPublicKey(Base64.getMimeDecoder().decode(installationPublicKey)));
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    signed.writeBytes(crypto.generateSignature(encrypted, apiKeys.getPrivateKey()));
    signed.writeBytes(VirgilCrypto.CUSTOM_PARAM_SIGNATURE);
    signed.writeBytes(encrypted);
    return Base64.getEncoder().encodeToString(signed.toByteArray());
  }
}

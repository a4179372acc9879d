/*
 * Encrypts and decrypts strings with password-based DES (PBEWithMD5AndDES), using a salt,
 * iteration count and password held in fields, and carries the ciphertext as Base64 text. Encrypt
 * and Decrypt each rebuild the key and cipher through InitCrypt on every call, then initialise the
 * cipher in the mode they need. Each failure prints a tagged message to standard error and yields
 * null instead of throwing.
 */
package privizo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SVTCrypt {
private PBEKeySpec pbeKeySpec;
private PBEParameterSpec pbeParamSpec;
private SecretKeyFactory keyFac;
private Cipher pbeCipher ;
private SecretKey pbeKey;

// Placeholder salt and password
private byte[] salt = new byte[]{
0, 0, 0, 0, 0, 0, 0, 0
};
private char[] pwd = new char[]{'P','L','A','C','E','H','L','D'};
/**
 * Iteration count for key derivation. Encrypt and Decrypt must share it, together with salt and
 * pwd, or decryption fails, typically with a padding error.
 */
private int count = 20;


    /**
     * Builds the parameter and key specs, derives the key and obtains a cipher. It returns false
     * at the first step that throws; fields set by an earlier call are left in place.
     */
    private boolean InitCrypt()
    {
        pbeParamSpec = new PBEParameterSpec(salt,count);
        pbeKeySpec = new PBEKeySpec(pwd);
        try {
            keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        } catch (NoSuchAlgorithmException e) {
            System.err.println("No suchalorithm exception! e1");
            return false;
        }
        try {
            pbeKey = keyFac.generateSecret(pbeKeySpec);
        } catch (InvalidKeySpecException e) {
            System.err.println("Invalid key exception! e2");
            return false;
        }
        try {
            pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        } catch (NoSuchAlgorithmException e) {
            System.err.println("No such alghorithm exception! e3");
            return false;
        } catch (NoSuchPaddingException e) {
            System.err.println("No such padding exception! e4");
             return false;
        }
        return true;
    }
     
    String Encrypt(String mystr)
    {
        if(!InitCrypt()) return null;
        try {
            pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
        } catch (InvalidAlgorithmParameterException e) {
            System.err.println("Invalid algorithm parameter  exception! e5");
            return null;
        } catch (InvalidKeyException e) {
            System.err.println("Invalid key exception! e6");
            return null;
        }
        // getBytes uses the platform default charset, and Decrypt decodes with the same default,
        // so the text round-trips on one machine. A null argument throws NullPointerException
        // here.
        byte[] cleartext = mystr.getBytes();
        byte[] ciphertext;
      try {
          ciphertext = pbeCipher.doFinal(cleartext);
      } catch (BadPaddingException e) {
          System.err.println("Bad padding exception! e7");
            return null;
      } catch (IllegalBlockSizeException e) {
          System.err.println("Illegal block size exception! e8");
            return null;
      }
      // DES pads to whole 8-byte blocks, so a 5-byte string becomes 8 bytes of ciphertext and 12
      // Base64 characters, and an 8-byte string becomes 16 bytes and 24 characters.
      return Base64.getEncoder().encodeToString(ciphertext);
    }
    
    /**
     * Undoes Encrypt in reverse order: Base64-decode, decrypt, then build a String. Text that is
     * not valid Base64 returns null, and wrong keys or altered data usually end in
     * BadPaddingException, which also returns null.
     */
    String Decrypt(String mystr)
    {
        
        if(!InitCrypt()) return null;
        try {
            pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
        } catch (InvalidAlgorithmParameterException e) {
             System.err.println("Invalid algorithm parameter  exception! e9");
            return null;
        } catch (InvalidKeyException e) {
             System.err.println("Invalid key exception! e10");
             return null;
        }
        byte[] ciphertext;
        try {
            ciphertext = Base64.getDecoder().decode(mystr);
        } catch (IllegalArgumentException e) {
             System.err.println("IO Exception! e101");
             return null;
        }
        byte[] cleartext;
      try {
          cleartext = pbeCipher.doFinal(ciphertext);
      } catch (BadPaddingException e) {
          System.err.println("Bad padding exception! e11");
            return null;
      } catch (IllegalBlockSizeException e) {

          System.err.println("Illegal block size exception! e12");
            return null;
      }
      return new String(cleartext);
    }
    
}

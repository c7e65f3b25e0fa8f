/*
 * Encrypts a file in place with AES and decrypts it to a chosen path, using one key kept in
 * preferences through SessionUtils. encryptFile reads the bytes, loads or creates the key,
 * overwrites the file with ciphertext and sets a per-name flag to true. decryptFile reads the
 * bytes with the same stored key, writes the plain bytes to the target and sets the flag to false.
 */
package app.util

import android.util.Base64
import util.FileUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object FileCrypter {

    private val TAG: String = FileCrypter::class.java.simpleName

    /**
     * Returns null on any failure, such as a wrong key or bad padding, so decryptFile writes
     * nothing and leaves the flag unchanged. The IV is built exactly as in encrypt, a block-size
     * byte array, so both sides match.
     */
    private fun decrypt(yourKey: SecretKey, fileData: ByteArray): ByteArray? {
        var decrypted: ByteArray?
        try {
            val cipher = Cipher.getInstance("AES", "BC")
            cipher.init(Cipher.DECRYPT_MODE, yourKey, IvParameterSpec(ByteArray(cipher.blockSize)))
            decrypted = cipher.doFinal(fileData)
        } catch (e: Exception) {
            "decrypt:EXCEPTION:${e.message}"
            decrypted = null
        }
        return decrypted
    }

    /**
     * Exceptions propagate here; encryptFile catches them before writeFile runs, so the file is
     * left unchanged.
     */
    private fun encrypt(yourKey: SecretKey, fileData: ByteArray): ByteArray {
        val raw = yourKey.encoded
        val skeySpec = SecretKeySpec(raw, 0, raw.size, "AES")
        val cipher = Cipher.getInstance("AES", "BC")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(ByteArray(cipher.blockSize)))
        return cipher.doFinal(fileData)
    }

    private fun generateKey(): SecretKey? {
        val secureRandom = SecureRandom()
        val keyGenerator: KeyGenerator? = KeyGenerator.getInstance("AES")
        // A 128-bit key is 16 bytes, which Base64 without wrapping stores as 24 characters.
        keyGenerator?.init(128, secureRandom)
        return keyGenerator?.generateKey()
    }

    private fun loadOrCreateKey(): SecretKey {
        val keyString = SessionUtils.getStringPreference("KEY_FILE_CYP")
        // A missing or empty preference means first use. The new key is saved before it is
        // returned, so later calls decode the same key.
        if (keyString == null || keyString.isEmpty()) {
            val key: SecretKey? = generateKey()
            saveKey(key!!)
            return key
        }
        val encodedKey = Base64.decode(keyString, Base64.NO_WRAP)
        return SecretKeySpec(encodedKey, 0, encodedKey.size, "AES")
    }

    private fun readFile(filePath: String): ByteArray {
        val file = File(filePath)
        val fileData: ByteArray = FileUtils.createBuffer(file)
        BufferedInputStream(FileInputStream(file)).use { byteArrayInputStream ->
            byteArrayInputStream.read(fileData)
        }
        return fileData
    }

    private fun writeFile(bytes: ByteArray, path: String) {
        val file = File(path)
        // Passing false truncates the file, which is how encryptFile replaces the plain bytes with
        // ciphertext.
        BufferedOutputStream(FileOutputStream(file, false)).use { bos ->
            bos.write(bytes)
            bos.flush()
        }
    }

    private fun saveKey(secretKey: SecretKey): String {
        val keyString = Base64.encodeToString(secretKey.encoded, Base64.NO_WRAP)
        SessionUtils.putStringPreference("KEY_FILE_CYP", keyString)
        return keyString
    }

    fun decryptFile(file: File?, pathToWrite: String) {
        file?.let {
            val fileToWrite = File(pathToWrite)
            // Any old output is removed first, so a failed decryption leaves no file at the target
            // path.
            if (fileToWrite.exists()) fileToWrite.delete()
            "decryptEncryptedFile:DECRYPTING_FILE:KEY_IS_FILE_ENCRYPTED_${file.name}"
            val allBytes = readFile(file.path)
            val finalBytes = decrypt(loadOrCreateKey(), allBytes)
            finalBytes?.let {
                writeFile(finalBytes, pathToWrite)
                // The flag key is the prefix plus the source name, e.g.
                // "KEY_IS_FILE_ENCRYPTED_a.pdf", which matches encryptFile's key only when the
                // names agree.
                SessionUtils.putBooleanPreference("KEY_IS_FILE_ENCRYPTED_" + file.name, false)
            }
        }
    }

    fun encryptFile(path: String, fileNameWithExtension: String) {
        try {
            "encryptDownloadedFile:ENCRYPTING_FILE:KEY_IS_FILE_ENCRYPTED_$fileNameWithExtension"
            val filePath = "$path/$fileNameWithExtension"
            // A missing file returns quietly before any key is loaded or created.
            if (!File(filePath).exists()) {
                return
            }
            val allBytes = readFile(filePath)
            val encrypted = encrypt(loadOrCreateKey(), allBytes)
            writeFile(encrypted, filePath)
            SessionUtils.putBooleanPreference("KEY_IS_FILE_ENCRYPTED_" + fileNameWithExtension, true)
        } catch (e: Exception) {
            "encryptDownloadedFile:EXCEPTION:${e.message}"
        }
    }

}

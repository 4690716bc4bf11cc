/*
 * Stores saved router profiles and the selected one in a single file under noBackupFilesDir,
 * encrypted with AES-GCM using a key kept in the Android keystore. The load method decrypts and
 * parses the file into a RouterProfileBook. The save, select and delete methods each load the
 * current book, change it, and pass it to write, which encrypts the whole book and replaces the
 * file. The public methods are synchronized on this instance. A missing file reads as an empty
 * book, and a malformed file makes load throw.
 */
package com.drarira.accesspoint

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class RouterProfiles(
    context: Context,
    fileName: String = "router-profiles-v1"
) {
    /**
     * AtomicFile makes write replace the file as a whole, so a failed write leaves the previous
     * contents readable.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, fileName))
    private val alias = "accesspoint-router-profiles-v1"

    /**
     * Returns the keystore key under alias, creating it on first use; randomized GCM encryption
     * makes the keystore pick a fresh IV per encryption, which write must store.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    @Synchronized
    fun load(): RouterProfileBook {
        val bytes = try {
            file.openRead().use { it.readBytes() }
        } catch (_: FileNotFoundException) {
            return RouterProfileBook()
        }
        // The layout is a version byte 1, a 12-byte IV, then the ciphertext with a 16-byte tag.
        // The check therefore requires more than 1 + 12 + 16 = 29 bytes.
        require(bytes.size > 29 && bytes[0] == 1.toByte()) {
            "ملف الراوترات المحفوظة غير صالح"
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches those 16 bytes; doFinal throws if the tag fails to
        // verify.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, bytes.copyOfRange(1, 13))
        )
        val document = JSONObject(
            cipher.doFinal(bytes.copyOfRange(13, bytes.size)).toString(Charsets.UTF_8)
        )
        val array = document.getJSONArray("profiles")
        val profiles = (0 until array.length()).map { index ->
            val value = array.getJSONObject(index)
            RouterProfile(
                id = value.getString("id"),
                name = value.getString("name"),
                host = value.getString("host"),
                username = value.getString("username"),
                password = value.getString("password"),
                port = value.getInt("port")
            )
        }
        // The stored selection is kept only if it names a loaded profile; otherwise selected is
        // null.
        val selected = document.optString("selected").takeIf { id ->
            profiles.any { it.id == id }
        }
        return RouterProfileBook(profiles, selected)
    }

    private fun write(book: RouterProfileBook): RouterProfileBook {
        val array = JSONArray()
        book.profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("host", profile.host)
                    .put("username", profile.username)
                    .put("password", profile.password)
                    .put("port", profile.port)
            )
        }
        val document = JSONObject()
            .put("profiles", array)
            .put("selected", book.selected ?: "")
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The IV is read after init because the cipher generates it there. It sits right after the
        // version byte so load can slice it back out.
        val payload = byteArrayOf(1) + cipher.iv + cipher.doFinal(document)
        val output = file.startWrite()
        try {
            output.write(payload)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
        return book
    }

    @Synchronized
    fun save(profile: RouterProfile): RouterProfileBook {
        require(profile.name.isNotBlank()) { "أدخل اسم الشبكة لتمييز الميكروتك" }
        RouterLogin(profile.host, profile.username, profile.password, profile.port).validate()
        val book = load()
        // A profile matches by id first, then by the same host (ignoring case), port and username.
        // For example, saving "Router.lan", 8728, "admin" under a new id replaces the stored
        // "router.lan", 8728, "admin" entry.
        val existing = book.profiles.firstOrNull { it.id == profile.id }
            ?: book.profiles.firstOrNull {
                it.host.equals(profile.host, ignoreCase = true) &&
                    it.port == profile.port &&
                    it.username == profile.username
            }
        // An update keeps the stored id, and the saved profile always becomes the selected one.
        val updated = profile.copy(id = existing?.id ?: profile.id)
        val profiles = if (existing == null) {
            book.profiles + updated
        } else {
            book.profiles.map { if (it.id == existing.id) updated else it }
        }
        return write(RouterProfileBook(profiles, updated.id))
    }

    @Synchronized
    fun select(id: String): RouterProfileBook {
        val book = load()
        require(book.profiles.any { it.id == id })
        return write(book.copy(selected = id))
    }

    @Synchronized
    fun delete(id: String): RouterProfileBook {
        val book = load()
        val profiles = book.profiles.filter { it.id != id }
        // Deleting the selected profile moves the selection to the first remaining profile, or to
        // null if none remain.
        val selected = if (book.selected == id) profiles.firstOrNull()?.id else book.selected
        return write(RouterProfileBook(profiles, selected))
    }
}

/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding; each call builds and
 * initialises a new Cipher through the private helper, so calls share no cipher state.
 */
package com.example.cent.api

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding with the 16-byte key and iv that the caller passes.
 */
class AES {
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data)

    fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data)

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }
}

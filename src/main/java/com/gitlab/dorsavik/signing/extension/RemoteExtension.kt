package com.gitlab.dorsavik.signing.extension

import java.io.File
import org.gradle.api.plugins.ExtraPropertiesExtension

/**
 * The extension that controls remote signing key downloads.
 */
open class RemoteExtension(output: File, val properties: ExtraPropertiesExtension) {

    /** Companion Object used for registration. */
    companion object {

        const val NAME = "remote"
    }

    /** The url to download the signing key from. */
    var input: String = ""

    /** The location to save the downloaded signing key to. */
    var output: File
        get() = File(properties.get("signing.secretKeyRingFile").toString())
        set(value) = properties.set("signing.secretKeyRingFile", value)

    /** The key to use when signing artifacts. */
    var key: String
        get() = properties.get("signing.keyId") as String
        set(value) = properties.set("signing.keyId", value)

    /** The password for the signing key. */
    var password: String
        get() = properties.get("signing.password") as String
        set(value) = properties.set("signing.password", value)

    /**
     * The constructor value is routed through the setter, so the location is stored in the
     * project's extra properties under signing.secretKeyRingFile, where the signing plugin reads
     * it.
     */
    init {
        this.output = output
    }
}

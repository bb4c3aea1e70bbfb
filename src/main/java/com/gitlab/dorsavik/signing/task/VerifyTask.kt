package com.gitlab.dorsavik.signing.task

import com.gitlab.dorsavik.signing.constant.SIGNING_GROUP
import com.gitlab.dorsavik.signing.extension.RemoteExtension
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.TaskAction

/**
 * The task that verifies the downloaded file is truly a signing keyring.
 */
open class VerifyTask : DefaultTask() {

    /** Companion Object used for registration. */
    companion object {

        const val NAME = "verifyKeystore"
    }

    private val analyzer = Analyzer()

    init {
        group = SIGNING_GROUP
        description = "Verifies that a file is in fact a GPG key file."
    }

    @TaskAction
    fun process() {
        val parent = project.extensions.findByName("signing") as ExtensionAware
        val extension = parent.extensions.getByType(RemoteExtension::class.java)

        // The whole file is read; one too short for a header is no keyring.
        val bytes = extension.output.readBytes()

        // Fails the build so that a wrong download stops here, before a signing task can use it.
        if (!analyzer.analyze(bytes)) throw GradleException("${extension.output} is not a GPG keyring.")
    }

    /**
     * Analyzes the header bytes of the specified keyring.
     */
    class Analyzer {

        /** Returns true when the header bytes of the specified [bytes] match that of any known keyring. */
        fun analyze(bytes: ByteArray): Boolean =
            bytes.getOrNull(0) == 0x99.toByte()
                    || (bytes.getOrNull(0) == 0x95.toByte() && (bytes.getOrNull(1) == 0x00.toByte() || bytes.getOrNull(1) == 0x01.toByte()))
                    || (bytes.getOrNull(0) == 0x99.toByte() && bytes.getOrNull(1) == 0x01.toByte())
    }
}

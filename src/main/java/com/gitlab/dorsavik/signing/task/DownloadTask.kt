package com.gitlab.dorsavik.signing.task

import com.gitlab.dorsavik.signing.constant.SIGNING_GROUP
import com.gitlab.dorsavik.signing.extension.AuthenticationExtension
import com.gitlab.dorsavik.signing.extension.RemoteExtension
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.net.URL
import org.gradle.api.DefaultTask
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.TaskAction

/**
 * The task that downloads the specified file.
 */
open class DownloadTask : DefaultTask() {

    /** Companion Object used for registration. */
    companion object {

        const val NAME = "fetchKeystore"
    }

    init {
        group = SIGNING_GROUP
        description = "Downloads a keystore file from a remote location."
    }

    @TaskAction
    fun process() {
        val parent = project.extensions.findByName("signing") as ExtensionAware
        val remote = parent.extensions.getByType(RemoteExtension::class.java)
        val authentication = parent.extensions.getByType(AuthenticationExtension::class.java)

        val source = URL(remote.input)

        // This sets the JVM-wide default authenticator until the download ends; it answers the
        // source's host and port alone, and its credentials are read only when that server
        // asks.
        val previous = Authenticator.getDefault()
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                if (requestorType != RequestorType.SERVER || requestingHost != source.host ||
                    requestingPort != (if (source.port == -1) source.defaultPort else source.port)) return null
                val username = authentication.username
                val password = authentication.password

                return PasswordAuthentication(username, password.toCharArray())
            }
        })

        // Creates the output's directories when absent, since the write below would otherwise
        // fail.
        remote.output.parentFile.mkdirs()
        // The whole key is held in memory and replaces any existing file.
        try {
            remote.output.writeBytes(source.readBytes())
        } finally {
            Authenticator.setDefault(previous)
        }
    }
}

package com.gitlab.dorsavik.signing.plugin

import com.gitlab.dorsavik.signing.constant.SIGNING_GROUP
import com.gitlab.dorsavik.signing.extension.AuthenticationExtension
import com.gitlab.dorsavik.signing.extension.RemoteExtension
import com.gitlab.dorsavik.signing.task.DownloadTask
import com.gitlab.dorsavik.signing.task.VerifyTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.plugins.signing.Sign

/**
 * A plugin that downloads a signing keyring from a remote location and makes
 * every signing task of the build depend on that download.
 */
class RemoteSigningPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // Applied first, so the signing extension exists before the nested extensions are attached
        // to it.
        project.apply { it.plugin("signing") }

        val parent = project.extensions.findByName("signing") as ExtensionAware

        parent.extensions.create(
            AuthenticationExtension.NAME, AuthenticationExtension::class.java
        )

        parent.extensions.create(
            RemoteExtension.NAME, RemoteExtension::class.java,
            project.buildDir.resolve("key.gpg"), project.extensions.extraProperties
        )

        val download = project.tasks.create(DownloadTask.NAME, DownloadTask::class.java)

        project.tasks.create(VerifyTask.NAME, VerifyTask::class.java)

        // Waits until the build script has run, so every Sign task it declares gets the download
        // dependency and is moved into the signing group.
        project.afterEvaluate {
            val signingTasks = project.tasks.withType(Sign::class.java)

            // With no Sign task in the project this only logs an error; the build goes on.
            if (!signingTasks.isEmpty()) {
                signingTasks.forEach {
                    it.dependsOn(download)
                    it.group = SIGNING_GROUP
                }
            } else project.logger.error(NO_SIGNING_TASK_MESSAGE)
        }
    }

    companion object {

        /** The error message when no signing tasks could be found on the project. */
        const val NO_SIGNING_TASK_MESSAGE = "Failed to find any signing tasks for this project."
    }
}

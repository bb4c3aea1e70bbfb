/*
 * Tests the remote-signing Gradle plugin in two ways. Some tests build in-process projects with
 * ProjectBuilder and call the download and verify tasks directly. Others run a real Gradle build
 * on a generated script whose buildscript classpath comes from the plugin.classpath system
 * property. A bundled keyring resource is the key source, reached as a file URI or through a local
 * HTTP server that demands basic authentication. The TemporaryFolder rule gives every project and
 * build its own directory.
 */
package com.gitlab.dorsavik.signing

import com.gitlab.dorsavik.signing.extension.AuthenticationExtension
import com.gitlab.dorsavik.signing.extension.RemoteExtension
import com.gitlab.dorsavik.signing.plugin.RemoteSigningPlugin
import com.gitlab.dorsavik.signing.task.DownloadTask
import com.gitlab.dorsavik.signing.task.VerifyTask
import com.sun.net.httpserver.BasicAuthenticator
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.MalformedURLException
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.plugins.signing.SigningPlugin
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RemoteSigningPluginTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * File(URI) needs a file: URI, so the resource must sit on the test classpath as a plain file,
     * not inside a jar.
     */
    private val keyring = File(javaClass.getResource("/key.gpg").toURI())

    /**
     * Each call makes a new project in a fresh folder and applies the plugin by id, so no test
     * sees another's configuration.
     */
    private fun project(): Project = ProjectBuilder.builder().withProjectDir(folder.newFolder()).build()
        .also { it.pluginManager.apply("com.gitlab.dorsavik.remote-signing") }

    /**
     * The plugin's blocks are nested inside the signing extension, so they are looked up through
     * its ExtensionAware container.
     */
    private fun signing(project: Project) = (project.extensions.getByName("signing") as ExtensionAware).extensions

    /** Runs the gradle command on a temporary build that loads the plugin's jar. */
    private fun gradle(script: String, task: String): String {
        val dir = folder.newFolder()
        // Each entry is quoted and joined with the default ", " separator, forming the argument
        // list of the Groovy files() call below.
        val classpath = System.getProperty("plugin.classpath").split(File.pathSeparator)
            .joinToString { "'" + it + "'" }
        dir.resolve("settings.gradle").writeText("")
        dir.resolve("build.gradle").writeText(
            "buildscript { dependencies { classpath files($classpath) } }\n" +
                    "apply plugin: 'com.gitlab.dorsavik.remote-signing'\n$script"
        )
        // This needs a gradle executable on the PATH. Stderr is merged so the assertion message
        // shows the whole build log.
        val process = ProcessBuilder("gradle", "--offline", task).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // The output is read to the end before waitFor, so a full pipe cannot stall the child. The
        // log becomes the failure message when the exit code is not 0.
        assertEquals(output, 0, process.waitFor())
        // The names in build/libs are appended, or "null" when that directory is absent, so
        // callers can check for the signature file in one string.
        return output + dir.resolve("build/libs").list()?.toList()
    }

    @Test
    fun applyingAddsSigningBlocksAndTasks() {
        val project = project()

        assertTrue(project.plugins.hasPlugin(SigningPlugin::class.java))
        signing(project).getByName(RemoteExtension.NAME) as RemoteExtension
        signing(project).getByName(AuthenticationExtension.NAME) as AuthenticationExtension
        listOf(DownloadTask.NAME, VerifyTask.NAME).forEach { assertEquals("signing", project.tasks.getByName(it).group) }
    }

    @Test
    fun signTaskAloneDownloadsAndSignsWithTheRemoteKey() {
        val output = gradle(
            "apply plugin: 'java'\nsigning { sign jar; remote { input = '${keyring.toURI()}'; key = '3A9FFAAF'; " +
                    "password = 'example' } }\nsignJar.doLast { assert group == 'signing' }", "signJar"
        )

        // Only signJar was requested, so seeing :fetchKeystore shows the plugin wired the download
        // in as a dependency.
        assertTrue(output, output.contains(":fetchKeystore") && output.contains(".jar.asc"))
        assertTrue(output, !output.contains(RemoteSigningPlugin.NO_SIGNING_TASK_MESSAGE))
    }

    @Test
    fun buildWithoutSignTaskLogsAndGoesOn() {
        // Without the java plugin there is no sign task, so the build must log the message and
        // still exit with 0.
        assertTrue(gradle("", "help").contains(RemoteSigningPlugin.NO_SIGNING_TASK_MESSAGE))
    }

    @Test
    fun fetchAnswersBasicChallenge() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/key.gpg") { exchange ->
            exchange.sendResponseHeaders(200, keyring.length())
            exchange.responseBody.use { it.write(keyring.readBytes()) }
        }.authenticator = object : BasicAuthenticator("keys") {
            override fun checkCredentials(username: String, password: String) = username == "user" && password == "secret"
        }
        server.createContext("/moved") { exchange ->
            exchange.responseHeaders.add("Location", "http://localhost:${server.address.port}/key.gpg")
            exchange.sendResponseHeaders(302, -1)
        }
        server.start()
        try {
            val project = project()
            val remote = signing(project).getByType(RemoteExtension::class.java)
            remote.input = "http://127.0.0.1:${server.address.port}/key.gpg"
            // The nested directories do not exist yet, so the task has to create the parents of
            // the output file.
            remote.output = project.file("nested/dir/key.gpg")
            signing(project).getByType(AuthenticationExtension::class.java).apply { username = "user"; password = "secret" }
            val task = project.tasks.getByName(DownloadTask.NAME) as DownloadTask

            task.process()

            assertTrue(keyring.readBytes().contentEquals(remote.output.readBytes()))
            // The credentials must not remain installed as the process-wide default Authenticator
            // after the task runs.
            assertNull(Authenticator.getDefault())
            // Another host, here reached by a redirect, gets no credentials.
            remote.input = "http://127.0.0.1:${server.address.port}/moved"
            try {
                task.process()
                throw AssertionError("credentials were sent to another host")
            } catch (e: IOException) {
                // A 401 from /key.gpg shows the redirected request arrived without credentials.
                assertTrue(e.message, e.message!!.contains("401"))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test(expected = MalformedURLException::class)
    fun fetchFailsOnEmptyInput() {
        (project().tasks.getByName(DownloadTask.NAME) as DownloadTask).process()
    }

    @Test
    fun verifyPassesOnKeyringAndFailsOnAnyOtherFile() {
        val project = project()
        val remote = signing(project).getByType(RemoteExtension::class.java)
        val task = project.tasks.getByName(VerifyTask.NAME) as VerifyTask
        remote.output = keyring
        task.process()

        // The rejected files are an empty file, a single byte and plain text.
        listOf(byteArrayOf(), byteArrayOf(0x95.toByte()), "not a key".toByteArray()).forEach { bytes ->
            remote.output = folder.newFile().apply { writeBytes(bytes) }
            try {
                task.process()
                throw AssertionError("accepted ${bytes.size} bytes")
            } catch (e: GradleException) {
                // The message must name the exact output path.
                assertEquals("${remote.output} is not a GPG keyring.", e.message)
            }
        }
    }
}

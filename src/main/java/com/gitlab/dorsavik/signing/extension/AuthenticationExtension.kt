package com.gitlab.dorsavik.signing.extension

/**
 * The extension that controls authentication options.
 */
open class AuthenticationExtension {

    /** Companion Object used for registration. */
    companion object {

        const val NAME = "authentication"
    }

    /**
     * Read only when a server asks for credentials; reading it unset throws.
     */
    lateinit var username: String

    lateinit var password: String
}

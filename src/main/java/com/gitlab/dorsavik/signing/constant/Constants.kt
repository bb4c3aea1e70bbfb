package com.gitlab.dorsavik.signing.constant

/**
 * The group name for all tasks and extensions in this plugin.
 */
const val SIGNING_GROUP: String = "signing"

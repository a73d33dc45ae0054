package com.fenlenix.zvese

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri

/** Normalises the API base URL that the web app passes in. */
object ApiConfig {
    const val DEFAULT_BASE = "https://service.example"

    /**
     * Trimmed and without trailing slashes. https is kept; http only in a debuggable build, so a
     * debug build can talk to a server on the developer's machine. Anything else gives the default.
     */
    fun sanitizeBase(context: Context, requested: String?): String {
        val base = requested?.trim()?.trimEnd('/') ?: return DEFAULT_BASE
        val uri = Uri.parse(base)
        if (uri.host.isNullOrEmpty()) return DEFAULT_BASE
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return when (uri.scheme?.lowercase()) {
            "https" -> base
            "http" -> if (debuggable) base else DEFAULT_BASE
            else -> DEFAULT_BASE
        }
    }
}

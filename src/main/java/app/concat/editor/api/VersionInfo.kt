/*
 * Holds an API version string, a concat value and a list of capability names.
 */
package app.concat.editor.api

data class VersionInfo(
    val apiVersion: String,
    val concat: String,
    val capabilities: List<String>,
)

/*
 * The start: stands in for the device and for adb's content command. Robolectric, the host here,
 * reads the manifest and creates PrivilegedApp; each line of standard input is a call in adb's
 * content form that reaches FeedUrlProvider through the application's ContentResolver.
 */
package com.norletor.tipsfeedprovider

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(ContentShell::class.java)
    result.failures.forEach { println(it.trace) }
    // Robolectric's looper threads would keep the JVM alive.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private val OPTIONS = setOf("--uri", "--projection", "--where", "--sort", "--bind")

@RunWith(RobolectricTestRunner::class)
class ContentShell {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Set before the database is first opened, as the default feeds depend on it.
        System.getProperty("serial")?.let { ShadowBuild.setSerial(it) }
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        generateSequence(::readlnOrNull).filter { it.isNotBlank() }.forEach { line ->
            try {
                println(call(resolver, line))
            } catch (e: Exception) {
                println("Can't read: $line (${e.message})")
            }
        }
        // As when the process ends: the provider closes its database.
        resolver.acquireContentProviderClient(AUTHORITY)?.use { it.localContentProvider?.shutdown() }
    }

    private fun call(resolver: ContentResolver, line: String): String {
        val words = Regex("\"([^\"]*)\"|'([^']*)'|(\\S+)").findAll(line)
            .map { (it.groups[1] ?: it.groups[2] ?: it.groups[3])!!.value }.toList()
        val options = words.drop(1).chunked(2)
            .groupBy({ it[0] }, { it.getOrElse(1) { _ -> error("${it[0]} has no value") } })
        (options.keys - OPTIONS).firstOrNull()?.let { error("unknown option $it") }
        val uri by lazy { Uri.parse(options["--uri"]?.single() ?: error("--uri is missing")) }
        val where = options["--where"]?.single()
        val values = ContentValues()
        options["--bind"]?.forEach { bind ->
            val (name, type, value) = bind.split(":", limit = 3)
            when (type) {
                "s" -> values.put(name, value)
                "i" -> values.put(name, value.toInt())
                "b" -> values.put(name, value.toBooleanStrict())
                else -> error("unknown type $type")
            }
        }
        return when (words[0]) {
            "query" -> rows(resolver.query(uri,
                options["--projection"]?.single()?.split(":")?.toTypedArray(), where, null,
                options["--sort"]?.single()))
            "insert" -> "Result: ${resolver.insert(uri, values)}"
            "update" -> "Updated rows: ${resolver.update(uri, values, where, null)}"
            "delete" -> "Deleted rows: ${resolver.delete(uri, where, null)}"
            "gettype" -> "Result: ${resolver.getType(uri)}"
            else -> error("unknown command ${words[0]}")
        }
    }

    private fun rows(cursor: Cursor?): String = cursor?.use { c ->
        generateSequence {
            if (!c.moveToNext()) null
            else (0 until c.columnCount).joinToString(", ", "Row: ${c.position} ") {
                "${c.getColumnName(it)}=${c.getString(it)}"
            }
        }.joinToString("\n")
    }.let { if (it.isNullOrEmpty()) "No result found." else it }
}
